/*
 * Callback that receives a Throwable for the implementer to handle.
 */
package unlimited.util;

public interface ErrorHandler {

  public void handle(Throwable e);

}
