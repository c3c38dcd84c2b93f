/*
 * Tests start-up on its own, without TestApp's form. The tests cover Splash copying the bundled
 * apps and opening the start form, merging a new app version into the user's file, and Splash
 * ending when storage is refused. They also cover LoadMA opening a viewed file. TestApp.start and
 * TestApp.open drive the activities, and each test then checks files in parPath, the holder's
 * forms or the next started intent.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The folder that the apps are copied into and opened from.
     */
    final String parPath = new MyUtils().parPath;

    @Test
    public void splashCopiesTheAppsAndOpensTheStartForm() {
        PageHolder holder = TestApp.start();
        String parName = parPath + "hubphysicalscience.makeapp";
        // All three bundled apps must be copied into parPath.
        for (String name : new String[] {"systemcore", "hubphysicalscience", "perc vault"}) {
            assertTrue(name, new File(parPath + name + ".makeapp").exists());
        }
        // coreVersion ends at 1.
        assertEquals(1, ((MakeApp) RuntimeEnvironment.getApplication()).coreVersion);
        assertEquals(1, holder.guidCollections.size());
        WvCustom form = holder.guidCollections.get(0);
        assertEquals("3005", form.FormID);
        // The form loads pageholder.html with its parName, form 3005 and rec 1; the formGuid value
        // is not checked, so only the prefix is compared.
        assertTrue(shadowOf(form).getLastLoadedUrl().startsWith(
                "file:///android_asset/www/pageholder.html?parName=" + parName + "&formID=3005&recID=1&formGuid="));
    }

    @Test
    public void aNewVersionKeepsTheUsersRowsOfTheMergedTables() throws Exception {
        new File(parPath).mkdirs();
        String parName = parPath + "hubphysicalscience.makeapp";
        // The user's file is a copy of the bundled app with rows of their own added, and DT_3148
        // dropped.
        Files.copy(Paths.get("target/assets/hubphysicalscience.makeapp"), Paths.get(parName));
        SQLiteDatabase user = SQLiteDatabase.openDatabase(parName, null, SQLiteDatabase.OPEN_READWRITE);
        user.execSQL("insert into DT_3014 (rec_id, F_1) values (7, 'mine')");
        user.execSQL("insert into DT_3001 (rec_id, F_3005) values (9, 'not merged')");
        user.execSQL("drop table DT_3148");
        user.close();
        // A stored appver of 0.9, below the app's 1.0, is what leads start to merge.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("appver", "0.9").commit();

        TestApp.start();

        SQLiteDatabase merged = SQLiteDatabase.openDatabase(parName, null, SQLiteDatabase.OPEN_READONLY);
        // DT_3014 is merged, so the user's row 7 stays; DT_3001 is not, so its row 9 goes.
        Cursor kept = merged.rawQuery("select F_1 from DT_3014", null);
        assertTrue(kept.moveToFirst());
        assertEquals("mine", kept.getString(0));
        assertEquals(0, merged.rawQuery("select * from DT_3001", null).getCount());
        merged.close();
        // The stored appver is raised to 1.0.
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("appver", ""));
    }

    @Test
    public void splashEndsWhenTheStorageIsRefusedOrTheRequestCancelled() {
        // A denied permission and an empty result, which is what a cancelled request gives, must
        // both end Splash.
        for (int[] results : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            // Request code 1 with as many permission names as results, all of them null.
            splash.onRequestPermissionsResult(1, new String[results.length], results);
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void loadMAOpensTheViewedFileOnItsStartForm() {
        TestApp.start();
        String parName = parPath + "perc vault.makeapp";
        LoadMA load = Robolectric.buildActivity(LoadMA.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + parName))).setup().get();
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(parName, next.getStringExtra("parName"));
        // perc vault starts on form 3002.
        WvCustom form = TestApp.open(next).guidCollections.get(0);
        assertEquals(parName, form.ParName);
        assertEquals("3002", form.FormID);

        // Sets the file that a media content Uri resolves to.
        TestApp.Media.path = parPath + "hubphysicalscience.makeapp";
        load = Robolectric.buildActivity(LoadMA.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/file/7"))).setup().get();
        assertEquals(TestApp.Media.path, shadowOf(load).getNextStartedActivity().getStringExtra("parName"));

        // An intent with no data, or a content Uri that resolves to nothing, falls back to MyApps.
        for (Intent nothing : new Intent[] {new Intent(), new Intent(Intent.ACTION_VIEW, Uri.parse("content://nowhere/7"))}) {
            load = Robolectric.buildActivity(LoadMA.class, nothing).setup().get();
            assertEquals(parPath + "MyApps.makeapp", shadowOf(load).getNextStartedActivity().getStringExtra("parName"));
        }
    }
}
