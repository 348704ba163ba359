/*
 * Stands in for the storage SDK's table restore request (the app never sends it, so it builds
 * nothing).
 */
package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.service.ServiceClient;

public class RestoreTable {

    public RestoreTable(ServiceClient client, String tableName) {
    }
}
