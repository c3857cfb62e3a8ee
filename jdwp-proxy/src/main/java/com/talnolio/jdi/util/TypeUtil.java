/*
 * Rewrites JVM descriptors and generic signatures so that each class name in them passes through
 * RebelConventions.originalClassName, using ASM's Remapper to find the names. Null or empty input
 * comes back unchanged. Also drops the first parameter of a method descriptor and tests class
 * names for the anonymous-class form.
 */
package com.talnolio.jdi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Remapper;

public class TypeUtil {

  private static final TypeRemapper tr = new TypeRemapper();

  private static boolean isNullOrEmpty(String str) {
    return str == null || "".equals(str);
  }

  /**
   * Example: "(ILjava/lang/String;)V" becomes "(Ljava/lang/String;)V". A descriptor with no
   * parameters makes the array size negative and throws.
   */
  public static String removeFirstArgument(String methodDescriptor) {
    Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
    Type[] result = new Type[parameterTypes.length - 1];
    System.arraycopy(parameterTypes, 1, result, 0, parameterTypes.length - 1);
    return Type.getMethodDescriptor(Type.getReturnType(methodDescriptor), result);
  }

  public static String fixMethodDesc(String methodDescriptor) {
    if (isNullOrEmpty(methodDescriptor)) return methodDescriptor;
    return tr.mapMethodDesc(methodDescriptor);
  }

  public static String fixTypeDesc(String fieldDescriptor) {
    if (isNullOrEmpty(fieldDescriptor)) return fieldDescriptor;
    return tr.mapDesc(fieldDescriptor);
  }

  public static String fixMethodGenericSig(String genericSignature) {
    if (isNullOrEmpty(genericSignature)) return genericSignature;
    return tr.mapSignature(genericSignature, false);
  }

  public static String fixGenericSig(String genericSignature, boolean typeSignature) {
    if (isNullOrEmpty(genericSignature)) return genericSignature;
    return tr.mapSignature(genericSignature, typeSignature);
  }

  /**
   * Matches "Outer$1" but neither "Outer$$1" nor "Outer$Inner": the character before the last $
   * must not be another $, and only digits may follow it.
   */
  private static final Pattern ANON_CLASS_PATTERN = Pattern.compile(".*[^$]\\$(\\d+)");

  public static boolean isAnonymousInner(String name) {
    if (name.indexOf('$') == -1) return false;

    Matcher m = ANON_CLASS_PATTERN.matcher(name);
    return m.matches();
  }


  private static class TypeRemapper extends Remapper {

    @Override
    public String map(String typeName) {
      // we get both "java.lang.Object" and "java/lang/Object"...
      boolean hasDots = typeName.indexOf('.') >= 0;
      // Dotted names are turned into internal slash form for the conventions call and then turned
      // back, so the caller gets the same form it passed in.
      String processed = RebelConventions.originalClassName(hasDots ? typeName.replace('.', '/') : typeName);
      return hasDots ? processed.replace('/', '.') : processed;
    }
  }
}
