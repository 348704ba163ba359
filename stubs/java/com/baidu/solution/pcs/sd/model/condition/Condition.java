/*
 * Stands in for the storage SDK's condition: a JSON object, sent as it is in a request.
 */
package com.baidu.solution.pcs.sd.model.condition;

import java.util.LinkedHashMap;

public class Condition extends LinkedHashMap<String, Object> {
}
