/*
 * Stand-in for the class-reloading agent, used to let the proxy run against a real target JVM.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The reloadable classes and their versions. A reload defines, from the class file now on the class
 * path, a new class {@code <orig>$$M$_jr_<loader tag>_<N>} in the original's class loader; the
 * original's own code is never changed.
 *
 * <p>The methods that the debugger invokes (through the integration class) may run while every
 * other thread is suspended, so the shared state is read without locks: volatile fields, a
 * ConcurrentHashMap that only class-loading threads write, and a per-class busy flag that a reload
 * claims without blocking.
 */
public final class ClassVersions {

  static final String MARKER = Reloadable.class.getName().replace('.', '/');

  private static volatile String prefix = "";
  private static volatile Instrumentation instrumentation;
  private static volatile boolean reloaded;

  /** Key: original binary name + "@" + loader tag. Written only by the class file transformer. */
  private static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

  private ClassVersions() {
  }

  /** One reloadable class in one class loader. */
  static final class Entry {
    final String name;
    final ClassLoader loader;
    final String tag;
    final URL classFile;
    final AtomicBoolean busy = new AtomicBoolean();
    volatile Class<?> original;
    volatile byte[] lastBytes;
    volatile Class<?>[] versions = new Class<?>[0];
    int counter; // changed only while busy is held

    Entry(String name, ClassLoader loader, URL classFile, byte[] bytes) {
      this.name = name;
      this.loader = loader;
      this.tag = tag(loader);
      this.classFile = classFile;
      this.lastBytes = bytes;
    }
  }

  public static void init(String reloadablePrefix, Instrumentation inst) {
    prefix = reloadablePrefix;
    instrumentation = inst;
  }

  static String tag(ClassLoader loader) {
    return Integer.toHexString(System.identityHashCode(loader));
  }

  static boolean underPrefix(String binaryName) {
    String p = prefix;
    return !p.isEmpty() && binaryName.startsWith(p);
  }

  static boolean isBeforeReload() {
    return !reloaded;
  }

  /**
   * Class file transformer body: records each reloadable class as it is loaded, and adds the marker
   * interface to it (also when it is redefined, so a redefinition keeps the interface).
   */
  public static byte[] onLoad(ClassLoader loader, String internalName, Class<?> redefined, byte[] bytes) {
    if (loader == null || internalName == null) {
      return null;
    }
    String name = internalName.replace('/', '.');
    if (!underPrefix(name) || name.contains("$$M$")) {
      return null;
    }
    if (redefined == null) {
      URL url = loader.getResource(internalName + ".class");
      entries.putIfAbsent(name + "@" + tag(loader), new Entry(name, loader, url, bytes.clone()));
    }
    ClassReader reader = new ClassReader(bytes);
    if ((reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_MODULE)) != 0
        || Arrays.asList(reader.getInterfaces()).contains(MARKER)) {
      return null;
    }
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new MarkerAdder(writer), 0);
    return writer.toByteArray();
  }

  /** The entry of a class or of one of its versions, or null if the class is not recorded. */
  static Entry entryOf(Class<?> c) {
    if (c == null || c.isArray() || c.isPrimitive() || c.getClassLoader() == null) {
      return null;
    }
    String name = c.getName();
    int i = name.indexOf("$$M$");
    String originalName = i < 0 ? name : name.substring(0, i);
    Entry e = entries.get(originalName + "@" + tag(c.getClassLoader()));
    if (e == null || e.loader != c.getClassLoader()) {
      return null;
    }
    if (i < 0 && e.original == null) {
      e.original = c;
    }
    return e;
  }

  /** The newest version of the class, or the class itself when it has none. */
  static Class<?> current(Class<?> c) {
    Entry e = entryOf(c);
    if (e == null) {
      return c;
    }
    Class<?>[] v = e.versions;
    return v.length == 0 ? c : v[v.length - 1];
  }

  /** Every version, in every class loader, of the class with that original binary name. */
  static Class<?>[] versionsByName(String name) {
    List<Class<?>> result = new ArrayList<>();
    for (Entry e : entries.values()) {
      if (e.name.equals(name)) {
        result.addAll(Arrays.asList(e.versions));
      }
    }
    return result.toArray(new Class<?>[0]);
  }

  /** Reloads those of the given classes (originals or versions) whose class file changed. */
  static void checkAndReload(Class<?>[] classes) throws Exception {
    Exception failure = null;
    for (Class<?> c : classes) {
      Entry e = entryOf(c);
      if (e == null || e.original == null) {
        continue;
      }
      try {
        reload(e, true);
      } catch (Exception | LinkageError ex) {
        if (failure == null) {
          failure = ex instanceof Exception ? (Exception) ex : new IllegalStateException(ex);
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  /** Run by the change detector thread: reloads every loaded reloadable class whose file changed. */
  public static void pollChanges() {
    boolean unresolved = false;
    for (Entry e : entries.values()) {
      unresolved |= e.original == null;
    }
    if (unresolved) {
      for (Class<?> c : instrumentation.getAllLoadedClasses()) {
        if (underPrefix(c.getName())) {
          entryOf(c);
        }
      }
    }
    for (Entry e : entries.values()) {
      if (e.original == null) {
        continue;
      }
      try {
        reload(e, false);
      } catch (Exception | LinkageError ex) {
        System.err.println("[agent stand-in] could not reload " + e.name + ": " + ex);
      }
    }
  }

  /**
   * Defines a new version when the class file differs from the one the last version (or the
   * original) came from. If another thread is reloading the same class, this waits for it (at most
   * 5 s) when {@code wait} is set, and returns otherwise.
   */
  private static boolean reload(Entry e, boolean wait) throws Exception {
    long deadline = System.nanoTime() + 5_000_000_000L;
    while (!e.busy.compareAndSet(false, true)) {
      if (!wait || System.nanoTime() > deadline) {
        return false;
      }
      Thread.sleep(2);
    }
    try {
      byte[] now = readClassFile(e.classFile);
      if (now == null || Arrays.equals(now, e.lastBytes)) {
        return false;
      }
      e.lastBytes = now; // a class file that fails to load is not tried again until it changes
      String versionName = e.name + "$$M$_jr_" + e.tag + "_" + (++e.counter);
      byte[] bytes = renameVersion(now, e.name.replace('.', '/'), versionName.replace('.', '/'));
      Class<?> version = MethodHandles.privateLookupIn(e.original, MethodHandles.lookup()).defineClass(bytes);
      version.getDeclaredFields(); // links the class, so it is prepared now
      Class<?>[] old = e.versions;
      Class<?>[] all = Arrays.copyOf(old, old.length + 1);
      all[old.length] = version;
      e.versions = all;
      reloaded = true;
      // Retransforms the original from its own bytes (its code stays as it is), as the agent does to
      // route it to the version; HotSpot then drops the breakpoints in it, which the trap re-arms.
      instrumentation.retransformClasses(e.original);
      // Still busy: a checkAndReload that waits for this reload returns once the debugger has seen it.
      if (DebuggerIntegrationFactory.useRetransformationTrap) {
        DebuggerIntegrationFactory.trapRetransformation(e.name);
      }
    } finally {
      e.busy.set(false);
    }
    return true;
  }

  private static byte[] readClassFile(URL url) {
    if (url == null) {
      return null;
    }
    try {
      if ("file".equals(url.getProtocol())) {
        return Files.readAllBytes(Path.of(url.toURI()));
      }
      try (InputStream in = url.openStream()) {
        return in.readAllBytes();
      }
    } catch (IOException | java.net.URISyntaxException ex) {
      return null; // gone or unreadable: nothing to reload
    }
  }

  /**
   * Renames the class to the version name (every reference to it included), adds the marker, and
   * drops the nest and inner-class entries that name the renamed class, which the other classes of
   * its nest would not confirm.
   */
  static byte[] renameVersion(byte[] bytes, String from, String to) {
    ClassWriter writer = new ClassWriter(0);
    ClassVisitor dropNest = new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public void visitNestHost(String nestHost) {
      }

      @Override
      public void visitNestMember(String nestMember) {
      }

      @Override
      public void visitInnerClass(String name, String outerName, String innerName, int access) {
        if (!to.equals(name) && !to.equals(outerName)) {
          super.visitInnerClass(name, outerName, innerName, access);
        }
      }
    };
    new ClassReader(bytes).accept(new ClassRemapper(new MarkerAdder(dropNest), new SimpleRemapper(from, to)), 0);
    return writer.toByteArray();
  }

  /** Adds the marker as the last direct interface of a class (not of an interface). */
  static final class MarkerAdder extends ClassVisitor {
    MarkerAdder(ClassVisitor next) {
      super(Opcodes.ASM9, next);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      if ((access & Opcodes.ACC_INTERFACE) == 0 && !Arrays.asList(interfaces).contains(MARKER)) {
        interfaces = Arrays.copyOf(interfaces, interfaces.length + 1);
        interfaces[interfaces.length - 1] = MARKER;
        if (signature != null) {
          signature = signature + "L" + MARKER + ";";
        }
      }
      super.visit(version, access, name, signature, superName, interfaces);
    }
  }
}
