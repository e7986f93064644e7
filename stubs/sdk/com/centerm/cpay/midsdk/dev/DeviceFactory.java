// Stand-in for the Centerm device factory (com.centerm.cpay.midsdk.dev.DeviceFactory): no Centerm
// device on the host, so release has nothing to free.
package com.centerm.cpay.midsdk.dev;

public class DeviceFactory {

    private static DeviceFactory instance;

    public static synchronized DeviceFactory getInstance() {
        if (instance == null) {
            instance = new DeviceFactory();
        }
        return instance;
    }

    public void release() {
    }
}
