package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

/**
 * Stands in for the storage SDK's table alter request (the app never sends it).
 */
public class AlterTable extends PssRequest {

    public AlterTable(ServiceClient client, String tableName) {
        super(client, "table", HttpMethod.POST, "alter");
        addParam(tableName);
    }
}
