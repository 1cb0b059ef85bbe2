package com.google.android.gms.ads.identifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the advertising-id stand-in, as a device with Google Play services does
 * it: the Play store installed, and AdvertisingIdServiceStandIn served under the service's bind
 * intent. A test that uses it also applies {@link PlayServicesPresent}.
 */
public final class AdvertisingIdHost {
    private AdvertisingIdHost() {
    }

    /** Play services is on the device (its Google signature, which no test host can give, taken as checked). */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // Reports success whatever minApkVersion is asked for.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Installs the Play store and makes the advertising-id stand-in bindable. */
    public static void install(Application app) {
        PackageInfo store = new PackageInfo();
        // The store counts as installed by package name alone; no version or signature is set.
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // Must match the client's bind intent in action and package for the service below to be
        // handed back.
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // Created once; its binder is handed out directly, so every bind reaches this same
        // instance.
        AdvertisingIdServiceStandIn service = Robolectric.buildService(AdvertisingIdServiceStandIn.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", AdvertisingIdServiceStandIn.class.getName()), service.onBind(bind));
    }
}
