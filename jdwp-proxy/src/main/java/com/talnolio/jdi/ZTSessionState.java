/*
 * Holds two per-session flags with plain getters and setters: whether ID sizes have been obtained,
 * starting false, and whether interception is allowed, starting true.
 */
package com.talnolio.jdi;

public class ZTSessionState { 
    private boolean idSizesObtained = false;
    private boolean interceptionAllowed = true;

    public boolean isIdSizesObtained() {
        return idSizesObtained;
    }

    public void setIdSizesObtained(boolean idSizesObtained) {
        this.idSizesObtained = idSizesObtained;
    }

    public boolean isInterceptionAllowed() {
        return interceptionAllowed;
    }

    public void setInterceptionAllowed(boolean interceptionAllowed) {
        this.interceptionAllowed = interceptionAllowed;
    }
}
