/*
 * Stands in for the storage SDK's error body, {"error_code": n, "error_msg": "..."}.
 */
package com.baidu.solution.pcs.sd.impl;

public class ErrorInfo {
    long error_code;

    public long getErrorCode() {
        return error_code;
    }
}
