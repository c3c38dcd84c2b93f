/*
 * Robolectric base class that takes the app from its splash screen into the page host, then talks
 * to its web views through the prompt bridge. start() installs a fake MediaStore provider, sends
 * AsyncTask work to the shared background queue, grants the splash's permission request and opens
 * the activity the splash launched; runBackground() later drains that queue.
 */
package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as a user would, and talks to its forms as the page does; its tests start on the start form. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestApp {
    /** AsyncTask work, held until runBackground() so that a test sees each step. */
    static final List<Runnable> background = new ArrayList<>();

    /** The device's MediaStore: resolves a content Uri to the file in path, and scans a camera's output file. */
    public static class Media extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // addRow needs one value per requested column, so only a query for exactly one column
            // works, and it returns path whatever the Uri or selection.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override
        public Bundle call(String method, String file, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    PageHolder holder;
    WvCustom form;

    @Before
    public void startApp() {
        holder = start();
        form = holder.guidCollections.get(0);
    }

    static PageHolder start() {
        // The queue is static, so clearing it keeps jobs left by an earlier test out of this one.
        background.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // The splash waits on its permission request; granting the permissions on the shadow
        // application and replying with a zero-filled array, zero being PERMISSION_GRANTED, lets
        // it start the next activity.
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return open(shadowOf(splash.get()).getNextStartedActivity());
    }

    static PageHolder open(Intent intent) {
        PageHolder holder = Robolectric.buildActivity(PageHolder.class, intent).setup().visible().get();
        // Idling runs the work that setup posted to the main thread before the caller reads the
        // holder's forms.
        shadowOf(Looper.getMainLooper()).idle();
        return holder;
    }

    /** The page's prompt("bridge", message) in that form; the answer is the result's getStringResult(). */
    static JsPromptResult prompt(WvCustom wv, String message) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "", "bridge", message, result);
        return result;
    }

    /** The answer that the page's prompt(message) gets at once. */
    static String ask(WvCustom wv, String message) {
        return prompt(wv, message).getStringResult();
    }

    static WvCustom last(PageHolder holder) {
        // An empty guidCollections makes this throw IndexOutOfBoundsException.
        return holder.guidCollections.get(holder.guidCollections.size() - 1);
    }

    static void runBackground() {
        while (!background.isEmpty()) background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
