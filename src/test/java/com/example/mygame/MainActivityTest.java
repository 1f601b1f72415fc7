/*
 * Checks under Robolectric that starting MainActivity gives a Cordova web view with the
 * SaveTransferNative plugin registered and the launch page loaded. appView reads CordovaActivity's
 * appView field by reflection, and SaveTransferNativeTest reuses it to reach the plugin.
 */
package com.example.mygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.obrolio.savetransfer.SaveTransferNative;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The Cordova web view that the activity created, which keeps the plugins of config.xml. */
    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // Looks the field up on CordovaActivity, not MainActivity, because getDeclaredField
        // ignores inherited fields.
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        // Lifts Java access checks so this test class can read the field.
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    @Test
    public void startsCordovaWithThePluginAndLoadsTheLaunchUrl() throws Exception {
        // setup() runs create, start, resume and visible, so onCreate has already called loadUrl.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = appView(activity);
        assertTrue(appView.getPluginManager().getPlugin("SaveTransferNative")
            instanceof SaveTransferNative);
        assertEquals("https://localhost/index.html", appView.getUrl());
    }
}
