/*
 * Decodes an int bitmask into six flags that say which spot icons to show. Each flag is tested
 * once in the constructor and is only read after that.
 */
package com.dorreno.pos.bean;

public class SpotIcon {

    /**
     * These true initialisers are always overwritten, since the only constructor assigns every
     * flag.
     */
    private boolean arrears = true;
    private boolean supplement = true;
    private boolean white = true;
    private boolean member = true;
    private boolean noDevice = true;
    private boolean offDevice = true;

    /**
     * Each flag is set when its bit is present: iconType 0x05 makes arrears and white true and the
     * other four false. Bits above 0x20 are ignored.
     */
    public SpotIcon(int iconType) {
        arrears = (iconType & ICON_TYPE.arrears) == ICON_TYPE.arrears;
        supplement = (iconType & ICON_TYPE.supplement) == ICON_TYPE.supplement;
        white = (iconType & ICON_TYPE.white) == ICON_TYPE.white;
        member = (iconType & ICON_TYPE.member) == ICON_TYPE.member;
        noDevice = (iconType & ICON_TYPE.noDevice) == ICON_TYPE.noDevice;
        offDevice = (iconType & ICON_TYPE.offDevice) == ICON_TYPE.offDevice;
    }

    public boolean showArrears() {
        return arrears;
    }

    public boolean showSupplement() {
        return supplement;
    }

    public boolean showWhite() {
        return white;
    }

    public boolean showMember() {
        return member;
    }

    public boolean showNoDevice() {
        return noDevice;
    }

    public boolean showOffDevice() {
        return offDevice;
    }

    /**
     * Holds the bit value of each flag.
     */
    private class ICON_TYPE {
        public final static int arrears = 0x01;
        public final static int supplement = 0x02;
        public final static int white = 0x04;
        public final static int member = 0x08;
        public final static int noDevice = 0x10;
        public final static int offDevice = 0x20;
    }
}
