/*
 * Stands in for the storage SDK's column types (the one the app declares).
 */
package com.baidu.solution.pcs.sd.model;

public enum ColumnType {
    STRING
}
