/*
 * Holds the bit flags that lprUploadImage tests and maps recognizer vehicle type codes to a
 * two-valued car type, through one eagerly created shared instance.
 */
package com.dorreno.pos.pages.plateUpload;

public class RecogResultUtils {

    public final static int LPRUpload_UP = 0x00000001;
    public final static int LPRUpload_OCR = 0x00000002;


    private static final RecogResultUtils instance = new RecogResultUtils();

    public static RecogResultUtils getInstance() {
        return instance;
    }

    /**
     * Codes "4" and "18" give 1 and any other code gives 0; a null code throws
     * NullPointerException.
     */
    public int mapEparkingType(String eparkingTypeCode) {
        int carTypeResult;
        if (eparkingTypeCode.equals("4") || eparkingTypeCode.equals("18")) {
            carTypeResult = 1;
        } else {
            carTypeResult = 0;
        }
        return carTypeResult;
    }


}
