package com.dorreno.pos.utils.sunmiUtils;

/**
 * ESC/POS commands sent as raw data to the printer.
 */
public class ESCUtil {

    private static final byte ESC = 0x1B;

    /**
     * ESC E n: bold on (1) or off (0).
     */
    public static byte[] bold(boolean b) {
        return new byte[]{ESC, 0x45, (byte) (b ? 1 : 0)};
    }

    /**
     * ESC - n: underline on (1) or off (0).
     */
    public static byte[] underline(boolean b) {
        return new byte[]{ESC, 0x2D, (byte) (b ? 1 : 0)};
    }
}
