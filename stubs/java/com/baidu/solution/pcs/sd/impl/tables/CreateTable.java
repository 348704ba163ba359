package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.ColumnType;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.Table;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the storage SDK's table creation: the table with its declared columns and
 * indexes. The answer describes the created table.
 */
public class CreateTable extends PssRequest {
    private final List<Map<String, Object>> columns = new LinkedList<Map<String, Object>>();
    private final List<Map<String, Object>> indexes = new LinkedList<Map<String, Object>>();

    public CreateTable(ServiceClient client, String tableName) {
        super(client, "table", HttpMethod.POST, "create");
        Map<String, Object> param = addParam(tableName);
        param.put("columns", columns);
        param.put("indexes", indexes);
    }

    public CreateTable addColumn(String name, String description, ColumnType type,
            boolean required) {
        Map<String, Object> column = new LinkedHashMap<String, Object>();
        column.put("name", name);
        column.put("description", description);
        column.put("type", type);
        column.put("required", required);
        columns.add(column);
        return this;
    }

    public CreateTable addIndex(String indexName, String column, Order order) {
        Map<String, Object> index = new LinkedHashMap<String, Object>();
        index.put("name", indexName);
        index.put("column", column);
        index.put("order", order.getSymbol());
        indexes.add(index);
        return this;
    }

    @Override
    public Table execute() throws IOException {
        return execute(Table.class);
    }
}
