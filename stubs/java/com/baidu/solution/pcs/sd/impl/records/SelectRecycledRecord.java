/*
 * Stands in for the storage SDK's select of deleted records (the app never sends it, so it builds
 * nothing).
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

public class SelectRecycledRecord {

    public SelectRecycledRecord(ServiceClient client, String tableName) {
    }
}
