/*
 * Calls the Objective-C runtime through ObjCRuntime.INSTANCE: a known class name resolves to a
 * handle, an unknown name to null, and registering a selector yields a handle.
 */
package oshi.jna.platform.mac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ObjCRuntimeTest {

    @Test
    void looksUpClassesAndRegistersSelectorsInTheObjectiveCRuntime() {
        assertNotNull(ObjCRuntime.INSTANCE.objc_getClass("Object"));
        assertNull(ObjCRuntime.INSTANCE.objc_getClass("NoSuchClassInThisRuntime"));
        assertNotNull(ObjCRuntime.INSTANCE.sel_registerName("description"));
    }
}
