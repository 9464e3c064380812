package oracle.aurora.vm;

public class CurrentJDK {
  private static final String ver = "1.6.0_171";

  /**
   * Returns the same fixed string on every call, since the field is final.
   */
  public static String version() {
        return ver;
  }
}
