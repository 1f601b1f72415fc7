/*
 * Stand-in for the device's WebView: Robolectric has no WebView provider, so this shadow's
 * ServiceWorkerController.getInstance() returns a plain controller that has no service workers.
 */
package com.example.mygame;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Creates a new controller on each call, with null settings and an ignored client, unlike
        // Android's shared, working controller.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
