package com.dorreno.pos.utils;

/**
 * Plate colour codes used across the app (and by the server's plateNumberColor): 1 blue,
 * 2 yellow, 3 white, 4 black, 5 green (new energy).
 */
public class PlateColorMapUtil {

    /**
     * Maps a recognizer's colour (a code "1".."5", a Chinese name like "蓝"/"蓝色", or an English
     * name like "blue") to the colour code; anything else is blue (1).
     */
    public static int mapColor(String color) {
        if (color == null) {
            return 1;
        }
        String c = color.trim().toLowerCase();
        switch (c) {
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
                return Integer.parseInt(c);
        }
        if (c.contains("绿") || c.contains("green")) {
            return 5;
        }
        if (c.contains("黄") || c.contains("yellow")) {
            return 2;
        }
        if (c.contains("白") || c.contains("white")) {
            return 3;
        }
        if (c.contains("黑") || c.contains("black")) {
            return 4;
        }
        return 1;
    }

    /**
     * Longest plate text for a colour: 8 for green (new energy) and white (emergency plates end
     * in the two characters 应急), 7 for the others.
     */
    public static int getMaxPNLen(int color) {
        switch (color) {
            case 3:
            case 5:
                return 8;
            default:
                return 7;
        }
    }
}
