// Missing from the first commit; written from its caller (StandardDataConverter): turns a data
// point's value into standard codes and values, as the strategy value of the schema says.
package com.tuya.smart.common;

import java.util.Map;

public interface IStatusStrategy {
    /**
     * Takes one data point's code and value plus the strategy string from the schema. Returns the
     * resulting code-to-value pairs as a map.
     */
    Map<String, Object> convert(String dpCode, Object dpValue, String strategyValue);
}
