// Stand-in for the Centerm POS device-manager AIDL interface
// (com.centerm.smartpos.aidl.sys.AidlDeviceManager). Local only: asInterface returns the local
// interface of an in-process Stub, else null. No Centerm device exists on the host: see
// DeviceManagerStandIn, whose getDevice always throws.
package com.centerm.smartpos.aidl.sys;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlDeviceManager extends IInterface {

    IBinder getDevice(int type) throws RemoteException;

    abstract static class Stub extends Binder implements AidlDeviceManager {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.sys.AidlDeviceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlDeviceManager asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AidlDeviceManager) {
                return (AidlDeviceManager) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
