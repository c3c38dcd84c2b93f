package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as a user would, and talks to its forms as the page does. */
class TestApp {
    /** AsyncTask work, held until runBackground() so that a test sees each step. */
    static final List<Runnable> background = new ArrayList<>();

    static PageHolder start() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return open(shadowOf(splash.get()).getNextStartedActivity());
    }

    static PageHolder open(Intent intent) {
        PageHolder holder = Robolectric.buildActivity(PageHolder.class, intent).setup().visible().get();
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
        return holder.guidCollections.get(holder.guidCollections.size() - 1);
    }

    static void runBackground() {
        while (!background.isEmpty()) background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
