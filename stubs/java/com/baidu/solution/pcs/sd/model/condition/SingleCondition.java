/*
 * Stands in for the storage SDK's single condition, {"column": c, "type": t, "value": v}.
 */
package com.baidu.solution.pcs.sd.model.condition;

public class SingleCondition extends Condition {

    public SingleCondition(String column, CondType type, Object value) {
        put("column", column);
        put("type", type);
        put("value", value);
    }
}
