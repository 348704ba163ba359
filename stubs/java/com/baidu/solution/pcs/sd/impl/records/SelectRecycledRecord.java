package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

/**
 * Stands in for the storage SDK's select of deleted records: a select under another method name
 * (the app never sends it).
 */
public class SelectRecycledRecord extends SelectRecord {

    public SelectRecycledRecord(ServiceClient client, String tableName) {
        super(client, tableName, "select-recycled");
    }
}
