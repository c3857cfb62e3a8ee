/*
 * Resolves the original array through the debugger integration, and converts object values to a
 * form that array accepts, when the innermost element type may be reloadable. getTarget keeps a
 * found original in a volatile field. Both conversion methods work against that target. They
 * return their input unchanged when it holds non-object values, the element type is not
 * reloadable, or no debugger integration exists.
 */
package com.talnolio.jdi.array;

import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.ArrayType;
import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.VirtualMachineCustomization;

import java.util.List;

/**
 * Array handler that resolves the original array and converts values for arrays
 * whose element type may be reloadable.
 */
public class ProxyArrayHandler implements ArrayHandler {

  private final VirtualMachineCustomization virtualMachine;
  private final ArrayReference arrayReference;
  /**
   * Filled lazily by getTarget. Volatile, so an original stored by one thread is seen by others;
   * two threads may each look it up the first time.
   */
  private volatile ArrayReference originalArray;

  public ProxyArrayHandler(VirtualMachineCustomization vm, ArrayReference arrayReference) {
    this.virtualMachine = vm;
    this.arrayReference = arrayReference;
  }

  @Override
  public ArrayReference getTarget() {
    if (originalArray != null) {
      return originalArray;
    }
    if (isPotentiallyReloadableTypeArray(arrayReference)) {
      DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
      // Without a debugger integration the wrapped array is returned and nothing is stored, so a
      // later call checks again.
      if (di != null) {
        ArrayReference original = di.getArrayIntegration().getOriginal(arrayReference);
        originalArray = original;
        return original;
      }
    }
    return arrayReference;
  }

  /**
   * An array (of any dimension) may reference reloadable types only if its innermost element type
   * is a reloadable reference type. An element type that is not loaded yet counts as potentially reloadable.
   */
  private boolean isPotentiallyReloadableTypeArray(ArrayReference arrayReference) {
    ArrayType rt = (ArrayType) arrayReference.type();
    try {
      Type componentType = getElementType(rt);
      if (!(componentType instanceof ReferenceType)) {
        return false;
      }
      ReferenceType rf = (ReferenceType) componentType;
      return virtualMachine.isReloadableType(rf);
    } catch (ClassNotLoadedException e) {
      // An unloaded element class cannot be checked, so it is treated as reloadable and
      // conversions still go through the integration.
      return true;
    }
  }

  /**
   * Unwraps nested array types down to the innermost one; for example int[][] gives int.
   */
  private Type getElementType(ArrayType rt) throws ClassNotLoadedException {
    Type componentType = rt.componentType();
    while (componentType instanceof ArrayType) {
      componentType = ((ArrayType) componentType).componentType();
    }
    return componentType;
  }

  @Override
  public Value convertToTargetCompatible(Value value) {
    ArrayReference target = getTarget();

    // Primitive values and null are returned as given.
    if (!(value instanceof ObjectReference)) {
      return value;
    }

    if (!isPotentiallyReloadableTypeArray(target)) {
      return value;
    }
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    if (di == null) {
      return value;
    }
    return di.getArrayIntegration().convertToArrayCompatible(target, (ObjectReference) value);
  }

  @Override
  public List<? extends Value> convertToTargetCompatible(List<? extends Value> values) {
    ArrayReference target = getTarget();

    // getTarget has already run at this point, so the original lookup happens even for a null or
    // empty list.
    if (values == null || values.isEmpty()) {
      return values;
    }

    // The list is converted only when every non-null entry is an ObjectReference; a single
    // primitive leaves the whole list as given.
    if (!areValuesObjectReferences(values)) {
      return values;
    }

    if (!isPotentiallyReloadableTypeArray(target)) {
      return values;
    }

    return convertToArrayCompatibleInBatch(target, values);
  }

  private <T extends Value> boolean areValuesObjectReferences(List<T> values) {
    for (T value : values) {
      // null can represent a Value instance of type ObjectReference
      if (value != null && !(value instanceof ObjectReference)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts the whole list in one integration call rather than element by element.
   */
  private List<? extends Value> convertToArrayCompatibleInBatch(ArrayReference array, List<? extends Value> values) {
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    if (di == null) {
      return values;
    }
    return di.getArrayIntegration().convertToArrayCompatible(array, values);
  }
}
