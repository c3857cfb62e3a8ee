/*
 * Gives the array to operate on and converts values so they fit that array.
 */
package com.talnolio.jdi.array;

import com.talnolio.api.jdi.ArrayReference;
import com.talnolio.api.jdi.Value;

import java.util.List;

public interface ArrayHandler {

  ArrayReference getTarget();

  List<? extends Value> convertToTargetCompatible(List<? extends Value> elements);

  Value convertToTargetCompatible(Value value);
}
