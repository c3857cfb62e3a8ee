package com.talnolio.jdi;

/**
 * Basic types of event destination.
 */
enum EventDestination {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal() and compareTo
     * results.
     */
    UNKNOWN_EVENT,
    INTERNAL_EVENT,
    CLIENT_EVENT
}
