package com.baidu.solution.pcs.sd.model.condition;

/**
 * Stands in for the storage SDK's conjunction: {"and": [...]} holds when every condition in it
 * holds. (A CompositeCondition named "or" holds when any does.)
 */
public class AndCondition extends CompositeCondition {

    public AndCondition() {
        super("and");
    }
}
