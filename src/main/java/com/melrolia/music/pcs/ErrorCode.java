/*
 * Numeric result codes from the favorites record service, held as long constants. FavoriteManager
 * compares the helper's last error code against them to decide which local change to make and
 * which message to show.
 */
package com.melrolia.music.pcs;

public class ErrorCode {
    public static final long NO_PERMISSION = 31460;
    public static final long RECORD_NOT_EXIST = 31431;
    /**
     * FavoriteManager treats ERROR_CODE_DELETED and ERROR_CODE_INSERTED as the record already
     * being in the requested state, not as plain failures.
     */
    public static final long ERROR_CODE_DELETED = 151;
    public static final long ERROR_CODE_INSERTED = 152;
    public static final long ACCESS_TOKEN_INVALID_OR_NO_LONGER_VALID = 110;
    public static final long UNKNOWN_ERROR = 1;
    public static final long SERVICE_TEMPORARILY_UNAVAILABLE = 2;
    public static final long NO_PERMISSION_TO_ACCESS_USER_DATA = 6;
    public static final long NO_PERMISSION_TO_ACCESS = 7;
    public static final long INVALID_PARAMETER = 100;
    public static final long INVALID_API_KEY = 101;
    public static final long USED_TIMESTAMP_PARAMETER = 107;
    public static final long INVALID_USER_ID = 108;
    public static final long ACCESS_TOKEN_EXPIRED = 111;
    public static final long SESSION_KEY_EXPIRED = 112;
}
