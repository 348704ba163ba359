/*
 * Stands in for the structured data service's storage: for each account, tables of JSON records
 * kept as they were sent (no schema is enforced) plus a store-given key, one file per table,
 * dir/<account>/<table>.json. A table comes into being on first use.
 */
package com.baidu.solution.server;

import com.baidu.solution.pcs.sd.model.Record;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Each table is a local JSON file that every call reads whole; insert and delete then write it
 * whole again through a temporary file and a rename. One lock per Store covers all three
 * operations. A condition is understood only as an "and" list of EQUAL tests: any other comparison
 * type is refused with INVALID_PARAMETER, though CondType names more.
 */
class Store {
    static final long INVALID_PARAMETER = 100;
    static final long RECORD_NOT_EXIST = 31431;

    /**
     * A refused request: the HTTP status and the service's error code.
     */
    static class Failure extends Exception {
        final int status;
        final long code;

        Failure(int status, long code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final File dir;

    Store(File dir) {
        this.dir = dir;
    }

    synchronized JsonObject insert(String account, JsonObject param) throws IOException, Failure {
        File file = file(account, param);
        JsonObject table = load(file);
        JsonArray inserted = new JsonArray();
        for (JsonElement element : param.getAsJsonArray("records")) {
            JsonObject record = element.getAsJsonObject().deepCopy();
            record.addProperty(Record.KEY, UUID.randomUUID().toString().replace("-", ""));
            table.getAsJsonArray("records").add(record);
            inserted.add(record);
        }
        save(file, table);
        return recordSet(inserted, inserted.size());
    }

    /**
     * Records matching "condition", from "start" up to "limit" of them; the count is of all that
     * match.
     */
    synchronized JsonObject select(String account, JsonObject param) throws IOException, Failure {
        List<JsonObject> matched = new ArrayList<JsonObject>();
        for (JsonElement record : load(file(account, param)).getAsJsonArray("records")) {
            if (!param.has("condition") || matches(record.getAsJsonObject(),
                    param.getAsJsonObject("condition"))) {
                matched.add(record.getAsJsonObject());
            }
        }
        long start = param.get("start").getAsLong();
        long limit = param.get("limit").getAsLong();
        JsonArray page = new JsonArray();
        for (long i = Math.max(start, 0); i < matched.size() && page.size() < limit; i++) {
            page.add(matched.get((int) i));
        }
        return recordSet(page, matched.size());
    }

    synchronized JsonObject delete(String account, JsonObject param) throws IOException, Failure {
        File file = file(account, param);
        JsonObject table = load(file);
        Set<String> keys = new HashSet<String>();
        for (JsonElement key : param.getAsJsonArray("keys")) {
            keys.add(key.getAsString());
        }
        JsonArray kept = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (JsonElement record : table.getAsJsonArray("records")) {
            JsonElement key = record.getAsJsonObject().get(Record.KEY);
            (keys.contains(key.getAsString()) ? deleted : kept).add(record);
        }
        if (deleted.size() == 0) {
            throw new Failure(404, RECORD_NOT_EXIST, "record not exist");
        }
        table.add("records", kept);
        save(file, table);
        return recordSet(deleted, deleted.size());
    }

    private File file(String account, JsonObject param) throws IOException, Failure {
        String name = param.get("table").getAsString();
        if (!name.matches("\\w+")) {
            throw new Failure(400, INVALID_PARAMETER, "bad table name " + name);
        }
        return new File(new File(dir, URLEncoder.encode(account, "UTF-8")), name + ".json");
    }

    private static JsonObject load(File file) throws IOException {
        if (!file.exists()) {
            JsonObject table = new JsonObject();
            table.add("records", new JsonArray());
            return table;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static void save(File file, JsonObject table) throws IOException {
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            out.write(table.toString());
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    private static JsonObject recordSet(JsonArray records, long count) {
        JsonObject set = new JsonObject();
        set.add("records", records);
        set.addProperty("count", count);
        return set;
    }

    /**
     * {"and": [{"column", "type": "EQUAL", "value"}, ...]}: every column equals its value.
     */
    private static boolean matches(JsonObject record, JsonObject condition) throws Failure {
        for (JsonElement part : condition.getAsJsonArray("and")) {
            JsonObject equal = part.getAsJsonObject();
            if (!equal.get("type").getAsString().equals("EQUAL")) {
                throw new Failure(400, INVALID_PARAMETER, "bad condition " + equal.get("type"));
            }
            if (!equal.get("value").equals(record.get(equal.get("column").getAsString()))) {
                return false;
            }
        }
        return true;
    }
}
