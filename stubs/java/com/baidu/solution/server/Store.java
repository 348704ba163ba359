package com.baidu.solution.server;

import com.baidu.solution.pcs.sd.model.Record;
import com.baidu.solution.pcs.sd.model.condition.CondType;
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
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stands in for the structured data service's storage: for each account, tables of JSON records
 * kept as they were sent (no schema is enforced) plus a store-given key, one file per table,
 * dir/<account>/<table>.json. A table comes into being on first use; create declares one with its
 * columns and indexes.
 */
class Store {
    static final long INVALID_PARAMETER = 100;
    static final long RECORD_NOT_EXIST = 31431;
    private static final long DEFAULT_LIMIT = 100;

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
     * Records matching "condition", sorted by "order_by", from "start" up to "limit" of them, each
     * cut to "projection"; the count is of all that match.
     */
    synchronized JsonObject select(String account, JsonObject param) throws IOException, Failure {
        List<JsonObject> matched = new ArrayList<JsonObject>();
        for (JsonElement record : load(file(account, param)).getAsJsonArray("records")) {
            if (!param.has("condition") || matches(record.getAsJsonObject(),
                    param.getAsJsonObject("condition"))) {
                matched.add(record.getAsJsonObject());
            }
        }
        if (param.has("order_by")) {
            matched.sort(order(param.getAsJsonArray("order_by")));
        }
        long start = param.has("start") ? param.get("start").getAsLong() : 0;
        long limit = param.has("limit") ? param.get("limit").getAsLong() : DEFAULT_LIMIT;
        JsonArray page = new JsonArray();
        for (long i = Math.max(start, 0); i < matched.size() && page.size() < limit; i++) {
            page.add(project(matched.get((int) i), param.getAsJsonArray("projection")));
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

    synchronized JsonObject create(String account, JsonObject param) throws IOException, Failure {
        File file = file(account, param);
        if (file.exists()) {
            throw new Failure(400, INVALID_PARAMETER, "table already exists");
        }
        JsonObject table = load(file);
        table.add("columns", param.getAsJsonArray("columns"));
        table.add("indexes", param.getAsJsonArray("indexes"));
        save(file, table);
        JsonObject answer = table.deepCopy();
        answer.remove("records");
        answer.add("table", param.get("table"));
        return answer;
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
            table.add("columns", new JsonArray());
            table.add("indexes", new JsonArray());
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
     * A single condition {"column", "type", "value"}, or {"and"|"or": [conditions]}.
     */
    private static boolean matches(JsonObject record, JsonObject condition) throws Failure {
        if (condition.has("column")) {
            return test(record.get(condition.get("column").getAsString()),
                    CondType.valueOf(condition.get("type").getAsString()), condition.get("value"));
        }
        for (Map.Entry<String, JsonElement> composite : condition.entrySet()) {
            boolean and = composite.getKey().equals("and");
            if (!and && !composite.getKey().equals("or")) {
                throw new Failure(400, INVALID_PARAMETER, "bad condition " + composite.getKey());
            }
            for (JsonElement part : composite.getValue().getAsJsonArray()) {
                if (matches(record, part.getAsJsonObject()) != and) {
                    return !and;
                }
            }
            return and;
        }
        return true;
    }

    private static boolean test(JsonElement field, CondType type, JsonElement value) {
        if (field == null || field.isJsonNull()) {
            return type == CondType.NOT_IN;
        }
        switch (type) {
        case EQUAL:
            return compare(field, value) == 0;
        case LESS:
            return compare(field, value) < 0;
        case LESS_EQUAL:
            return compare(field, value) <= 0;
        case GREATER:
            return compare(field, value) > 0;
        case GREATER_EQUAL:
            return compare(field, value) >= 0;
        case CONTAIN:
            return text(field).contains(value.getAsString());
        case IN:
        case NOT_IN:
            boolean found = false;
            for (JsonElement element : value.getAsJsonArray()) {
                found |= compare(field, element) == 0;
            }
            return found == (type == CondType.IN);
        case LIKE:
            return like(text(field), value.getAsString(), Pattern.CASE_INSENSITIVE);
        default:
            return like(text(field), value.getAsString(), 0);
        }
    }

    /**
     * Numbers by value, anything else by its text.
     */
    private static int compare(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()
                && b.isJsonPrimitive() && b.getAsJsonPrimitive().isNumber()) {
            return new BigDecimal(a.getAsString()).compareTo(new BigDecimal(b.getAsString()));
        }
        return text(a).compareTo(text(b));
    }

    private static String text(JsonElement element) {
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static boolean like(String text, String pattern, int flags) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), flags | Pattern.DOTALL).matcher(text).matches();
    }

    /**
     * [{column: "asc"|"desc"}, ...]; records without the column come first when ascending.
     */
    private static Comparator<JsonObject> order(JsonArray orderBy) {
        Comparator<JsonObject> comparator = (a, b) -> 0;
        for (JsonElement element : orderBy) {
            for (Map.Entry<String, JsonElement> column : element.getAsJsonObject().entrySet()) {
                String name = column.getKey();
                Comparator<JsonObject> by = (a, b) -> a.has(name) && b.has(name)
                        ? compare(a.get(name), b.get(name)) : Boolean.compare(a.has(name), b.has(name));
                comparator = comparator.thenComparing(
                        column.getValue().getAsString().equals("desc") ? by.reversed() : by);
            }
        }
        return comparator;
    }

    private static JsonObject project(JsonObject record, JsonArray projection) {
        if (projection == null) {
            return record;
        }
        JsonObject projected = new JsonObject();
        for (JsonElement column : projection) {
            if (record.has(column.getAsString())) {
                projected.add(column.getAsString(), record.get(column.getAsString()));
            }
        }
        projected.add(Record.KEY, record.get(Record.KEY));
        return projected;
    }
}
