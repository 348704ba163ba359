/*
 * Builds a named group of conditions, stored as one map entry whose key is the given name and
 * whose value is a list of child conditions. The constructor puts the name with a null value.
 * getConditionList creates and stores the list on first use, and each add method appends to it.
 * The typed add helpers wrap a column, comparison type and value in a SingleCondition and return
 * this, so calls can be chained.
 */
package com.baidu.solution.pcs.sd.model.condition;

import com.baidu.solution.common.check.Precondition;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Composite Condition's expression:
 * {name: [{ ... }, { ... }]}
 */
public class CompositeCondition extends Condition {

    private static final long serialVersionUID = 8137675890153949919L;

    public CompositeCondition(String name) {
        // The null value marks an empty group, so an unused group holds no list until something is
        // added.
        put(name, null);
    }

    @SuppressWarnings("unchecked")
    protected List<Condition> getConditionList() {
        // Reads the first entry the map yields. The constructor stores only the name entry, so
        // this is that entry as long as nothing else is put into the map.
        Map.Entry<String, Object> entry = entrySet().iterator().next();
        List<Condition> value = (List<Condition>) entry.getValue();
        // The list is created once and written back through setValue, so later calls get the same
        // list and see earlier additions.
        if (value == null) {
            value = new LinkedList<Condition>();
            entry.setValue(value);
        }
        return value;
    }

    public void add(Condition cond) {
        getConditionList().add(cond);
    }

    public void addAll(List<Condition> conds) {
        getConditionList().addAll(conds);
    }

    public CompositeCondition addCondition(String column, CondType cond, Object value) {
        // Column and value pass through Precondition.notNull before the child is built, and what
        // those calls return is stored.
        add(new SingleCondition(Precondition.notNull(column), cond, Precondition.notNull(value)));
        return this;
    }

    public CompositeCondition addEqual(String column, Object value) {
        addCondition(column, CondType.EQUAL, value);
        return this;
    }

    public CompositeCondition addLess(String column, Object value) {
        addCondition(column, CondType.LESS, value);
        return this;
    }

    public CompositeCondition addLessEqual(String column, Object value) {
        addCondition(column, CondType.LESS_EQUAL, value);
        return this;
    }

    public CompositeCondition addGreater(String column, Object value) {
        addCondition(column, CondType.GREATER, value);
        return this;
    }

    public CompositeCondition addGreaterEqual(String column, Object value) {
        addCondition(column, CondType.GREATER_EQUAL, value);
        return this;
    }

    public CompositeCondition addContain(String column, String value) {
        addCondition(column, CondType.CONTAIN, value);
        return this;
    }

    /**
     * The whole list becomes the single value of one child condition, not one child per element.
     */
    public CompositeCondition addIn(String column, List<?> value) {
        addCondition(column, CondType.IN, value);
        return this;
    }

    public CompositeCondition addNotIn(String column, List<?> value) {
        addCondition(column, CondType.NOT_IN, value);
        return this;
    }

    public CompositeCondition addLike(String column, String value) {
        addCondition(column, CondType.LIKE, value);
        return this;
    }

    public CompositeCondition addBinaryLike(String column, String value) {
        addCondition(column, CondType.BINARY_LIKE, value);
        return this;
    }
}
