// Stand-in for the vendor mesh stack's MeshTypeUtils (not served by any registry), written from
// TuyaSigMeshLocalGroup: the kind of product a mesh category code names. The category layout is
// the stand-in's own, not the vendor's: hex text whose first two digits are the kind ("01" light,
// "02" multi-element node), followed by NodeFeatureCodes' four-digit feature code.
package com.tuya.smart.common;

public final class MeshTypeUtils {
    private MeshTypeUtils() {
    }

    /** Null for a category shorter than two digits. */
    public static String getCategoryType(String category) {
        return category == null || category.length() < 2 ? null : category.substring(0, 2);
    }
}
