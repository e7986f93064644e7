/*
 * Turns codes into Chinese display labels: a parking special flag into its label, and an Android
 * permission name into a short description.
 */
package com.dorreno.pos.utils;

public class ZHUtil {


    /**
     * 0 gives the ordinary-parking label and 1 the member-vehicle label; 2 gives an empty string,
     * so callers show nothing, and any other value, such as -1 or 3, gives the unknown-type label.
     */
    public static String zhSpecialFlag(int specialFlag) {
        switch (specialFlag) {
            case 0:
                return "普通停车";
            case 1:
                return "会员车辆";
            case 2:
                return "";
            default:
                return "未知类型";
        }
    }

    /**
     * Matching is exact and case-sensitive on the full permission string. A name not listed, such
     * as a custom permission, comes back unchanged, and a null argument throws
     * NullPointerException, as any Java switch on a null String does.
     */
    public static String zhPermission(String per) {
        switch (per) {
            case "android.permission.READ_PROFILE":
                return "读取用户个人资料";
            case "android.permission.READ_CONTACTS":
                return "读取联系人";
            case "android.permission.ACCESS_NETWORK_STATE":
                return "访问网络状态";
            case "android.permission.ACCESS_WIFI_STATE":
                return "WIFI状态";
            case "android.permission.CHANGE_WIFI_STATE":
                return "改变WIFI状态";
            case "android.permission.READ_PHONE_STATE":
                return "读取电话状态";
            case "android.permission.BLUETOOTH_CONNECT":
                return "蓝牙连接";
            case "android.permission.BLUETOOTH_ADMIN":
                return "蓝牙管理";
            case "android.permission.BLUETOOTH":
                return "蓝牙";
            case "android.permission.VIBRATE":
                return "振动";
            case "android.permission.INTERNET":
                return "访问网络";
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return "写入外部存储";
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                return "请求安装应用";
            case "android.permission.CAMERA":
                return "相机";
            case "android.permission.POST_NOTIFICATIONS":
                return "发布通知";
            case "android.permission.FOREGROUND_SERVICE":
                return "前台服务";
            case "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS":
                return "访问额外的位置命令";
            // Shares its label with READ_PHONE_STATE, so the two permissions cannot be told apart
            // from the text alone.
            case "android.permission.READ_PRIVILEGED_PHONE_STATE":
                return "读取电话状态";
            case "android.permission.GET_ACCOUNTS":
                return "获取账户列表";
            case "android.permission.ACCESS_FINE_LOCATION":
                return "访问精确位置";
            case "android.permission.ACCESS_COARSE_LOCATION":
                return "访问粗略位置";
            case "android.permission.READ_EXTERNAL_STORAGE":
                return "读取外部存储";
            case "android.permission.WRITE_SETTINGS":
                return "写入系统设置";
            case "android.permission.SYSTEM_ALERT_WINDOW":
                return "系统警报窗口";
            case "android.permission.ACCESS_NOTIFICATION_POLICY":
                return "访问通知策略";
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                return "管理外部存储";
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return "后台位置访问";
            default:
                return per;
        }
    }
}
