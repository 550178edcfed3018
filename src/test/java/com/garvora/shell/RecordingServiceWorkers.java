/*
 * Replaces ServiceWorkerController.getInstance with one shared controller whose only effect is
 * storing the client passed to setServiceWorkerClient in a public static field, so host code can
 * read which client the app registered.
 */
package com.garvora.shell;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service-worker controller, which Robolectric lacks: it takes the
 * client the app sets at start and keeps it; no service worker runs here, so nothing calls that client.
 */
@Implements(ServiceWorkerController.class)
public class RecordingServiceWorkers {
    /**
     * Stays null until the app calls setServiceWorkerClient; each later call overwrites it.
     */
    public static ServiceWorkerClient client;

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient c) {
            client = c;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
