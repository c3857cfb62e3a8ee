/*
 * Stand-in for the class-reloading agent, used to let the proxy run against a real target JVM.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The debugger integration class that DebuggerIntegrationFactory.attach returns. The debugger
 * invokes its static methods by name and descriptor, often single-threaded while every other thread
 * is suspended: they take no shared locks and do not print.
 */
public final class DebuggerIntegrationImpl {

  private DebuggerIntegrationImpl() {
  }

  public static Class<?> getMarkerClass() {
    return Reloadable.class;
  }

  /** This agent gives reloadable classes no common base class. */
  public static Class<?> getObjectClass() {
    return null;
  }

  /** Frames of these classes are agent frames (an evaluation runs through invokeMethod). */
  public static Class<?>[] getStackTraceClasses() {
    return new Class<?>[] {DebuggerIntegrationImpl.class};
  }

  public static boolean isBeforeReload() {
    return ClassVersions.isBeforeReload();
  }

  public static boolean isReloadableClass(Class<?> c) {
    if (c == null || c.isArray() || c.isPrimitive()) {
      return false;
    }
    for (Class<?> i : c.getInterfaces()) {
      if (i == Reloadable.class) {
        return true;
      }
    }
    return c.getClassLoader() != null && ClassVersions.underPrefix(c.getName());
  }

  public static void checkAndReload(Class<?>[] classes) throws Exception {
    ClassVersions.checkAndReload(classes);
  }

  public static Class<?> getCurrentClass(Class<?> c) {
    return ClassVersions.current(c);
  }

  public static Class<?>[] getAllVersionsOfClassesByName(String name) {
    return ClassVersions.versionsByName(name);
  }

  // ---- fields: the class given is the field's declaring class (in the current version) ----

  public static boolean getFieldBooleanValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getBoolean(self);
  }

  public static char getFieldCharValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getChar(self);
  }

  public static byte getFieldByteValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getByte(self);
  }

  public static short getFieldShortValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getShort(self);
  }

  public static int getFieldIntValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getInt(self);
  }

  public static long getFieldLongValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getLong(self);
  }

  public static double getFieldDoubleValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getDouble(self);
  }

  public static float getFieldFloatValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).getFloat(self);
  }

  public static Object getFieldValue(Class<?> c, Object self, String name) throws Exception {
    return field(c, self, name).get(self);
  }

  public static void setFieldBooleanValue(Class<?> c, Object self, String name, boolean value) throws Exception {
    field(c, self, name).setBoolean(self, value);
  }

  public static void setFieldCharValue(Class<?> c, Object self, String name, char value) throws Exception {
    field(c, self, name).setChar(self, value);
  }

  public static void setFieldByteValue(Class<?> c, Object self, String name, byte value) throws Exception {
    field(c, self, name).setByte(self, value);
  }

  public static void setFieldShortValue(Class<?> c, Object self, String name, short value) throws Exception {
    field(c, self, name).setShort(self, value);
  }

  public static void setFieldIntValue(Class<?> c, Object self, String name, int value) throws Exception {
    field(c, self, name).setInt(self, value);
  }

  public static void setFieldLongValue(Class<?> c, Object self, String name, long value) throws Exception {
    field(c, self, name).setLong(self, value);
  }

  public static void setFieldDoubleValue(Class<?> c, Object self, String name, double value) throws Exception {
    field(c, self, name).setDouble(self, value);
  }

  public static void setFieldFloatValue(Class<?> c, Object self, String name, float value) throws Exception {
    field(c, self, name).setFloat(self, value);
  }

  public static void setFieldValue(Class<?> c, Object self, String name, Object value) throws Exception {
    field(c, self, name).set(self, value);
  }

  /**
   * The field of that name in the class or its superclasses. An instance field is taken from the
   * receiver's own class when the receiver is not an instance of the class given (an object of the
   * original class, read through a version).
   */
  private static Field field(Class<?> c, Object self, String name) throws NoSuchFieldException {
    Field f = findField(c, name);
    if (self != null && (f == null || (!Modifier.isStatic(f.getModifiers()) && !f.getDeclaringClass().isInstance(self)))) {
      Field g = findField(self.getClass(), name);
      if (g != null) {
        f = g;
      }
    }
    if (f == null) {
      throw new NoSuchFieldException(c.getName() + "." + name);
    }
    f.trySetAccessible();
    return f;
  }

  private static Field findField(Class<?> c, String name) {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Field f : k.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          return f;
        }
      }
    }
    return null;
  }

  // ---- methods ----

  /**
   * Invokes the method of that name and JVM descriptor, found in the class given, its superclasses
   * or its interfaces, on the receiver (null for a static method), with virtual dispatch. A
   * constructor is named "<init>" and its descriptor returns the class. A primitive result comes
   * back as its wrapper; an exception thrown by the method is rethrown as it is.
   */
  public static Object invokeMethod(Class<?> c, Object self, String name, String desc, Object[] args) throws Throwable {
    Object[] arguments = args == null ? new Object[0] : args;
    String wanted = withoutVersions(desc);
    try {
      if ("<init>".equals(name)) {
        String ctorDesc = wanted.substring(0, wanted.indexOf(')') + 1) + "V";
        for (Constructor<?> k : c.getDeclaredConstructors()) {
          if (withoutVersions(Type.getConstructorDescriptor(k)).equals(ctorDesc)) {
            k.trySetAccessible();
            return k.newInstance(arguments);
          }
        }
        throw new NoSuchMethodException(c.getName() + ".<init>" + desc);
      }
      Class<?> start = self != null && !c.isInstance(self) ? self.getClass() : c;
      Method m = findMethod(start, name, wanted);
      if (m == null) {
        throw new NoSuchMethodException(c.getName() + "." + name + desc);
      }
      return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : self, arguments);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Searches the class, then its superclasses, then their interfaces. A match that cannot be made
   * accessible (a public method of a class in a package the module does not open) is passed over
   * for one higher up, which dispatches to the same code.
   */
  private static Method findMethod(Class<?> start, String name, String desc) {
    List<Class<?>> order = new ArrayList<>();
    for (Class<?> k = start; k != null; k = k.getSuperclass()) {
      order.add(k);
    }
    for (int i = 0; i < order.size(); i++) {
      for (Class<?> itf : order.get(i).getInterfaces()) {
        if (!order.contains(itf)) {
          order.add(itf);
        }
      }
    }
    Method first = null;
    for (Class<?> k : order) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals(name) && withoutVersions(Type.getMethodDescriptor(m)).equals(desc)) {
          if (m.trySetAccessible()) {
            return m;
          }
          if (first == null) {
            first = m;
          }
        }
      }
    }
    return first;
  }

  /** Descriptor with version names mapped back to their original names. */
  private static String withoutVersions(String desc) {
    return desc.replaceAll("\\$\\$M\\$[^;]*;", ";");
  }

  // ---- arrays ----

  /** The array type in which the debugger passes values to convertToTargetCompatible. */
  public static Class<?> getObjectArrayClass() {
    return Object[].class;
  }

  /** This agent keeps no stand-in arrays: an array is its own original. */
  public static Object[] arrayOriginal(Object[] array) {
    return array;
  }

  /** The value, if it can be stored in an array of that component type. */
  public static Object convertToTargetCompatible(Object value, Class<?> componentType) {
    if (value == null || componentType.isInstance(value)) {
      return value;
    }
    throw new ArrayStoreException(value.getClass().getName() + " cannot be stored in " + componentType.getName() + "[]");
  }

  public static Object[] convertToTargetCompatible(Object[] values, Class<?> componentType) {
    Object[] result = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = convertToTargetCompatible(values[i], componentType);
    }
    return result;
  }
}
