/*
 * Defines the integer status codes for BLE configuration, connection, firmware-upgrade and Wi-Fi
 * configuration flows, grouped by hundreds, and provides three ways to turn them into text.
 * describe gives the constant's name for logs. describeWithHint adds advice to two of the codes.
 * toConfigCode converts failures into separate string codes that are reported outward. The class
 * keeps no state, and the three methods are pure lookups that can be called in any order. Adding a
 * status means adding a case to describe and, for a failure, to toConfigCode, because neither
 * table is built from the other.
 */
package com.tuya.smart.common;

/**
 * 蓝牙状态码
 */
public class BleStatusCodes {
    /**
     * This is the only code below 100; toConfigCode treats it the same as a server register
     * failure, and both give "111".
     */
    public static final int DESTROY_CALLED = 1;

    /**
     * Configuration codes. From 101 to 108 each odd value is a failure and the next even value is
     * its success; no int constant uses 109.
     */
    public static final int CONFIG_DEVICE_INFO_GET_ERROR = 101;
    public static final int CONFIG_DEVICE_INFO_GET_SUCCESS = 102;
    public static final int CONFIG_SERVER_REGISTER_ERROR = 103;
    public static final int CONFIG_SERVER_REGISTER_SUCCESS = 104;
    public static final int CONFIG_SERVER_ACTIVE_ERROR = 105;
    public static final int CONFIG_SERVER_ACTIVE_SUCCESS = 106;
    public static final int CONFIG_DEVICE_PAIR_ERROR = 107;
    public static final int CONFIG_DEVICE_PAIR_SUCCESS = 108;
    public static final int CONFIG_ERROR_AUTH_KEY = 110;
    public static final int CONFIG_TIME_OUT = 111;
    public static final int CONFIG_UNBIND_SUCCESS = 112;
    public static final int CONFIG_CANCEL = 113;
    public static final int CONFIG_SERVER_ALREADY_BIND = 114;
    public static final int CONFIG_DEVICE_RESET_PWD_ERROR = 115;
    public static final int CONFIG_SERVER_DEVICE_DETAIL_ERROR = 116;
    public static final int CONFIG_READY_FOR_PAIR = 117;

    /**
     * 120 and 121 stand apart from the rest of the configuration group, but describe still names
     * both.
     */
    public static final int CONFIG_DEVICE_NOT_FOUND = 120;
    public static final int CONFIG_DEVICE_INFO_TIMEOUT = 121;

    /**
     * Connection codes 200 to 209. Both 207 and 208 are disconnects, but only 208 gets an extra
     * hint in describeWithHint.
     */
    public static final int CONNECT_ERROR_STAT = 200;
    public static final int CONNECT_ERROR_DISCOVER_SERVICE = 201;
    public static final int CONNECT_DISCOVER_SERVICE = 202;
    public static final int CONNECT_ERROR_NOTIFY = 203;
    public static final int CONNECT_NOTIFY_ONE = 204;
    public static final int CONNECT_NOTIFY_TWO = 205;
    public static final int CONNECT_DIRECTLY_ERROR = 206;
    // 直接断开
    public static final int CONNECT_TAKE_DISCONNECT = 207;
    // 自动断开
    public static final int CONNECT_AUTO_DISCONNECT = 208;
    public static final int CONNECT_PAIR_NO_CONNECT_ERROR = 209;

    /**
     * Data point and firmware-upgrade codes 300 to 307. Only 304 and 307 have config codes; the
     * others fall through to toConfigCode's unknown default.
     */
    public static final int BZS_DPS_UPDATE = 300;
    public static final int BZS_OTA_START = 301;
    public static final int BZS_OTA_FILE_READY = 302;
    public static final int BZS_OTA_FILE_FAIL = 303;
    public static final int BZS_OTA_UPGRADE_FAIL = 304;
    public static final int BZS_OTA_UPGRADE_SUCCESS = 305;
    public static final int BZS_OTA_UPGRADE_PERCENT = 306;
    public static final int BZS_OTA_TIMEOUT = 307;

    /**
     * Wi-Fi configuration codes. No constant uses 404, so describe(404) returns "unknown 404".
     */
    public static final int WIFI_PARAM_ERROR = 400;
    public static final int WIFI_CONFIG_INFO_SENDER_SUCCESS = 401;
    public static final int WIFI_CONFIG_INFO_SENDER_FAIL = 402;
    // 配网结果上报
    public static final int WIFI_CONFIG_CHECK_RESULT = 403;
    // 表示配网结果上报成功
    public static final int WIFI_CONFIG_CHECK_RESULT_SUCCESS = 405;
    public static final int WIFI_CONFIG_CHECK_TOKEN_EXPIRE = 406;
    public static final int WIFI_CONFIG_CONNECT_SUCCESS = 407;

    /**
     * describe has no name for 409 to 414, so describe(411) gives "unknown 411". toConfigCode maps
     * them in order to "1" through "6".
     */
    public static final int STATUS_409 = 409;
    public static final int STATUS_410 = 410;
    public static final int STATUS_411 = 411;
    public static final int STATUS_412 = 412;
    public static final int STATUS_413 = 413;
    public static final int STATUS_414 = 414;

    /**
     * These are the outward string codes returned by toConfigCode. Their digits do not match the
     * int codes they stand for; for example, CONFIG_TIME_OUT (111) maps to "106".
     */
    private static final String CODE_1 = "1";
    private static final String CODE_2 = "2";
    private static final String CODE_4 = "4";
    private static final String CODE_3 = "3";
    private static final String CODE_5 = "5";
    private static final String CODE_6 = "6";

    private static final String CODE_112 = "112";
    private static final String CODE_104 = "104";
    private static final String CODE_101 = "101";
    private static final String CODE_100 = "100";
    private static final String CODE_102 = "102";
    private static final String CODE_103 = "103";
    private static final String CODE_106 = "106";
    private static final String CODE_105 = "105";
    private static final String CODE_107 = "107";
    private static final String CODE_108 = "108";
    private static final String CODE_110 = "110";
    private static final String CODE_109 = "109";
    private static final String CODE_111 = "111";
    private static final String CODE_117 = "117";
    private static final String CODE_114 = "114";
    private static final String CODE_113 = "113";
    private static final String CODE_115 = "115";
    private static final String CODE_116 = "116";
    private static final String CODE_119 = "119";
    private static final String CODE_118 = "118";
    private static final String CODE_120 = "120";


    /**
     * Returns a status's constant name for logging. Any value without a case, including STATUS_409
     * to STATUS_414, falls through to "unknown " followed by the number.
     */
    public static String describe(int status) {
        switch (status) {
            case DESTROY_CALLED:
                return "DESTROY_CALLED";
            case CONFIG_DEVICE_INFO_GET_ERROR:
                return "CONFIG_DEVICE_INFO_GET_ERROR";
            case CONFIG_DEVICE_INFO_GET_SUCCESS:
                return "CONFIG_DEVICE_INFO_GET_SUCCESS";
            case CONFIG_SERVER_REGISTER_ERROR:
                return "CONFIG_SERVER_REGISTER_ERROR";
            case CONFIG_SERVER_REGISTER_SUCCESS:
                return "CONFIG_SERVER_REGISTER_SUCCESS";
            case CONFIG_SERVER_ACTIVE_ERROR:
                return "CONFIG_SERVER_ACTIVE_ERROR";
            case CONFIG_SERVER_ACTIVE_SUCCESS:
                return "CONFIG_SERVER_ACTIVE_SUCCESS";
            case CONFIG_DEVICE_PAIR_ERROR:
                return "CONFIG_DEVICE_PAIR_ERROR";
            case CONFIG_DEVICE_PAIR_SUCCESS:
                return "CONFIG_DEVICE_PAIR_SUCCESS";

            case CONFIG_ERROR_AUTH_KEY:
                return "CONFIG_ERROR_AUTH_KEY";
            case CONFIG_TIME_OUT:
                return "CONFIG_TIME_OUT";
            case CONFIG_UNBIND_SUCCESS:
                return "CONFIG_UNBIND_SUCCESS";
            case CONFIG_CANCEL:
                return "CONFIG_CANCEL";
            case CONFIG_SERVER_ALREADY_BIND:
                return "CONFIG_SERVER_ALREADY_BIND";
            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return "CONFIG_DEVICE_RESET_PWD_ERROR";
            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return "CONFIG_SERVER_DEVICE_DETAIL_ERROR";
            case CONFIG_READY_FOR_PAIR:
                return "CONFIG_READY_FOR_PAIR";

            case CONFIG_DEVICE_INFO_TIMEOUT:
                return "CONFIG_DEVICE_INFO_TIMEOUT";
            case CONFIG_DEVICE_NOT_FOUND:
                return "CONFIG_DEVICE_NOT_FOUND";

            case CONNECT_ERROR_STAT:
                return "CONNECT_ERROR_STAT";
            case CONNECT_ERROR_DISCOVER_SERVICE:
                return "CONNECT_ERROR_DISCOVER_SERVICE";
            case CONNECT_DISCOVER_SERVICE:
                return "CONNECT_DISCOVER_SERVICE";
            case CONNECT_ERROR_NOTIFY:
                return "CONNECT_ERROR_NOTIFY";
            case CONNECT_NOTIFY_ONE:
                return "CONNECT_NOTIFY_ONE";
            case CONNECT_NOTIFY_TWO:
                return "CONNECT_NOTIFY_TWO";
            case CONNECT_DIRECTLY_ERROR:
                return "CONNECT_DIRECTLY_ERROR";
            case CONNECT_TAKE_DISCONNECT:
                return "CONNECT_TAKE_DISCONNECT";
            case CONNECT_AUTO_DISCONNECT:
                return "CONNECT_AUTO_DISCONNECT";
            case CONNECT_PAIR_NO_CONNECT_ERROR:
                return "CONNECT_PAIR_NO_CONNECT_ERROR";

            case BZS_DPS_UPDATE:
                return "BZS_DPS_UPDATE";
            case BZS_OTA_START:
                return "BZS_OTA_START";
            case BZS_OTA_FILE_READY:
                return "BZS_OTA_FILE_READY";
            case BZS_OTA_FILE_FAIL:
                return "BZS_OTA_FILE_FAIL";
            case BZS_OTA_UPGRADE_FAIL:
                return "BZS_OTA_UPGRADE_FAIL";
            case BZS_OTA_UPGRADE_SUCCESS:
                return "BZS_OTA_UPGRADE_SUCCESS";
            case BZS_OTA_UPGRADE_PERCENT:
                return "BZS_OTA_UPGRADE_PERCENT";
            case BZS_OTA_TIMEOUT:
                return "BZS_OTA_TIMEOUT";
            case WIFI_PARAM_ERROR:
                return "WIFI_PARAM_ERROR";
            case WIFI_CONFIG_INFO_SENDER_SUCCESS:
                return "WIFI_CONFIG_INFO_SENDER_SUCCESS";
            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return "WIFI_CONFIG_INFO_SENDER_FAIL";
            case WIFI_CONFIG_CHECK_RESULT:
                return "WIFI_CONFIG_CHECK_RESULT";
            case WIFI_CONFIG_CHECK_RESULT_SUCCESS:
                return "WIFI_CONFIG_CHECK_RESULT_SUCCESS";
            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return "WIFI_CONFIG_CHECK_TOKEN_EXPIRE";
            case WIFI_CONFIG_CONNECT_SUCCESS:
                return "WIFI_CONFIG_CONNECT_SUCCESS";
            default:
                return "unknown " + status;
        }
    }

    /**
     * Adds a hint to codes 120 and 208 and otherwise defers to describe. For example, 208 yields
     * "CONNECT_AUTO_DISCONNECT auto disconnect".
     */
    public static String describeWithHint(int status) {
        switch (status) {
            case BleStatusCodes.CONFIG_DEVICE_NOT_FOUND:
                return BleStatusCodes.describe(status) + " you need request scan before config,or uuid is wrong";
            case BleStatusCodes.CONNECT_AUTO_DISCONNECT:
                return BleStatusCodes.describe(status) + " auto disconnect";
            default:
                return describe(status);
        }
    }

    /**
     * @param status 状态码
     * @return 返回状态码
     */
    public static String toConfigCode(int status) {
        switch (status) {
            case CONFIG_DEVICE_INFO_GET_ERROR:
                return CODE_104;
            case CONFIG_SERVER_REGISTER_ERROR:
            // A destroy during configuration is reported the same way as a server register
            // failure.
            case DESTROY_CALLED:
                return CODE_111;
            case CONFIG_SERVER_ACTIVE_ERROR:
                return CODE_112;
            case CONFIG_DEVICE_PAIR_ERROR:
                return CODE_105;
            case CONFIG_ERROR_AUTH_KEY:
                return CODE_109;
            case CONFIG_TIME_OUT:
                return CODE_106;
            case CONFIG_CANCEL:
                return CODE_100;
            case CONFIG_SERVER_ALREADY_BIND:
                return CODE_113;
            // A reset-password failure reports the same code as a pairing failure.
            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return CODE_105;
            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return CODE_115;
            // The numbers shift here: 120 maps to "110" while 121 maps to "120", so a code never
            // safely equals its status number.
            case CONFIG_DEVICE_NOT_FOUND:
                return CODE_110;
            case CONFIG_DEVICE_INFO_TIMEOUT:
                return CODE_120;
            case CONNECT_ERROR_STAT:
                return CODE_101;
            case CONNECT_TAKE_DISCONNECT:
                return CODE_114;
            case CONNECT_ERROR_DISCOVER_SERVICE:
                return CODE_102;
            case CONNECT_ERROR_NOTIFY:
                return CODE_103;
            case BZS_OTA_UPGRADE_FAIL:
                return CODE_117;
            case BZS_OTA_TIMEOUT:
                return CODE_118;
            case WIFI_PARAM_ERROR:
                return CODE_119;
            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return CODE_107;
            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return CODE_108;
            // Statuses 409 through 414 map in order to the single-digit codes "1" through "6".
            case STATUS_409:
                return CODE_1;
            case STATUS_410:
                return CODE_2;
            case STATUS_411:
                return CODE_3;
            case STATUS_412:
                return CODE_4;
            case STATUS_413:
                return CODE_5;
            case STATUS_414:
                return CODE_6;
            // An automatic disconnect reports the same "101" as CONNECT_ERROR_STAT.
            case CONNECT_AUTO_DISCONNECT:
                return CODE_101;
            // Unknown statuses keep their number inside the brackets, so the caller can still see
            // which value arrived.
            default:
                return "unknown[" + status + "]";
        }
    }
}
