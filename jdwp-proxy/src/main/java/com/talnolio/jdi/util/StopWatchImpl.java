/*
 * Times nested sections of code per thread and adds the results into one tree of Info nodes shared
 * by all threads, keyed by category under a static root. create looks up or adds the child of the
 * innermost open watch on the calling thread's stack, then pushes it. stop adds one call and the
 * elapsed nanoseconds to that node and pops the stack. A daemon task can log the tree every few
 * seconds, both as a hierarchy and as a flat list. When timing is off, create hands out a shared
 * watch that does nothing.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provide accurate and hierarchical timing of methods and statements
 */
public class StopWatchImpl implements StopWatch {

  private static final Logger log = Logger.getLogger("Perf");
  /**
   * Returned whenever timing is off or building a real watch fails, so callers can always call
   * stop without checking.
   */
  private static final StopWatch dummy = new StopWatch() {
    @Override
    public void stop() {
      // noop;
    }

    @Override
    public String toString() {
      return "no-op stopwatch";
    }
  };
  /**
   * Stack of the open watches for each thread; its last entry is the parent for the next create on
   * that thread.
   */
  private static final ThreadLocal<List<Info>> globalContext = new ThreadLocal<List<Info>>()
  {
    @Override
    protected List<Info> initialValue()
    {
      return new ArrayList<Info>();
    }
  };

  private static final boolean LOG_PERF = false;
  /**
   * Both the logger and LOG_PERF must be on; otherwise create never builds an instance.
   */
  private static final boolean ENABLED = log.isEnabled() && LOG_PERF;
  /**
   * Daemon thread, so the periodic logger never keeps the JVM alive.
   */
  private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "rebel-di-perf-logger");
      t.setContextClassLoader(null);
      t.setDaemon(true);
      return t;
    }
  });

  private static final long systemStart;
  private static final Info root;

  private long start = System.nanoTime();
  private final List<Info> context;
  private final Info info;

  static {
    // root is built only with LOG_PERF on, and the constructor runs only when ENABLED is true,
    // which implies LOG_PERF, so root is never null there.
    systemStart = LOG_PERF ? System.nanoTime() : 0;
    root = LOG_PERF ? new Info("root") : null;
  }

  private Info getContextInfo()
  {
    if (context.size() == 0)
    {
      return root;
    } else {
      return context.get(context.size() - 1);
    }
  }

  private void appendContextInfo(Info info)
  {
    context.add(info);
  }

  /**
   * Pops the top entry and ignores the argument, so watches on one thread must be stopped in
   * reverse order of creation.
   */
  private void removeContextInfo(Info info)
  {
    if (context.size() > 0)
    {
      context.remove(context.size() - 1);
    }
  }

  private static void startLogger()
  {
    executor.scheduleWithFixedDelay(new Runnable()
    {
      @Override
      public void run()
      {
        StopWatchImpl.logPerf();
      }
    }, 0, 5L, TimeUnit.SECONDS);
  }

  private static void logPerf()
  {
    // Sets root time to the wall time since class load, so in the flat view root's own time is the
    // time not covered by top-level watches.
    root.time.set(System.nanoTime() - systemStart);
    log.log("===========================================================");
    log.log("=======================  Methods  =========================");
    log.log(root.toHierarchyString(0));
    log.log("====================  Methods (flat) ======================");
    log.log(root.toFlatString());
    log.log("===========================================================");
  }

  private static final class Info
  {
    public final String cat;
    public AtomicLong invs = new AtomicLong();
    public AtomicLong time = new AtomicLong();
    /**
     * Initial capacity 1 and concurrency level 1 keep the many small child maps cheap.
     */
    private final ConcurrentMap<String, Info> data = new ConcurrentHashMap<String, Info>(1, 0.75f, 1);

    public Info(String cat)
    {
      this.cat = cat;
    }

    /**
     * Self time is the node's time minus its direct children's times, added into one entry per
     * category across the whole tree. Example: node a at 10ms with children b at 3ms and c at 2ms
     * adds 5ms to a.
     */
    public void flatten(Map<String, Info> infos) {
      long totalSub = 0;
      for (Info subInfo: data.values())
      {
        totalSub += subInfo.time.get();
        subInfo.flatten(infos);
      }

      Info flatInfo = infos.get(cat);
      if (flatInfo == null) {
        flatInfo = new Info(cat);
        infos.put(cat, flatInfo);
      }

      flatInfo.invs.addAndGet(invs.get());
      flatInfo.time.addAndGet(time.get() - totalSub);
    }

    public String toFlatString()
    {
      StringBuilder sb = new StringBuilder();
      Map<String, Info> flatInfos = new HashMap<String, Info>();
      flatten(flatInfos);
      List<Info> stats = new ArrayList<Info>(flatInfos.values());
      Collections.sort(stats, new Comparator<Info>() {
        @Override
        public int compare(Info i1, Info i2) {
          // Sorts by time, largest first.
          return Long.signum(i2.time.get() - i1.time.get());
        }
      });
      for (Info info : stats)
      {
        sb.append(info.toHierarchyString(0));
      }
      return sb.toString();
    }

    public String toHierarchyString(int ident)
    {
      StringBuilder sb = new StringBuilder();
      sb.append(ident(ident)).append(cat)
              .append(": invs = ").append(invs)
              .append(", time = ").append(time.get() / 1000000d).append("ms").append(System.getProperty("line.separator"));
      List<Info> stats = new ArrayList<Info>(data.values());
      Collections.sort(stats, new Comparator<Info>() {
        @Override
        public int compare(Info i1, Info i2) {
          return Long.signum(i2.time.get() - i1.time.get());
        }
      });
      for (Info e : stats)
      {
        sb.append(e.toHierarchyString(ident + 3));
      }
      return sb.toString();
    }
  }

  /**
   * Builds the tree prefix: with ident 6 it gives "|  +--", with 3 "+--", and with 0 an empty
   * string.
   */
  private static String ident(int ident)
  {
    char[] result = new char[ident];
    for (int i=0; i< result.length; ++i)
    {
      if (i <= ident - 4)
      {
        result[i] = i % 3 == 0 ? '|' : ' ';
      }
      else if(i <= ident - 3)
      {
        result[i] = '+';
      }
      else
      {
        result[i] = '-';
      }
    }
    return new String(result);
  }

  private StopWatchImpl(List<Info> context, String cat)
  {
    this.context = context;
    Info parentInfo = getContextInfo();
    // The root and its child maps are shared across threads; putIfAbsent followed by get makes all
    // threads end up with the same Info for a category.
    if (!parentInfo.data.containsKey(cat))
    {
      parentInfo.data.putIfAbsent(cat, new Info(cat));
    }

    info = parentInfo.data.get(cat);
    appendContextInfo(info);
  }

  public void stop()
  {
    // start is set to -1 after the first stop, so stopping again neither counts a second call nor
    // pops the stack.
    if (start == -1L) return; // stopped already

    info.invs.incrementAndGet();
    info.time.addAndGet(System.nanoTime() - start);
    start = -1;
    removeContextInfo(info);
  }


  public static StopWatch create(String cat)
  {
    if (!ENABLED)
    {
      return dummy;
    }

    // Any failure while building is logged and replaced by the no-op watch, so timing never breaks
    // the caller.
    try {
      return new StopWatchImpl(globalContext.get(), cat);
    } catch (Throwable e) {
      log.error(e);
      return dummy;
    }
  }
}
