package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

import java.util.LinkedHashMap;

/**
 * Stands in for the storage SDK's update of every record matching a condition (request only; the
 * app never sends it).
 */
public class UpdateRecordByCondition extends ConditionRequest {
    private final RequestContent content;

    public UpdateRecordByCondition(ServiceClient client, String tableName) {
        super(client, tableName, "update");
        content = new RequestContent(tableName);
        addJsonContent("param", content);
    }

    @Override
    protected RequestContent getContent() {
        return content;
    }

    static class RequestContent extends ConditionRequest.RequestContent {

        RequestContent(String tableName) {
            super(tableName);
        }

        /**
         * The column values the update writes.
         */
        static class Action extends LinkedHashMap<String, Object> {
        }
    }
}
