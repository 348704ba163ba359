package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

/**
 * Stands in for the storage SDK's table restore request (the app never sends it).
 */
public class RestoreTable extends PssRequest {

    public RestoreTable(ServiceClient client, String tableName) {
        super(client, "table", HttpMethod.POST, "restore");
        addParam(tableName);
    }
}
