/*
 * Writes timestamped log lines from named categories into one UTF-8 file, which is chosen once at
 * construction. The constructor may add a timestamp to the requested name. generateLogFile then
 * creates the file through makeFile, falling back to numbered names when creation fails, and the
 * header is written first. getLogger hands out one cached FileLogger per category. writeIntoFile
 * holds this object's lock, runs the listeners' beforeWrite hooks, then appends date, a short
 * per-thread number, category and text, and flushes after each line. When no file could be made,
 * isEnabled is false and both write methods do nothing.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLoggerFactory extends LoggerFactory implements Closeable {
  /**
   * Range of suffix numbers tried by generateLogFile; the upper bound is exclusive, so at most
   * 99999 numbered names are tried.
   */
  private static final int MIN_FILE_INDEX = 1;
  private static final int MAX_FILE_INDEX = 100000;
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.ENGLISH);

  private final File logFile;
  private final PrintWriter fileWriter;
  private final Map<String, FileLogger> categoryMap = new HashMap<>();
  private final String logHeader;
  private final boolean doNotOverride;
  private final List<LoggerFactoryListener> loggerFactoryListeners =
    Collections.synchronizedList(new ArrayList<LoggerFactoryListener>());
  /**
   * Set while listeners run. A listener that logs back into this factory on the same thread gets
   * its line written without the listeners being triggered again, because the monitor is
   * reentrant.
   */
  private volatile boolean callingListeners;

  /**
   * Gives each thread a short decimal number, assigned in first-use order from 0, which is printed
   * instead of the full thread name.
   */
  private final ThreadLocal<String> shortThreadName = new ThreadLocal<String>() {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    protected String initialValue() {
      String name = String.valueOf(count.getAndIncrement());
      set(name);
      Thread t = Thread.currentThread();
      getLogger("Logger").log("Started logging in thread: " + t.getName() + " daemon=" + t.isDaemon());
      return name;
    }
  };

  public FileLoggerFactory(File logFile) {
    this(logFile, false, "Log file " + DATE_FORMAT.format(new Date()));
  }

  public FileLoggerFactory(File logFile, boolean doNotOverride, String logHeader) {
    this.logHeader = (logHeader == null ? "" : logHeader);
    this.doNotOverride = doNotOverride;
    if (logFile == null) {
      this.logFile = null;
      this.fileWriter = null;
    }
    else {
      File theFile = null;
      PrintWriter theFileWriter = null;
      try {
        // The timestamp is applied before the uniqueness checks, so numbered fallbacks are built
        // from the timestamped name.
        theFile = generateLogFile(addTimestampToName(logFile), doNotOverride);
        if (theFile != null) {
          theFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(theFile), "UTF8")));
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
        theFile = null;
        theFileWriter = null;
      }
      finally {
        this.fileWriter = theFileWriter;
        this.logFile = theFile;
      }
    }
    // Also runs for a null or failed file, where writeIntoFileWithoutFormatting finds no writer
    // and does nothing.
    writeIntoFileWithoutFormatting(this.logHeader + "\n\n");
  }

  public static File[] findLogFilesForBase(File rootFolder, String logFileBaseName){
    try {
      final String name = getFileNameWithoutExtension(logFileBaseName);
      final String extension = getFileExtension(logFileBaseName);
      File[] files = rootFolder.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          if (pathname.isDirectory()){
            return false;
          }

          String fileName = pathname.getName();
          String thatname = getFileNameWithoutExtension(fileName);
          String thatextension = getFileExtension(fileName);

          // A file matches when the part before its first dot and the part after its last dot
          // equal those of the base name. For base jrebel-debugger-proxy.log, the numbered file
          // jrebel-debugger-proxy.3.log also matches.
          return name.equals(thatname) && extension.equals(thatextension);
        }
      });
      // listFiles returns null when the folder is not a readable directory; callers get an empty
      // array instead.
      return files == null ? new File[0] : files;
    }
    catch (Exception ex){
      ex.printStackTrace();
      return new File[0];
    }
  }

  public boolean isEnabled() {
    return logFile != null;
  }

  static String getLogFileNameForIndex(String baseFileName, int index) {
    String name = getFileNameWithoutExtension(baseFileName);
    String extension = getFileExtension(baseFileName);

    // Example: base app.log with index 3 gives app.3.log, and base app with no dot gives app.3.
    return name + "." + index + (extension.length() == 0 ? "" : ("." + extension));
  }

  /**
   * Static synchronization serializes file creation across all instances. Returns the requested
   * file when makeFile succeeds, otherwise the first numbered sibling that succeeds, otherwise
   * null.
   */
  synchronized static File generateLogFile(File file, boolean doNotOverride) {
    if (file == null) {
      return null;
    }

    File result = null;
    try {
      makeFile(file, doNotOverride);
      result = file;
    }
    catch (IOException ex) {
      String baseFileName = file.getName();
      int i = MIN_FILE_INDEX;
      // With doNotOverride set, an existing app.log raises IOException, and the loop tries
      // app.1.log, app.2.log and so on until a new file can be made.
      while (i < MAX_FILE_INDEX) {
        File newFile = new File(file.getParent(), getLogFileNameForIndex(baseFileName, i));
        try {
          makeFile(newFile, doNotOverride);
          result = newFile;
          break;
        }
        catch (IOException e) {
          i++;
        }
      }
    }
    return result;
  }

  static File addTimestampToName(File in) {
    // When enabled, the whole extension is replaced: app.txt becomes app-yyyyMMdd-HHmmss.log in
    // the same folder.
    if(RebelConf.getBooleanOrDefault("rebel.di.log.timestamped", false)) {
      String filenameWithTimestamp = getFileNameWithoutExtension(in.getName()) + (new SimpleDateFormat("-yyyyMMdd-HHmmss", Locale.ENGLISH)).format(new Date()) + ".log";
      return new File(in.getParentFile(), filenameWithTimestamp);
    }
    return in;
  }

  static String getFileNameWithoutExtension(String name) {
    // Cuts at the first dot while getFileExtension cuts at the last, so a.b.log yields name a and
    // extension log, and the middle part belongs to neither.
    int dotIndex = name.indexOf('.');
    if (dotIndex >= 0) {
      return name.substring(0, dotIndex);
    }

    return name;
  }

  static String getFileExtension(String name) {
    int dotIndex = name.lastIndexOf('.');
    if (dotIndex >= 0) {
      return name.substring(dotIndex + 1);
    }

    return "";
  }

  /**
   * Deletes an existing file unless doNotOverride is set, then creates an empty one. Each failure
   * is reported as IOException so that generateLogFile can try the next name.
   */
  static void makeFile(File file, boolean doNotOverride) throws IOException {
    if (file.exists() == true) {
      if (doNotOverride) {
        throw new IOException("Can't override the file");
      }
      if (file.delete() == false) {
        throw new IOException("Can't delete file");
      }
    }
    if (file.createNewFile() == false) {
      throw new IOException("Can't create file");
    }
  }

  synchronized void writeIntoFileWithoutFormatting(String text) {
    if (fileWriter != null) {
      try {
        fileWriter.print(text == null ? "" : text);
        fileWriter.flush();
      }
      catch (Throwable thr) {
        thr.printStackTrace();
      }
    }
  }

  synchronized void writeIntoFile(FileLogger logger, String text) {
    if (fileWriter != null) {
      try {
        if (!callingListeners) {
          try {
            callingListeners = true;
            synchronized (loggerFactoryListeners) {
              for (LoggerFactoryListener listener : loggerFactoryListeners) {
                listener.beforeWrite();
              }
            }
          }
          finally {
            callingListeners = false;
          }
        }
        // The first call on a thread assigns its number and also logs a start line through
        // getLogger, which re-enters this method on the same thread.
        String thread = shortThreadName.get();
        String dateTime = DATE_FORMAT.format(new Date());
        String category = logger.getCategory();
        fileWriter.append(dateTime).append(" [").append(thread).append("] [").append(category).append("] ").append(text).println();
        fileWriter.flush();
      }
      catch (Throwable thr) {
        thr.printStackTrace();
      }
    }
  }

  public Logger getLogger(String category) {
    // A null category shares the default logger. The map lock makes lookup and insert atomic, so
    // each category maps to exactly one FileLogger.
    category = (category == null ? "default" : category);
    FileLogger logger;
    synchronized (categoryMap) {
      logger = categoryMap.get(category);
      if (logger == null) {
        logger = new FileLogger(this, category);
        categoryMap.put(category, logger);
      }
    }
    return logger;
  }

  public void addLoggerFactoryListener(LoggerFactoryListener listener) {
    loggerFactoryListeners.add(listener);
  }

  @Override
  public synchronized void close() throws IOException {
    if (fileWriter != null) {
      fileWriter.close();
    }
  }

  @Override
  public String toString() {
    return "File =" + logFile + ", doNotOverride=" + doNotOverride + ", logHeader=" + logHeader;
  }
}
