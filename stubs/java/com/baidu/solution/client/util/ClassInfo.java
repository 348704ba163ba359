/*
 * Stands in for the storage SDK's class reader: the fields marked with KeyValue in a class and its
 * superclasses, superclass fields first, by field name.
 */
package com.baidu.solution.client.util;

import com.baidu.solution.client.service.annotation.KeyValue;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassInfo {
    private final Map<String, FieldInfo> fields = new LinkedHashMap<String, FieldInfo>();

    private ClassInfo(Class<?> clazz) {
        if (clazz.getSuperclass() != null) {
            fields.putAll(of(clazz.getSuperclass()).fields);
        }
        for (Field field : clazz.getDeclaredFields()) {
            KeyValue keyValue = field.getAnnotation(KeyValue.class);
            if (keyValue != null) {
                fields.put(field.getName(), new FieldInfo(field, keyValue.key()));
            }
        }
    }

    public static ClassInfo of(Class<?> clazz) {
        return new ClassInfo(clazz);
    }

    public Iterable<String> getNames() {
        return fields.keySet();
    }

    public FieldInfo getFieldInfo(String name) {
        return fields.get(name);
    }
}
