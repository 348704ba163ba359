/*
 * Stands in for the storage SDK's table list request (the app never sends it, so it builds
 * nothing).
 */
package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.service.ServiceClient;

public class ListTable {

    public ListTable(ServiceClient client) {
    }
}
