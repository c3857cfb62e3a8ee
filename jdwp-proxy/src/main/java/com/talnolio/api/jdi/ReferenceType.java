package com.talnolio.api.jdi;

import java.util.List;

/** Mirror of a class, interface or array type loaded in the target VM. */
public interface ReferenceType extends Type {
    String name();

    String genericSignature();

    ClassLoaderReference classLoader();

    boolean isPrepared();

    List<Field> fields();

    Field fieldByName(String fieldName);

    List<Method> methods();

    List<Method> methodsByName(String name);

    List<Method> methodsByName(String name, String signature);

    ClassObjectReference classObject();

    List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException;
}
