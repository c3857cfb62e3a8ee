package com.talnolio.api.jdi;

/** The result of a method returning void. */
public interface VoidValue extends Value {
}
