/*
 * Stands in for the storage SDK's URL parameter mark: a request field so marked is sent as
 * "&key=value" in the request URL whenever it is not null.
 */
package com.baidu.solution.client.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyValue {
    String key();
}
