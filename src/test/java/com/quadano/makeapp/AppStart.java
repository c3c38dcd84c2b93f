package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric (README: mvn -q test -Dtest=AppStart): prints the URL of the start form. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        PageHolder holder = TestApp.start();
        // The start form is the first entry of guidCollections; this prints the URL it loaded
        // last.
        System.out.println(shadowOf(holder.guidCollections.get(0)).getLastLoadedUrl());
    }
}
