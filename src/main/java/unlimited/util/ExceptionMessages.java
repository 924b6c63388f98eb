package unlimited.util;

public abstract class ExceptionMessages {

  /**
   * Returns the exception message, or if null the class name. This method is useful for
   * exceptions that do not specify a message.
   */
  public static String messageOrClassName(Throwable e) {
    // getClass().toString() includes the "class " prefix, e.g. "class java.io.IOException".
    return (e.getMessage() == null) ? e.getClass().toString() :
      e.getMessage();
  }

  /**
   * Returns the text "null", never a null reference.
   */
  public static String messageOrNull(Throwable e) {
    return (e.getMessage() == null) ? "null" : e.getMessage();
  }
}
