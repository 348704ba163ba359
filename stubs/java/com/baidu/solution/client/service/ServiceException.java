/*
 * Stands in for the storage SDK's service error: the service answered with a status that is not a
 * success, and the message is the answer's body, a JSON error object.
 */
package com.baidu.solution.client.service;

import com.google.gson.Gson;

import java.io.IOException;

public class ServiceException extends IOException {

    public ServiceException(String body) {
        super(body);
    }

    /**
     * Parses the JSON error body into clazz, e.g. ErrorInfo.
     */
    public <T> T toErrorInformation(Class<T> clazz) {
        return new Gson().fromJson(getMessage(), clazz);
    }
}
