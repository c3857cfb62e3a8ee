package com.talnolio.jdi.exceptionfilter;

public class ExceptionFilter {

  /**
   * Hook for warnings raised while processing the source request; does nothing by default.
   * 
   * @param source  - source request that has caused the warning
   * @param warning - the warning text
   */
  public static void warning(Object source, String warning) {
  }
  
  // Does nothing by default.
  public static void logException(Object source, Throwable ex) {
  }
  
  /**
   * Process internal exception occurred while processing the source request 
   * 
   * @param source - source request that has caused the exception
   * @param ex     - the exception
   */
  public static <T> T processException(Object source, Throwable ex) {
    // perform error handling here
    rethrow(ex);
    // Never reached, because rethrow always throws; the compiler still requires a return.
    return null;
  }

  public static <T> T processException(Object source, Throwable ex, Object arg1) {
    // perform error handling here
    rethrow(ex);
    return null;
  }

  public static <T> T processException(Object source, Throwable ex, Object arg1, Object arg2) {
    // perform error handling here
    rethrow(ex);
    return null;
  }

  public static <T> T processException(Object source, Throwable ex, Object arg1, Object arg2, Object arg3) {
    // perform error handling here
    rethrow(ex);
    return null;
  }

  public static <T> T processException(Object source, Throwable ex, Object arg1, Object[] args) {
    // perform error handling here
    rethrow(ex);
    return null;
  }

  private static void rethrow(Throwable ex) {
    // T is inferred as RuntimeException here, so no throws clause is needed.
    rethrowInternal(ex);
  }
  
  // Throws any Throwable without the compiler requiring it to be declared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T rethrowInternal(Throwable ex) throws T {
    // The cast is erased, so it never fails and ex is thrown with its own type, checked or not. A
    // null ex makes the throw raise NullPointerException.
    throw (T)ex;
  }
}
