/*
 * Stands in for the storage SDK's field reader: one KeyValue field and its URL parameter name.
 */
package com.baidu.solution.client.util;

import java.lang.reflect.Field;

public class FieldInfo {
    private final Field field;
    private final String key;

    FieldInfo(Field field, String key) {
        this.field = field;
        this.key = key;
        field.setAccessible(true);
    }

    public Object getValue(Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getKey() {
        return key;
    }
}
