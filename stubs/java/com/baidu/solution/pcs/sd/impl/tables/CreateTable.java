/*
 * Stands in for the storage SDK's table creation (the app never sends it: nothing calls
 * MusicPcsHellper.createFavoriteDb, so it builds nothing and execute answers no table).
 */
package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.model.ColumnType;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.Table;

public class CreateTable {

    public CreateTable(ServiceClient client, String tableName) {
    }

    public void addColumn(String name, String description, ColumnType type, boolean required) {
    }

    public void addIndex(String indexName, String column, Order order) {
    }

    public Table execute() {
        return null;
    }
}
