/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant for the package.
 */
package com.prilevik.game.fantasyworld;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prilevik.game.fantasyworld.permission.C2D_MESSAGE";
    }
}
