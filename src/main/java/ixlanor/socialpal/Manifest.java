/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ixlanor.socialpal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ixlanor.socialpal.permission.C2D_MESSAGE";
    }
}
