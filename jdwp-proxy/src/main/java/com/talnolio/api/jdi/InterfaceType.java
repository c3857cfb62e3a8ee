package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of an interface in the target VM. */
public interface InterfaceType extends ReferenceType {
    List<InterfaceType> superinterfaces();
}
