package com.baidu.solution.client.http;

/**
 * Stands in for the storage SDK's HTTP methods.
 */
public enum HttpMethod {
    GET, POST
}
