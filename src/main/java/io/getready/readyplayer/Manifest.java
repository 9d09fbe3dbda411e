/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package io.getready.readyplayer;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="io.getready.readyplayer.permission.C2D_MESSAGE";
  }
}
