// Stand-in for the Centerm printer AIDL interface (com.centerm.smartpos.aidl.printer.AidlPrinter).
// Local only: asInterface returns the local interface of an in-process Stub, else null. The host
// has no Centerm printer, so no implementation is given.
package com.centerm.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {

    void initPrinter() throws RemoteException;

    int printBmpSync(int offset, int width, int height, Bitmap bmp) throws RemoteException;

    int printTextSync(List<PrintDataObject> data) throws RemoteException;

    void setPrinterGray(int gray) throws RemoteException;

    void spitPaper(int lines) throws RemoteException;

    abstract static class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.printer.AidlPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AidlPrinter) {
                return (AidlPrinter) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
