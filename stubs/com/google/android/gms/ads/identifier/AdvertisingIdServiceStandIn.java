package com.google.android.gms.ads.identifier;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id service (package com.google.android.gms,
 * bound with "com.google.android.gms.ads.identifier.service.START") that AdvertisingIdClient asks.
 * Not Play services: one id made for the device, and ad tracking not limited (the device's
 * default). The app never creates it: the host provides it under the service's bind intent.
 */
public class AdvertisingIdServiceStandIn extends Service {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final String ID = UUID.randomUUID().toString();

    /** The device's advertising id. */
    public static String getId() {
        return ID;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                switch (code) {
                case 1: // the id
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(ID);
                    return true;
                case 2: // whether the user limited ad tracking
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    // Always 0 (not limited) here, whatever the device setting; Play services
                    // reports the user's choice.
                    reply.writeInt(0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
                }
            }
        };
    }
}
