package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

/**
 * Stands in for the storage SDK's table describe request (the app never sends it).
 */
public class DescribeTable extends PssRequest {

    public DescribeTable(ServiceClient client, String tableName) {
        super(client, "table", HttpMethod.POST, "describe");
        addParam(tableName);
    }
}
