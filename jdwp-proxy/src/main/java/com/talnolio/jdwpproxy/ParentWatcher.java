package com.talnolio.jdwpproxy;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.linux.ErrNo;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.talnolio.jdi.util.log.Logger;

/**
 * Tries to detect when its parent process terminates.
 */
public final class ParentWatcher {
  private static final Logger log = Logger.getLogger("parentwatcher");
  private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
  /**
   * libc is loaded only off Windows, so UNIX_LIBC is null there and isUnixAlive must not run.
   */
  private static final UnixLibC UNIX_LIBC = IS_WINDOWS ? null : Native.load("c", UnixLibC.class);

  private ParentWatcher() {}

  public static boolean isProcessAlive(int pid) {
    return IS_WINDOWS ? isWindowsAlive(pid) : isUnixAlive(pid);
  }

  private static boolean isUnixAlive(int pid) {
    int result = UNIX_LIBC.kill(pid, 0);
    if (result == 0) return true;

    int errno = Native.getLastError();
    // Any other errno counts as alive, for example EPERM for a process that exists but belongs to
    // another user.
    return errno != ErrNo.ESRCH;
  }

  private static boolean isWindowsAlive(int pid) {
    WinNT.HANDLE handle = Kernel32.INSTANCE.OpenProcess(WinNT.SYNCHRONIZE, false, pid);
    // A null handle counts as dead, whether the process is gone or access was refused.
    if (handle == null) return false;

    try {
      // A zero timeout polls without waiting. A signaled or failed wait counts as dead.
      int status = Kernel32.INSTANCE.WaitForSingleObject(handle, 0);
      return status == WinError.WAIT_TIMEOUT;
    } finally {
      Kernel32.INSTANCE.CloseHandle(handle);
    }
  }

  /**
   * Exits the JVM with status 1 when the parent is gone or the watcher is interrupted.
   */
  public static void startMonitorThread(int parentPid, int intervalMs) {
    Thread t = JdwpProxyThreadFactory.newThread(() -> {
      log.log("Starting to watch parent PID=" + parentPid);
      while (isProcessAlive(parentPid)) {
        try {
          Thread.sleep(intervalMs);
        } catch (InterruptedException ignored) {
          log.log("ParentWatcher interrupted, exiting");
          System.exit(1);
        }
      }
      log.log("Parent process (PID=" + parentPid + ") exited \u2014 shutting down.");
      System.exit(1);
    }, "parent-monitor");
    t.start();
  }

  /**
   * JNA-based interface to access the POSIX kill() system call.
   *
   * <p>This interface allows the ParentWatcher to check whether a process with a given PID
   * is still alive on Unix-like systems.</p>
   */
  public interface UnixLibC extends Library {
    /**
     * Sends a signal to a process or group of processes.
     *
     * <p>Note: If {@code signal} is {@code 0}, no actual signal is sent. This is
     * commonly used to test whether a process exists and is reachable.</p>
     *
     * @param pid the process ID to test
     * @param signal the signal to send (use {@code 0} for aliveness check)
     * @return {@code 0} if the process exists, {@code -1} on error
     *         (e.g. {@code ESRCH} for no such process)
     */
    int kill(int pid, int signal);
  }
}
