package com.talnolio.jdi;

/**
 * The JDWP value tags: the first byte of a tagged value or object ID on the wire.
 */
public interface TagConstants {
    byte ARRAY = '[';
    byte BYTE = 'B';
    byte CHAR = 'C';
    byte OBJECT = 'L';
    byte FLOAT = 'F';
    byte DOUBLE = 'D';
    byte INT = 'I';
    byte LONG = 'J';
    byte SHORT = 'S';
    byte VOID = 'V';
    byte BOOLEAN = 'Z';
    byte STRING = 's';
    byte THREAD = 't';
    byte THREAD_GROUP = 'g';
    byte CLASS_LOADER = 'l';
    byte CLASS_OBJECT = 'c';
}
