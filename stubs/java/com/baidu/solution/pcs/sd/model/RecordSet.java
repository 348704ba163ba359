/*
 * Stands in for the storage SDK's record set: the records an operation returned, and the count of
 * records it matched (for a select, before start and limit are applied).
 */
package com.baidu.solution.pcs.sd.model;

import java.util.ArrayList;
import java.util.List;

public class RecordSet {
    List<Record> records;
    long count;

    public List<Record> getRecords() {
        return records;
    }

    public long getCount() {
        return count;
    }

    public int size() {
        return records.size();
    }

    public List<String> getRecordKeys() {
        List<String> keys = new ArrayList<String>();
        for (Record record : records) {
            keys.add((String) record.get(Record.KEY));
        }
        return keys;
    }
}
