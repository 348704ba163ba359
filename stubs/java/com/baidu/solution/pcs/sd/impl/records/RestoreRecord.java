package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for the storage SDK's restore of deleted records by key (request only; the app never
 * sends it).
 */
public class RestoreRecord extends PssRequest {

    public RestoreRecord(ServiceClient client, String tableName, String key) {
        this(client, tableName, Collections.singletonList(key));
    }

    public RestoreRecord(ServiceClient client, String tableName, List<String> keys) {
        super(client, "data", HttpMethod.POST, "restore");
        addParam(tableName).put("keys", keys);
    }
}
