// Stand-in for the Centerm device-manager service: the host has no Centerm hardware, so
// getDevice always throws RemoteException ("no such device").
package com.centerm.smartpos.aidl.sys;

import android.os.IBinder;
import android.os.RemoteException;

public class DeviceManagerStandIn extends AidlDeviceManager.Stub {

    @Override
    public IBinder getDevice(int type) throws RemoteException {
        throw new RemoteException("no such device: " + type);
    }
}
