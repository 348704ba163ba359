/*
 * Stands in for the storage SDK's comparisons of a column with a value. CompositeCondition names
 * them all; the app sends only EQUAL, the one the storage stand-in answers.
 */
package com.baidu.solution.pcs.sd.model.condition;

public enum CondType {
    EQUAL, LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, CONTAIN, IN, NOT_IN, LIKE, BINARY_LIKE
}
