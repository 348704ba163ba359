/*
 * Stands in for the storage SDK's update of the record under a key, optionally at a revision (the
 * app never sends it, so it builds nothing).
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

public class UpdateRecord {

    public UpdateRecord(ServiceClient client, String tableName, String key, Object record) {
    }

    public UpdateRecord(ServiceClient client, String tableName, String key, long revision,
            Object record) {
    }
}
