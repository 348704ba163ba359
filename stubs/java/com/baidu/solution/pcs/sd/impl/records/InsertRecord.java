/*
 * Stands in for the storage SDK's insert: stores records as they are given. The answer holds the
 * stored records with the keys the store gave them.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordSet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class InsertRecord extends PssRequest {

    public InsertRecord(ServiceClient client, String tableName, Object record) {
        this(client, tableName, Collections.singletonList(record));
    }

    public InsertRecord(ServiceClient client, String tableName, List<?> records) {
        super(client, "data", HttpMethod.POST, "insert");
        addParam(tableName).put("records", records);
    }

    @Override
    public RecordSet execute() throws IOException {
        return execute(RecordSet.class);
    }
}
