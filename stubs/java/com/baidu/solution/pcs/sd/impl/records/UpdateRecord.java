package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;

import java.util.Map;

/**
 * Stands in for the storage SDK's update of the record under a key, optionally at a revision
 * (request only; the app never sends it).
 */
public class UpdateRecord extends PssRequest {

    public UpdateRecord(ServiceClient client, String tableName, String key, Object record) {
        this(client, tableName, key, null, record);
    }

    public UpdateRecord(ServiceClient client, String tableName, String key, long revision,
            Object record) {
        this(client, tableName, key, Long.valueOf(revision), record);
    }

    private UpdateRecord(ServiceClient client, String tableName, String key, Long revision,
            Object record) {
        super(client, "data", HttpMethod.POST, "update");
        Map<String, Object> param = addParam(tableName);
        param.put("key", key);
        param.put("revision", revision);
        param.put("record", record);
    }
}
