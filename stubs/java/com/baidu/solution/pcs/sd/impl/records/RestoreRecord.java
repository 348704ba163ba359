/*
 * Stands in for the storage SDK's restore of deleted records by key (the app never sends it, so
 * it builds nothing).
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

import java.util.List;

public class RestoreRecord {

    public RestoreRecord(ServiceClient client, String tableName, String key) {
    }

    public RestoreRecord(ServiceClient client, String tableName, List<String> keys) {
    }
}
