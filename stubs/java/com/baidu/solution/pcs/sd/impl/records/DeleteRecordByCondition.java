package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

/**
 * Stands in for the storage SDK's delete of every record matching a condition (request only; the
 * app never sends it).
 */
public class DeleteRecordByCondition extends ConditionRequest {
    private final RequestContent content;

    public DeleteRecordByCondition(ServiceClient client, String tableName) {
        super(client, tableName, "delete");
        content = new RequestContent(tableName);
        addJsonContent("param", content);
    }

    @Override
    protected RequestContent getContent() {
        return content;
    }
}
