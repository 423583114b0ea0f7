/*
 * Holds the package's cloud-to-device message permission name as a constant.
 */
package com.norletor.threeaces;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norletor.threeaces.permission.C2D_MESSAGE";
    }
}
