package com.talnolio.jdi;

/**
 * Convenience class for 'synchronized' blocks, wait() and notify(). 
 */
public class LockObject {
}
