// Stand-in for the vendor mesh stack's NodeFeatureCodes (not served by any registry), written from
// TuyaSigMeshLocalGroup: the four-digit feature code in a mesh category code (digits 3 to 6 in the
// stand-in's own layout, see MeshTypeUtils); its second digit is the node's element count.
package com.tuya.smart.common;

public final class NodeFeatureCodes {
    private NodeFeatureCodes() {
    }

    /** Null when the category carries no feature code. */
    public static String getFeatureCode(String category) {
        return category == null || category.length() < 6 ? null : category.substring(2, 6);
    }
}
