/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code that needs it.
 */
package com.veltetec.mel;

public final class Manifest {
    public static final class permission {
                public static final String C2D_MESSAGE= "com.veltetec.mel.permission.C2D_MESSAGE";
            }
}
