/*
 * Turns raw JSON card records into MonthCard beans and formats timestamps for display.
 * parseMonthCard reads a purchasable card definition: prices, usage limits, validity text, the
 * parking lots it covers, vehicle types and payment time. parseRenewal reads a purchase record:
 * amount, card period with a default day count, name, plate and pay time. Both helpers map numeric
 * codes to Chinese labels through private switch tables and format dates through fmtDay. Both
 * catch every exception and return whatever fields were set before the failure.
 */
package com.dorreno.pos.pages.monthCard;

import android.os.Build;
import android.util.Log;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.utils.Constant;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own, so the shared instance is just a handle to the parsing helpers.
 */
public class Utils {

    private static Utils instance = null;

    public static Utils getInstance() {
        // Creates the instance lazily on the first call and returns the same object on later
        // calls.
        if (instance == null) {
            instance = new Utils();
        }

        return instance;
    }

    public String fmtDay(String input) {
        // java.time exists only from API 26 (O), so older devices get the raw string back
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter ifmt = DateTimeFormatter.ISO_DATE_TIME;
            return fmtTime(input, ifmt, "yyyy-MM-dd");
        } else {
            return input;
        }
    }

    /**
     * Same as fmtDay but keeps the time of day, producing "yyyy-MM-dd HH:mm:ss".
     */
    public String fmtTime(String input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter ifmt = DateTimeFormatter.ISO_DATE_TIME;
            return fmtTime(input, ifmt, "yyyy-MM-dd HH:mm:ss");
        } else {
            return input;
        }
    }

    // Parses with ifmt and formats in the system time zone using the pattern ofmt
    public String fmtTime(String input, DateTimeFormatter ifmt, String ofmt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ISO_DATE_TIME needs a zone or offset to build a ZonedDateTime, so input without one
            // throws DateTimeParseException to the caller.
            ZonedDateTime zdt = ZonedDateTime.parse(input, ifmt);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(ofmt);
            // Converts the instant to the device zone before formatting, so the printed clock time
            // follows local settings rather than the offset in the input.
            return zdt.withZoneSameInstant(ZoneId.systemDefault()).format(formatter);
        } else {
            return input;
        }
    }

    /**
     * Each field is copied only when its key is present, so absent keys leave the bean's defaults.
     * Any JSON or parse error jumps to the catch and skips every later field.
     */
    public MonthCard parseMonthCard(JSONObject rawCard) {
        MonthCard monthCard = new MonthCard();
        try {
            if (rawCard.has("cardNo")) {
                monthCard.setCardNo(rawCard.getString("cardNo"));
            }

            if (rawCard.has("type")) {
                int type = rawCard.getInt("type");

                // Only codes 2 and 3 get their own labels. Every other code becomes the generic
                // member-card label.
                monthCard.setCtype(zhMemCardType(type));
            }

            if (rawCard.has("typeInfo")) {
                JSONObject typeInfo = rawCard.getJSONObject("typeInfo");
                Log.e("TYPEINFO", typeInfo.toString());

                if (typeInfo.has("month")) {
                    JSONObject month = typeInfo.getJSONObject("month");
                    if (month.has("price")) {
                        monthCard.setMonthPrice(month.getInt("price"));
                    }
                }

                if (typeInfo.has("season")) {
                    JSONObject season = typeInfo.getJSONObject("season");
                    if (season.has("price")) {
                        monthCard.setSeasonPrice(season.getInt("price"));
                    }
                }

                if (typeInfo.has("year")) {
                    JSONObject year = typeInfo.getJSONObject("year");
                    if (year.has("price")) {
                        monthCard.setYearPrice(year.getInt("price"));
                    }
                }

                // The count-card and duration-card labels set above are the only types that read
                // val, price, limit and a validity range. Other types keep just the month, season
                // and year prices.
                if (monthCard.getCtype().equals("次数卡") || monthCard.getCtype().equals("时长卡")) {
                    if (typeInfo.has("val")) {
                        monthCard.setBizVal(typeInfo.getInt("val"));
                    }

                    if (typeInfo.has("price")) {
                        monthCard.setOtherPrice(typeInfo.getInt("price"));
                    }

                    if (typeInfo.has("limit")) {
                        monthCard.setLimit(typeInfo.getInt("limit"));
                    }

                    // 使用时长,日期范围
                    if (rawCard.has("timeCalcMode")) {
                        int timeCalcMode = rawCard.getInt("timeCalcMode");

                        // Mode 1 builds "valid N days from purchase" text from typeInfo.days. Any
                        // other mode formats typeInfo.startTime and endTime as days joined by "至".
                        // A missing days, startTime or endTime throws and ends parsing.
                        if (timeCalcMode == 1) {
                            // 使用时长
                            int days = typeInfo.getInt("days");
                            monthCard.setValidRange("自购买之日起" + days + "天有效");
                        } else {
                            // 日期范围
                            String startTime = typeInfo.getString("startTime");
                            String endTime = typeInfo.getString("endTime");
                            String msg = fmtDay(startTime) + "至" + fmtDay(endTime);
                            Log.e("RANGE", msg);
                            monthCard.setValidRange(msg);
                        }
                    }
                }
            }

            // Defaults to false when the key is absent, so the card is treated as limited to
            // listed lots.
            boolean allParkValid = false;
            if (rawCard.has("allParkValid")) {
                allParkValid = rawCard.getBoolean("allParkValid");
            }
            monthCard.setAllParkValid(allParkValid);

            // When not valid everywhere and parkingLots is absent, parkingLots is never set on the
            // bean.
            if (!allParkValid) {
                if (rawCard.has("parkingLots")) {
                    JSONArray parkingLots = rawCard.getJSONArray("parkingLots");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < parkingLots.length(); i++) {
                        JSONObject iLot = parkingLots.getJSONObject(i);
                        if (iLot.has("parkingLotName")) {
                            // Adds the "、" separator only before the second and later names. Lots
                            // without a parkingLotName are skipped and add no stray separator.
                            if (sb.length() > 0) {
                                sb.append("、");
                            }
                            sb.append(iLot.getString("parkingLotName"));
                        }
                    }
                    monthCard.setParkingLots(sb.toString());
                }
            } else {
                monthCard.setParkingLots("全路段通用");
            }

            if (rawCard.has("cardName")) {
                monthCard.setCardName(rawCard.getString("cardName"));
            }

            if (rawCard.has("vehicleType")) {
                StringBuilder sb = new StringBuilder();
                JSONArray array = rawCard.getJSONArray("vehicleType");
                // Example: [0, 2] gives "小型车、新能源小型车". The separator is skipped after the last
                // index, and an empty array gives an empty string.
                for (int i = 0; i < array.length(); i++) {
                    int vtype = array.getInt(i);
                    sb.append(mapVehicleType(vtype));
                    if (i != array.length() - 1) {
                        sb.append("、");
                    }
                }

                monthCard.setVehicleType(sb.toString());
            }

            if (rawCard.has("payTime")) {
                Date d = Constant.SDF_LONG.parse(rawCard.getString("payTime"));
                // Adds 28,800,000 ms (eight hours) to the parsed instant before reformatting it
                // with SDF_SHORT.
                d = new Date(d.getTime() + 28800000L);

                monthCard.setPayTime((Constant.SDF_SHORT.format(d)));
            }

            if (rawCard.has("plateNumber")) {
                monthCard.setPlateNumber(rawCard.getString("plateNumber"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return monthCard;
    }

    /**
     * Reads one purchase record. Unlike parseMonthCard it sets price, type and validDay, which the
     * history list displays.
     */
    public MonthCard parseRenewal(JSONObject rawRenewal) {
        MonthCard monthCard = new MonthCard();
        try {
            if (rawRenewal.has("cardNo")) {
                monthCard.setCardNo(rawRenewal.getString("cardNo"));
            }

            if (rawRenewal.has("amount")) {
                int price = rawRenewal.getInt("amount");

                monthCard.setPrice(price);
            }

            // The type and day count are set only when cardType is present. Without it, type and
            // validDay keep the bean's defaults.
            if (rawRenewal.has("cardType")) {
                String cardType = "";
                if (rawRenewal.has("cardType")) {
                    cardType = rawRenewal.getString("cardType");
                }

                int days = 0;
                if (rawRenewal.has("days")) {
                    days = rawRenewal.getInt("days");
                }

                // A days value of zero, negative or absent falls back to the period default. For
                // example, "season" with days 0 gives 90, and "season" with days 120 gives 120.
                // Any cardType other than year or season, including an empty one, is treated as a
                // month card.
                if (cardType.equals("year")) {
                    monthCard.setType("年卡");
                    monthCard.setValidDay(days > 0 ? days : 365); //生效时间(天)
                } else if (cardType.equals("season")) {
                    monthCard.setType("季卡");
                    monthCard.setValidDay(days > 0 ? days : 90); //生效时间(天)
                } else {
                    monthCard.setType("月卡");
                    monthCard.setValidDay(days > 0 ? days : 30); //生效时间(天)
                }
            }

            if (rawRenewal.has("cardName")) {
                monthCard.setCardName(rawRenewal.getString("cardName"));
            }

            if (rawRenewal.has("payTime")) {
                Date d = Constant.SDF_LONG.parse(rawRenewal.getString("payTime"));
                // Applies the same eight-hour shift as parseMonthCard, so both parsers show pay
                // times identically.
                d = new Date(d.getTime() + 28800000L);

                monthCard.setPayTime((Constant.SDF_SHORT.format(d)));
            }

            if (rawRenewal.has("plateNumber")) {
                monthCard.setPlateNumber(rawRenewal.getString("plateNumber"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return monthCard;
    }

    /**
     * Codes 0 to 5 have fixed labels. Any other code, including negatives, maps to the "other
     * vehicle" label rather than failing.
     */
    private String mapVehicleType(int vehicleType ) {
        switch (vehicleType) {
            case 0:
                return "小型车";
            case 1:
               return "大型车";
            case 2:
               return "新能源小型车";
            case 3:
              return "新能源大型车";
            case 4:
                return "警车";
            case 5:
                return "武警";
        }

        return "其他车型";
    }

    /**
     * Its result is what parseMonthCard compares against, so changing these strings also changes
     * which cards read val, limit and a validity range.
     */
    private String zhMemCardType(int ctype) {
        switch (ctype) {
            case 2:
                return "次数卡";
            case 3:
                return "时长卡";
        }

        return "会员卡";
    }

}
