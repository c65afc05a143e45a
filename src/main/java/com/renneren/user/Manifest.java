/*
 * Holds the package-specific C2D_MESSAGE permission name as a compile-time constant.
 */
package com.renneren.user;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renneren.megataxivip.user.permission.C2D_MESSAGE";
    }
}
