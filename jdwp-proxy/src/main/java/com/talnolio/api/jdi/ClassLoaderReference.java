package com.talnolio.api.jdi;

/** Mirror of a class loader instance. */
public interface ClassLoaderReference extends ObjectReference {
}
