package com.talnolio.jdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The naming rules of versioned classes, agent classes and generated members.
 */
class RebelConventionsTest {

    @Test
    void versionedAndAgentNamesAreRecognised() {
        assertEquals("app.Foo", RebelConventions.originalClassName("app.Foo$$M$_jr_1a2b_3"));
        assertEquals("app/Foo", RebelConventions.originalClassName("app/Foo$$M$_jr_1a2b_3"));
        assertEquals("app.Foo$Inner", RebelConventions.originalClassName("app.Foo$Inner"));
        assertTrue(RebelConventions.isRebelClassName("app.Foo$$M$_jr_1a2b_3"));
        assertTrue(RebelConventions.isRebelClassName("org.zeroturnaround.javarebel.Integration"));
        assertFalse(RebelConventions.isRebelClassName("app.Foo"));
        assertTrue(RebelConventions.isRebelMethodName("_jr$ig$fwd"));
        assertFalse(RebelConventions.isRebelMethodName("work"));
    }
}
