package com.baidu.solution.pcs.sd.model;

/**
 * Stands in for the storage SDK's column types (the one the app declares).
 */
public enum ColumnType {
    STRING
}
