/*
 * Stands in for the storage SDK's update of every record matching a condition (the app never
 * sends it, so it builds nothing). ConditionRequest names the type of its values, Action.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

public class UpdateRecordByCondition {

    public UpdateRecordByCondition(ServiceClient client, String tableName) {
    }

    static class RequestContent {

        /**
         * The column values the update writes.
         */
        static class Action {
        }
    }
}
