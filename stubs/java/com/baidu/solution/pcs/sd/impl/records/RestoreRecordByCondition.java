package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

/**
 * Stands in for the storage SDK's restore of every record matching a condition (request only; the
 * app never sends it).
 */
public class RestoreRecordByCondition extends ConditionRequest {
    private final RequestContent content;

    public RestoreRecordByCondition(ServiceClient client, String tableName) {
        super(client, tableName, "restore");
        content = new RequestContent(tableName);
        addJsonContent("param", content);
    }

    @Override
    protected RequestContent getContent() {
        return content;
    }
}
