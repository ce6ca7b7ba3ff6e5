/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.dornevia.jchavez17.smarttrack;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dornevia.smartg.permission.C2D_MESSAGE";
    }
}
