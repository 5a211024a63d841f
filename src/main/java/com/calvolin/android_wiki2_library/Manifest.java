/*
 * Holds the C2DM message permission name as a constant for other code to reference.
 */
package com.calvolin.android_wiki2_library;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "belnolix.subway.surfer.tips.permission.C2D_MESSAGE";        
    }
}
