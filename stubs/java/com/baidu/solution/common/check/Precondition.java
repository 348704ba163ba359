/*
 * Stands in for the storage SDK's argument checks.
 */
package com.baidu.solution.common.check;

public class Precondition {

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
