/*
 * Checks how forms open, close and reach each other across app files: starting other apps,
 * remembering the Templates caller, opening missing or bare apps, reloading and killing an app,
 * re-initialising forms, sending scripts, and the height set after measuring. runform asks a form
 * to open another and returns the newest form in the holder. The ScaledWebView shadow records the
 * initial scale and the debugging flag, which plain Robolectric does not keep.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.TestApp.ask;
import static com.quadano.makeapp.TestApp.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public class FormsTest extends TestApp {
    /**
     * App files live here under their name plus ".makeapp".
     */
    final String parPath = new MyUtils().parPath;

    /**
     * Returns last(holder), which is the form that was just opened because newForm appends.
     */
    WvCustom runform(WvCustom from, String parName, String formID) {
        ask(from, "{method:'runform', parName:'" + parName + "', formID:'" + formID + "', recID:'', DisplayType:'', layoutMode:''}");
        return last(holder);
    }

    /** Robolectric's WebView keeps no initial scale: this one does. */
    @Implements(WebView.class)
    public static class ScaledWebView extends ShadowWebView {
        int initialScale;
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void setInitialScale(int scaleInPercent) {
            initialScale = scaleInPercent;
        }
    }

    @Test
    @Config(shadows = ScaledWebView.class)
    public void aFormTakesTheAppsScreenScale() {
        String scale = ((MakeApp) holder.getApplication()).screen_scale;
        assertEquals(Integer.parseInt(scale), ((ScaledWebView) Shadow.extract(form)).initialScale);
        // Forms must not enable WebView debugging or give file URLs universal or file access.
        assertFalse(ScaledWebView.debugging);
        assertFalse(form.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(form.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void runformOpensAnotherAppsStartFormAndCloseformClosesIt() {
        // An empty formID opens the app's start form, 3002 here, with recID 1 in the same layout
        // as its caller.
        WvCustom vault = runform(form, "perc vault", "");
        assertEquals(parPath + "perc vault.makeapp", vault.ParName);
        assertEquals("3002", vault.FormID);
        assertEquals(form.FormGuid, vault.callingFormGuid);
        assertSame(form.getParent(), vault.getParent());
        assertTrue(shadowOf(vault).getLastLoadedUrl().contains("formID=3002&recID=1&"));

        WvCustom child = runform(vault, "perc vault", "3018");
        // closecallingform removes the vault and closeform removes the child itself, leaving only
        // the first form.
        ask(child, "{method:'closecallingform'}");
        ask(child, "{method:'closeform'}");
        assertEquals(1, holder.guidCollections.size());
        assertNull(vault.getParent());
        assertNull(child.getParent());
    }

    @Test
    public void runformToTemplatesFromForm1031RemembersTheCaller() {
        // A Templates form opened from form 3006 leaves wvTemplateCaller null; only the one opened
        // from 1031 is remembered.
        WvCustom other = runform(form, "hubphysicalscience", "3006");
        runform(other, "Templates", "1032");
        assertNull(holder.wvTemplateCaller);

        WvCustom caller = runform(form, "hubphysicalscience", "1031");
        WvCustom templates = runform(caller, "Templates", "1032");
        assertSame(caller, holder.wvTemplateCaller);
        assertEquals(parPath + "Templates.makeapp", templates.ParName);
    }

    @Test
    public void runformAndPageHolderOpenANewAppWhereNoFileIs() {
        // An app without a file opens on form 1002, and its first insert answers rec id "1".
        WvCustom solar = runform(form, "Solar System", "");
        assertEquals(parPath + "Solar System.makeapp", solar.ParName);
        assertEquals("1002", solar.FormID);
        assertEquals("1", RecordsTest.insert(solar, "DT_1035", "{F_150:'3005'}", ""));

        // open builds a second PageHolder from this intent; its first form is the new app's start
        // form.
        WvCustom moon = open(new Intent(holder, PageHolder.class).putExtra("parName", parPath + "Moon.makeapp")).guidCollections.get(0);
        assertEquals(parPath + "Moon.makeapp", moon.ParName);
        assertEquals("1002", moon.FormID);

        assertEquals("3005", runform(form, "hubphysicalscience", "").FormID);
        assertEquals("[{\"rec_id\":\"1\",\"F_1\":\"Matter\",\"F_2\":\"1\"}]", RecordsTest.select(form, "DT_3005", "rec_id=1"));
    }

    @Test
    public void pageHolderOpensAnAppWithAnEmptyOrNoSettingsTable() {
        String parName = parPath + "bare.makeapp";
        // Runs once with DT_1026 emptied and once with it dropped, starting each time from a fresh
        // copy of the app file.
        for (String change : new String[] {"delete from DT_1026", "drop table DT_1026"}) {
            holder.mutl.delFile(parName);
            holder.mutl.copyAssets("hubphysicalscience.makeapp", "bare.makeapp", parPath);
            SQLiteDatabase app = SQLiteDatabase.openDatabase(parName, null, SQLiteDatabase.OPEN_READWRITE);
            app.execSQL(change);
            app.close();
            assertEquals("1002", open(new Intent(holder, PageHolder.class).putExtra("parName", parName)).guidCollections.get(0).FormID);
            // The connection is closed so that the next pass can delete and replace the file.
            holder.dbConnDict.closeConnection(parName);
        }
    }

    @Test
    public void reloadappReopensTheStartFormAndKillappFinishesWithTheLastForm() {
        // After reloadapp the other app's form stays first, and a new start form with a new guid
        // replaces the old one.
        WvCustom vault = runform(form, "perc vault", "3018");
        ask(form, "{method:'reloadapp'}");
        assertEquals(2, holder.guidCollections.size());
        assertSame(vault, holder.guidCollections.get(0));
        WvCustom reopened = last(holder);
        assertEquals("3005", reopened.FormID);
        assertNotEquals(form.FormGuid, reopened.FormGuid);

        // Killing one app leaves the vault open and the activity running; killing the last app
        // finishes the activity.
        ask(reopened, "{method:'killapp'}");
        assertEquals(1, holder.guidCollections.size());
        assertFalse(holder.isFinishing());
        ask(vault, "{method:'killapp'}");
        assertTrue(holder.guidCollections.isEmpty());
        assertTrue(holder.isFinishing());
    }

    @Test
    public void formsReachTheFormsTheyName() {
        WvCustom myViews = runform(form, "hubphysicalscience", "1002");
        WvCustom child = runform(form, "hubphysicalscience", "3006");

        ask(child, "{method:'reloadcaller'}");
        // reloadcaller re-initialises the form that opened the child with its own guid, form id
        // and record id.
        assertEquals("javascript:setForm('" + form.FormGuid + "','3005','1')", shadowOf(form).getLastLoadedUrl());
        ask(child, "{method:'reloadmyviews'}");
        assertEquals("javascript:setForm('" + myViews.FormGuid + "','1002','1')", shadowOf(myViews).getLastLoadedUrl());
        ask(child, "{method:'runscripttocalling', script:'processSection()'}");
        assertEquals("javascript:processSection()", shadowOf(form).getLastLoadedUrl());
        ask(child, "{method:'animatenow'}");
        assertNotNull(child.getAnimation());
    }

    @Test
    public void aLoadedFormIsToldItsHeightWhenMeasured() {
        ask(form, "{method:'select', tableID:'DT_3005', whereStatement:'', subSelect:'', order:'', resultCatcher:'',"
                + " postExecute:'processSection()', addFields:false, getFromData:true}");
        // A measured height of 400 pixels is reported in density-independent units, rounded: 400px
        // at density 1.
        form.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        float density = holder.getResources().getDisplayMetrics().density;
        assertEquals("javascript:document.body.style.height='" + Math.round(400 / density) + "px'",
                shadowOf(form).getLastLoadedUrl());
    }
}
