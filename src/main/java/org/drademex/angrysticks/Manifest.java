/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package org.drademex.angrysticks;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.drademex.angrysticks.permission.C2D_MESSAGE";
    }
}
