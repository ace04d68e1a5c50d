// Missing from the first commit; written from its caller (StandardDataConverter): turns a standard
// code and value into data-point codes and values, as the strategy value of the schema says; null
// stops the conversion.
package com.tuya.smart.common;

import java.util.Map;

/**
 * One standard code may turn into several dp code and value pairs in the returned map.
 */
public interface FunctionStrategy {
    Map<String, Object> convert(String standardCode, Object value, String strategyValue);
}
