/*
 * Singleton helper that returns the great-circle distance in kilometres between two
 * longitude/latitude points.
 */
package com.dorreno.pos.pages.attendance;

public class Utils {
    private static final Utils instance = new Utils();

    public static Utils getInstance() {
        return instance;
    }

    /**
     * 根据两点经纬度计算球面距离
     * @param lon1  固定点经度
     * @param lat1  固定点纬度
     * @param lon2  待计算点经度
     * @param lat2  待计算点纬度
     * @return  距离（公里，保留四位小数）
     */
    public double calcDistance(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = lat1 * Math.PI / 180.0;
        double radLat2 = lat2 * Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = lon1 * Math.PI / 180.0 - lon2 * Math.PI / 180.0;
        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // is the central angle between the points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
                * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Multiplying by the Earth's equatorial radius in km turns the angle into a distance.
        s = s * 6378.137;
        // Rounds to four decimals; e.g. 1.23456 becomes 12345.6, then 12346, then 1.2346.
        s = Math.round(s * 10000) / 10000d;
        return s;
    }
}
