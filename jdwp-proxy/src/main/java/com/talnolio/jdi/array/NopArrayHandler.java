/*
 * Leaves arrays and values untouched: getTarget returns the wrapped array, and both conversions
 * return their argument as given, the same list or value instance.
 */
package com.talnolio.jdi.array;

import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.Value;

import java.util.List;

public class NopArrayHandler implements ArrayHandler {

  private final ArrayReference arrayReference;

  public NopArrayHandler(ArrayReference arrayReference) {
    this.arrayReference = arrayReference;
  }

  @Override
  public ArrayReference getTarget() {
    return arrayReference;
  }

  @Override
  public List<? extends Value> convertToTargetCompatible(List<? extends Value> elements) {
    return elements;
  }

  @Override
  public Value convertToTargetCompatible(Value value) {
    return value;
  }
}
