/*
 * JNA binding to the objc library, loaded when the interface initialises: classes and selectors
 * are resolved by name and then passed to objc_msgSend, with or without one long argument.
 */
package oshi.jna.platform.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface ObjCRuntime extends Library {

    ObjCRuntime INSTANCE = Native.load("objc", ObjCRuntime.class);

    Pointer objc_getClass(String name);

    Pointer sel_registerName(String name);

    Pointer objc_msgSend(Pointer receiver, Pointer selector);

    Pointer objc_msgSend(Pointer receiver, Pointer selector, long maxKernPerf);
}
