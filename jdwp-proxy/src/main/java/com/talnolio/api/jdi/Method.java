/*
 * Interface for a method or constructor mirror: its modifiers, its entry location, its argument
 * types as names or as loaded types, and its line locations.
 */
package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of a method or constructor. */
public interface Method extends TypeComponent {
    boolean isPublic();

    boolean isAbstract();

    boolean isConstructor();

    Location location();

    List<String> argumentTypeNames();

    List<Type> argumentTypes() throws ClassNotLoadedException;

    List<Location> allLineLocations() throws AbsentInformationException;
}
