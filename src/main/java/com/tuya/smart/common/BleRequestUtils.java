/*
 * Copies the data arrays of request packages, and Integer lists, into plain Java arrays that keep
 * the list order.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.util.List;

public class BleRequestUtils {

    public static byte[][] extractDataArrays(List<RequestPackage> requestPackages) {
        // Null or empty input gives a zero-length outer array rather than null, so callers can
        // loop over the result directly.
        if (requestPackages == null || requestPackages.size() == 0) {
            return new byte[0][];
        }

        byte[][] dataArrays = new byte[requestPackages.size()][];
        for (int i = 0; i < requestPackages.size(); i++) {
            dataArrays[i] = requestPackages.get(i).getData();
        }
        return dataArrays;
    }

    public static int[] toIntArray(List<Integer> integerList) {
        int[] result = new int[integerList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = integerList.get(i);
        }
        return result;
    }
}
