/*
 * Stands in for the storage SDK's conjunction: {"and": [...]} holds when every condition in it
 * holds.
 */
package com.baidu.solution.pcs.sd.model.condition;

public class AndCondition extends CompositeCondition {

    public AndCondition() {
        super("and");
    }
}
