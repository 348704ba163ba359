/*
 * Stands in for the storage SDK's request base for the structured data service: the URL names
 * the operation ("method=..."), and the body carries its arguments as JSON in the form field
 * "param".
 */
package com.baidu.solution.pcs.sd.impl;

import com.baidu.solution.client.http.BodyValue;
import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.client.service.ServiceRequest;
import com.baidu.solution.client.service.annotation.KeyValue;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PssRequest extends ServiceRequest {
    @KeyValue(key = "method")
    String method;

    protected PssRequest(ServiceClient client, String extendUrl, HttpMethod httpMethod,
            String method) {
        super(client, extendUrl, httpMethod);
        this.method = method;
    }

    /**
     * Sends the request. Here the answer is its JSON as maps and lists; subclasses return their
     * own type.
     */
    public Object execute() throws IOException {
        return execute(Object.class);
    }

    /**
     * Adds a form field holding content as JSON. The JSON is written when the request is sent,
     * so later changes to content are sent too.
     */
    protected void addJsonContent(String name, final Object content) {
        getContents().put(name, new BodyValue() {
            @Override
            public String getValue() {
                return new Gson().toJson(content);
            }
        });
    }

    /**
     * Adds "param" as a map holding the table name; the caller puts the other arguments in it.
     */
    protected Map<String, Object> addParam(String tableName) {
        Map<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("table", tableName);
        addJsonContent("param", param);
        return param;
    }
}
