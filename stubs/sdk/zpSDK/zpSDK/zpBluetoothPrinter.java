// Stand-in for the Bluetooth label printer SDK (zpSDK.zpSDK.zpBluetoothPrinter). No Bluetooth
// printer is reached from the host; what was sent is recorded where tests can read it:
//   ADDRESSES  every address given to connect, in order
//   TEXTS      every text given to drawText, in order
//   QR_CODES   every text given to drawQrCode, in order
//   PAGES      the number of print calls
// reset() clears them. connect succeeds only for a valid Bluetooth MAC address; GetStatus answers
// 0 (ready).
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class zpBluetoothPrinter {

    public static final List<String> ADDRESSES = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> QR_CODES = Collections.synchronizedList(new ArrayList<>());
    public static int PAGES;

    public static void reset() {
        ADDRESSES.clear();
        TEXTS.clear();
        QR_CODES.clear();
        PAGES = 0;
    }

    public zpBluetoothPrinter(Context context) {
    }

    public boolean connect(String address) {
        ADDRESSES.add(address);
        return address != null && !address.isEmpty() && BluetoothAdapter.checkBluetoothAddress(address);
    }

    public void disconnect() {
    }

    public int GetStatus() {
        return 0;
    }

    public void printerStatus() {
    }

    public void pageSetup(int width, int height) {
    }

    public void drawLine(int lineWidth, int x0, int y0, int x1, int y1, boolean fullLine) {
    }

    public void drawQrCode(int x, int y, String text, int rotate, int ver, int lel) {
        QR_CODES.add(text);
    }

    public void drawText(int x, int y, String text, int size, int rotate, int bold, boolean reverse, boolean underline) {
        TEXTS.add(text);
    }

    public void print(int horizontal, int skip) {
        PAGES++;
    }
}
