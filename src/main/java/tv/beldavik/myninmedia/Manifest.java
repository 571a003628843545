/*
 * Exposes the app's C2D_MESSAGE permission name as a constant string.
 */
package tv.beldavik.myninmedia;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="tv.beldavik.myninmedia.permission.C2D_MESSAGE";
  }
}
