package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

/**
 * Stands in for the storage SDK's request for the changes since an anchor (request only; the app
 * never sends it).
 */
public class DiffRecord extends PssRequest {

    public DiffRecord(ServiceClient client, String tableName, String anchor) {
        super(client, "data", HttpMethod.POST, "diff");
        addParam(tableName).put("anchor", anchor);
    }
}
