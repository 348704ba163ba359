package com.baidu.solution.pcs.sd.model.condition;

/**
 * Stands in for the storage SDK's comparisons of a column with a value. CONTAIN, LIKE and
 * BINARY_LIKE take text (LIKE ignores case; '%' matches any run, '_' any one character), IN and
 * NOT_IN a list.
 */
public enum CondType {
    EQUAL, LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, CONTAIN, IN, NOT_IN, LIKE, BINARY_LIKE
}
