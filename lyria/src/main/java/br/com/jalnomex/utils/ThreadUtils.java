/*
 * Sleeps the current thread and swallows any exception, so callers never handle
 * InterruptedException.
 */
package br.com.jalnomex.utils;

public class ThreadUtils {

  public static void sleep(int milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (Exception e) {
    }
  }
  
}
