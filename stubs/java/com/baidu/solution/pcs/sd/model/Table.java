package com.baidu.solution.pcs.sd.model;

/**
 * Stands in for the storage SDK's table description, as the service answers a table request.
 */
public class Table {
    String table;
}
