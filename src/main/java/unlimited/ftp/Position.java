package unlimited.ftp;

/**
 * Type-safe "enum" with two values.
 */

public class Position {
  public static final Position FIRST = new Position();
  public static final Position SECOND = new Position();

  private Position() {}
}
