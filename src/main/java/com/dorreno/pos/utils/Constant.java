package com.dorreno.pos.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide settings and the key sets of the plate keyboards. The keyboards show a key set in rows
 * of five, in array order.
 */
public class Constant {

    public enum PLATE_OCR { BAIDU, MVB_LPR, IXTATOR, EPARK }

    /**
     * Recognition through the backend's /lpr-upload.
     */
    public static PLATE_OCR PLATE_OCR_MODE = PLATE_OCR.MVB_LPR;

    public static boolean MVB_REMOTE_OCR = false;

    /**
     * false: images are loaded with a client that accepts any certificate (NoSSL).
     */
    public static boolean USE_SSL = false;

    /**
     * Server time, UTC, e.g. 2024-03-05T01:30:00.000Z.
     */
    public static final SimpleDateFormat SDF_LONG = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public static final SimpleDateFormat SDF_SHORT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String[] PROVINCES = {
            "京", "津", "沪", "渝", "冀", "豫", "云", "辽", "黑", "湘", "皖",
            "鲁", "新", "苏", "浙", "赣", "鄂", "桂", "甘", "晋", "蒙", "陕",
            "吉", "闽", "贵", "粤", "青", "藏", "川", "宁", "琼"};

    private static final String[] DIGITS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    private static final String[] LETTERS24 = {
            "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M",
            "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Endings of special plates: coach, police, Hong Kong, Macao, consulate, embassy, emergency.
     */
    private static final String[] SPECIAL_END = {"学", "警", "港", "澳", "领", "使", "应急"};

    /**
     * The key that asks the server for a temporary plate (InputPlateNoActivity only).
     */
    private static final String TEMP_PLATE = "临";

    /**
     * First character on the plate entry screen: the provinces, then the temporary plate key.
     */
    public static String[] PROVINCE = join(PROVINCES, new String[]{TEMP_PLATE});

    /**
     * Second character (the issuing city): A to Z.
     */
    public static String[] ALPHABET26 = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Middle characters: digits and the letters without I and O.
     */
    public static String[] ALPHABET24PRO = join(DIGITS, LETTERS24);

    /**
     * Seventh character of ordinary and new-energy plates: digits and letters without I and O.
     */
    public static String[] ALPHABET24END = join(DIGITS, LETTERS24);

    /**
     * Seventh character of coach and police plates: the special endings, the temporary plate
     * key, digits and letters.
     */
    public static String[] ALPHABETSPECEND = join(SPECIAL_END, new String[]{TEMP_PLATE}, DIGITS, LETTERS24);

    /**
     * Every position of a "spec" plate: provinces, special characters, digits and letters.
     */
    public static String[] ALLALPHABET = join(PROVINCES, SPECIAL_END, DIGITS, LETTERS24);

    /**
     * First character on the arrears search screen: the provinces, without the temporary key.
     */
    public static String[] EX_PROVINCE = PROVINCES.clone();

    /**
     * Seventh and later characters on the arrears search screen: the special endings, digits and
     * letters, without the temporary key.
     */
    public static String[] EX_END = join(SPECIAL_END, DIGITS, LETTERS24);

    private static final Map<String, String> PROVINCE_NAMES = new LinkedHashMap<>();

    static {
        String[][] names = {
                {"北京", "京"}, {"天津", "津"}, {"上海", "沪"}, {"重庆", "渝"}, {"河北", "冀"},
                {"河南", "豫"}, {"云南", "云"}, {"辽宁", "辽"}, {"黑龙江", "黑"}, {"湖南", "湘"},
                {"安徽", "皖"}, {"山东", "鲁"}, {"新疆", "新"}, {"江苏", "苏"}, {"浙江", "浙"},
                {"江西", "赣"}, {"湖北", "鄂"}, {"广西", "桂"}, {"甘肃", "甘"}, {"山西", "晋"},
                {"内蒙古", "蒙"}, {"陕西", "陕"}, {"吉林", "吉"}, {"福建", "闽"}, {"贵州", "贵"},
                {"广东", "粤"}, {"青海", "青"}, {"西藏", "藏"}, {"四川", "川"}, {"宁夏", "宁"},
                {"海南", "琼"}};
        for (String[] name : names) {
            PROVINCE_NAMES.put(name[0], name[1]);
        }
    }

    /**
     * Puts the given province first on both province keyboards. It takes the abbreviation ("浙")
     * or the province name ("浙江"); anything else leaves the order unchanged.
     */
    public static void updateFirst(String province) {
        if (province == null) {
            return;
        }
        String abbr = province;
        for (Map.Entry<String, String> entry : PROVINCE_NAMES.entrySet()) {
            if (province.startsWith(entry.getKey())) {
                abbr = entry.getValue();
                break;
            }
        }
        PROVINCE = moveFirst(PROVINCE, abbr);
        EX_PROVINCE = moveFirst(EX_PROVINCE, abbr);
    }

    private static String[] moveFirst(String[] keys, String key) {
        List<String> list = new ArrayList<>(Arrays.asList(keys));
        if (list.remove(key)) {
            list.add(0, key);
        }
        return list.toArray(new String[0]);
    }

    private static String[] join(String[]... parts) {
        List<String> list = new ArrayList<>();
        for (String[] part : parts) {
            list.addAll(Arrays.asList(part));
        }
        return list.toArray(new String[0]);
    }
}
