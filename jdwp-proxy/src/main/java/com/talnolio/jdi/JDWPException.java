package com.talnolio.jdi;

import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.InvalidStackFrameException;
import com.talnolio.api.jdi.ObjectCollectedException;
import com.talnolio.api.jdi.VMDisconnectedException;

/**
 * The target answered a command with a non-zero JDWP error code.
 */
class JDWPException extends Exception {
    private static final long serialVersionUID = 1L;

    final short errorCode;

    JDWPException(short errorCode) {
        super("JDWP error " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * The unchecked JDI exception for this error, with this exception as its cause.
     */
    RuntimeException toJDIException() {
        RuntimeException e;
        switch (errorCode) {
            case JDWP.Error.INVALID_OBJECT:
                e = new ObjectCollectedException();
                break;
            case JDWP.Error.INVALID_FRAMEID:
                e = new InvalidStackFrameException();
                break;
            case JDWP.Error.VM_DEAD:
                e = new VMDisconnectedException();
                break;
            default:
                e = new InternalException(getMessage(), errorCode);
        }
        e.initCause(this);
        return e;
    }

    /**
     * The JDWP error code to answer the IDE with for e: walking the cause chain from e, a
     * JDWPException gives its code and an InternalException its errorCode(); a
     * VMDisconnectedException gives -2 (the caller rethrows); anything else INTERNAL (113).
     */
    static int errorCode(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof JDWPException) {
                return ((JDWPException) t).errorCode;
            }
            if (t instanceof InternalException) {
                return ((InternalException) t).errorCode();
            }
            if (t instanceof VMDisconnectedException) {
                return -2;
            }
        }
        return JDWP.Error.INTERNAL;
    }
}
