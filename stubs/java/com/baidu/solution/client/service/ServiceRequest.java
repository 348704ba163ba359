/*
 * Stands in for the storage SDK's request base. A request is bound to its client, whose own code
 * builds the URL, sends the request and parses the answer; the request gives its path, HTTP method
 * and form fields, and takes retries, timeouts and success codes from the client.
 */
package com.baidu.solution.client.service;

import com.baidu.solution.client.http.BodyValue;
import com.baidu.solution.client.http.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceRequest {
    private final ServiceClient client;
    private final String extendUrl;
    private final HttpMethod httpMethod;
    private final Map<String, BodyValue> contents = new LinkedHashMap<String, BodyValue>();

    protected ServiceRequest(ServiceClient client, String extendUrl, HttpMethod httpMethod) {
        this.client = client;
        this.extendUrl = extendUrl;
        this.httpMethod = httpMethod;
    }

    protected <T> T execute(Class<T> clazz) throws IOException {
        return client.execute(this, clazz);
    }

    String buildRequestUrl() {
        return client.buildRequestUrl(this);
    }

    InputStream executeUnparsed(String url) throws IOException {
        return client.executeUnparsed(this, url);
    }

    <T> T parseResponse(InputStream response, Class<T> clazz) throws IOException {
        return client.parseResponse(response, clazz);
    }

    String getExtendUrl() {
        return extendUrl;
    }

    HttpMethod getHttpMethod() {
        return httpMethod;
    }

    boolean hasContent() {
        return !contents.isEmpty();
    }

    /**
     * The form fields, sent in insertion order.
     */
    protected Map<String, BodyValue> getContents() {
        return contents;
    }

    String getContentEncoding() {
        return "UTF-8";
    }

    int getRetryTimes() {
        return client.getRetryTimes();
    }

    int getConnectTimeout() {
        return client.getConnectTimeout();
    }

    int getReadTimeout() {
        return client.getReadTimeout();
    }

    Collection<Integer> getSuccessStatusCodes() {
        return client.getSuccessStatusCodes();
    }
}
