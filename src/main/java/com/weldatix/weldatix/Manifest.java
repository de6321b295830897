/*
 * Exposes the app's declared permission name as a constant string for use in code.
 */
package com.weldatix.weldatix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.weldatix.weldatix.permission.C2D_MESSAGE";
  }
}
