/*
 * Stands in for the storage SDK's table description, as the service answers a table request (the
 * app sends none; the type is only named).
 */
package com.baidu.solution.pcs.sd.model;

public class Table {
}
