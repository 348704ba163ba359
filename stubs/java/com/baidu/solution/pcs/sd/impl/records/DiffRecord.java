/*
 * Stands in for the storage SDK's request for the changes since an anchor (the app never sends
 * it, so it builds nothing).
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

public class DiffRecord {

    public DiffRecord(ServiceClient client, String tableName, String anchor) {
    }
}
