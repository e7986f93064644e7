package com.dorreno.pos.utils;

/**
 * Plate type from the plate text, as the plate keyboard uses it: "coach" (学), "pol" (警), "spec"
 * (应急, 领, 使, 港, 澳, 军), "new" (8 characters, new energy), else "ord". 学 wins over 警, and
 * both over the special characters.
 */
public class CarPlateTypeUtil {

    public static String getCarPlateType(String plateNo) {
        if (plateNo == null) {
            return "ord";
        }
        if (plateNo.contains("学")) {
            return "coach";
        }
        if (plateNo.contains("警")) {
            return "pol";
        }
        if (plateNo.contains("应急") || plateNo.contains("领") || plateNo.contains("使")
                || plateNo.contains("港") || plateNo.contains("澳") || plateNo.contains("军")) {
            return "spec";
        }
        if (plateNo.length() == 8) {
            return "new";
        }
        return "ord";
    }
}
