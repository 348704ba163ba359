/*
 * Stands in for the storage SDK's form field value: the text sent for one field, read when the
 * request is sent.
 */
package com.baidu.solution.client.http;

public interface BodyValue {
    String getValue();
}
