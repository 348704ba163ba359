/*
 * Stands in for the storage SDK's delete: removes the records with the given keys. The answer
 * holds the removed records; none found is the error "record not exist".
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordSet;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DeleteRecord extends PssRequest {

    public DeleteRecord(ServiceClient client, String tableName) {
        this(client, tableName, new LinkedList<String>());
    }

    public DeleteRecord(ServiceClient client, String tableName, List<String> keys) {
        super(client, "data", HttpMethod.POST, "delete");
        addParam(tableName).put("keys", keys);
    }

    @Override
    public RecordSet execute() throws IOException {
        return execute(RecordSet.class);
    }
}
