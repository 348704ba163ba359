/*
 * Stands in for the storage SDK's record: one stored record as the service returns it, the
 * fields it was stored with plus its store-given key under KEY.
 */
package com.baidu.solution.pcs.sd.model;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

public class Record extends LinkedHashMap<String, Object> {
    public static final String KEY = "_key";
    private static final Gson GSON = new Gson();

    /**
     * The record's fields as an object of clazz; fields clazz lacks are left out.
     */
    public <T> T toType(Class<T> clazz) {
        return GSON.fromJson(GSON.toJsonTree(this), clazz);
    }
}
