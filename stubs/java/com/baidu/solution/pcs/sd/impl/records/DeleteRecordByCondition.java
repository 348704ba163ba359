/*
 * Stands in for the storage SDK's delete of every record matching a condition (the app never
 * sends it, so it builds nothing).
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

public class DeleteRecordByCondition {

    public DeleteRecordByCondition(ServiceClient client, String tableName) {
    }
}
