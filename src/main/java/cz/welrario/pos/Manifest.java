/*
 * Exposes one permission name as a string constant, nested under the permission class.
 */
package cz.welrario.pos;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "cz.welrario.pos.permission.C2D_MESSAGE";
  }
}
