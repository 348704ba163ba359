/*
 * Stands in for the storage SDK's HTTP methods.
 */
package com.baidu.solution.client.http;

public enum HttpMethod {
    GET, POST
}
