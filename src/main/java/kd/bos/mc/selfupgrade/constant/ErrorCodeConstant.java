/*
 * Integer result codes for the module, grouped by range: 100 and 101 for success and failure, 6xx
 * for request and business errors, 700 and 701 for server and SSH faults, 801 for the
 * ZooKeeper-named code, and 9xx for package-format and connection errors.
 */
package kd.bos.mc.selfupgrade.constant;

/**
 * Codes are plain ints; callers such as ServerOperationException turn them into strings with
 * String.valueOf when building an ErrorCode.
 */
public class ErrorCodeConstant {
    /**
     * Only these two codes sit outside the error ranges and mark the overall outcome.
     */
    public final static int success = 100;
    public final static int FAILED = 101;
    public final static int error_exception = 609;
    public final static int tenantExist = 610;
    public final static int error_pw = 611;
    public final static int error_notEnableDC = 612;
    public final static int tenantDBUserInvalid = 613;
    public final static int error_TZAndLan = 614;
    public static final int error_licenseCheck = 622;
    public static final int error_cpApiFailed = 623;
    public static final int error_shellFailed = 624;
    public final static int error_update = 625;
    public final static int error_noData = 626;
    public final static int error_httpMethodPost = 627;
    public final static int error_lock = 628;
    public final static int ERROR_ILLEGAL_PARAMS = 629;
    public final static int ERROR_KMS = 630;
    public final static int LACK_OF_UPDATE_CONTENT = 631;
    public final static int PARSE_JSON_ERROR = 632;
    public final static int ERROR_UPLOAD = 633;
    public final static int DATACENTER_ERROR = 634;

    /**
     * LinuxOperation.mkdir raises this code directly instead of going through
     * ServerOperationException.
     */
    public final static int ERROR_JSCH_EX = 701;
    /**
     * Every ServerOperationException carries this code, whatever operation failed.
     */
    public final static int SERVER_EX = 700;

    public static final int ZK_ERROR = 801;

    // file format error
    public final static int ERROR_ILLEGAL_PATCH_FORMAT_VER = 901; // illegal pkg format ver, can not read it
    public final static int ERROR_NOT_SUPPORTED_SEP_PATCH_FORMAT_VER = 902; // not supported to read separate pkg
    public final static int ERROR_CONNECT = 903;
    public final static int ERROR_CONNECT_TIMEOUT = 904;
    public final static int ERROR_LOAD_CUSTOM_CONTROL_META = 905; // load custom control metadata error


}
