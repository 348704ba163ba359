package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

/**
 * Stands in for the storage SDK's table list request (the app never sends it).
 */
public class ListTable extends PssRequest {

    public ListTable(ServiceClient client) {
        super(client, "table", HttpMethod.POST, "list");
    }
}
