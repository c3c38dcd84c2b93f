/*
 * Covers the device actions that forms request: mailing the app file and exported CSV files
 * through a chooser, SMS, screenshots, location, tones, opening a web address and the free-storage
 * check. ask sends a prompt message and returns its answer, and sentEmail reads the send intent
 * wrapped in the next started chooser. The Robolectric shadows for SmsManager, LocationManager,
 * ToneGenerator and StatFs stand in for the hardware, so each test asserts on what those shadows
 * recorded.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.TestApp.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;

/** Share and export, SMS, screenshot, location, sound, web address, storage check. */
public class DeviceTest extends TestApp {
    /**
     * Supplies the same exportPath, imgPath and parPath folders that the app writes to.
     */
    final MyUtils paths = new MyUtils();

    /** The email that the chooser started last offers. */
    Intent sentEmail() {
        // Each call takes the next started activity, so two mails need two calls in order.
        Intent chooser = shadowOf(holder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        return email;
    }

    @Test
    public void requestbuildAndShareappMailTheAppFile() {
        ask(form, "{method:'requestbuild'}");
        assertEquals(Uri.parse("file://" + form.ParName), sentEmail().getParcelableExtra(Intent.EXTRA_STREAM));
        ask(form, "{method:'shareapp'}");
        Intent email = sentEmail();
        assertEquals(Uri.parse("file://" + form.ParName), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("hubphysicalscience.makeapp", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exporttocsvWritesIntoExportOnlyAndMailsTheFile() throws Exception {
        String message = "{method:'exporttocsv', Content:'a,b', FileName:'%s', Email:'to@mail.test', Subject:'Rows',"
                + " CC:'', BCC:'', Body:'attached'}";
        String csv = ask(form, String.format(message, "rows.csv"));
        assertEquals(paths.exportPath + "rows.csv", csv);
        assertEquals("a,b", new String(Files.readAllBytes(new File(csv).toPath())));
        Intent email = sentEmail();
        assertEquals(Uri.parse("file://" + csv), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("to@mail.test", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A file name that climbs out of the export folder gives "" and no file is written beside
        // the app files.
        assertEquals("", ask(form, String.format(message, "../rows.csv")));
        assertFalse(new File(paths.parPath + "rows.csv").exists());
    }

    @Test
    public void sendsmsSendsTheTextToTheNumber() {
        assertEquals("true", ask(form, "{method:'sendsms', number:'5550100', msg:'see you'}"));
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("see you", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void screenshotWritesAPngOfTheForm() {
        ask(form, "{method:'screenshot'}");
        // The prefix comes from takeScreenshot's name: the app file's name without ".makeapp",
        // then the form id.
        File[] shots = new File(paths.imgPath).listFiles((dir, name) -> name.startsWith("hubphysicalscience-3005-"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".png"));
        assertEquals(((View) form.getParent()).getWidth(), BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
    }

    @Test
    public void geolocationAnswersTheLastKnownPosition() {
        shadowOf(holder.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Before any position is simulated, the answer is zero latitude and longitude.
        assertEquals("{lat:0,lng:0}", ask(form, "{method:'geolocation'}"));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-41.5);
        here.setLongitude(174.25);
        LocationManager manager = (LocationManager) holder.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        assertEquals("{lat:-41.5,lng:174.25}", ask(form, "{method:'geolocation'}"));
    }

    @Test
    public void eventSetSoundPlaysATone() {
        ask(form, "{method:'eventSetSound'}");
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void runurlOpensTheAddress() {
        assertEquals("Ok", ask(form, "{method:'runurl', url:'https://example.test/page'}"));
        // runurl started WvActivity; building it from that intent shows which address its WebView
        // loaded.
        WvActivity page = Robolectric.buildActivity(WvActivity.class, shadowOf(holder).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.test/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void eventValidateStorageComparesTheFreeMegabytes() {
        // Makes exactly 2 MB free (2 * 1024 * 1024 bytes divided by the block size gives the free
        // blocks), so a limit of 2 passes and a limit of 3 fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 1000, 2 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        assertEquals("true", ask(form, "{method:'eventValidateStorage', storageLimit:'2'}"));
        assertEquals("false", ask(form, "{method:'eventValidateStorage', storageLimit:'3'}"));
    }
}
