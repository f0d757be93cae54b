// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.PropCallback, written from this
// project's callers (ModelTask, SnTask, api/Print); the vendor's external printer library can't be
// had.
package com.sunmi.externalprinterlibrary2;

public interface PropCallback {
    void onProperty(String value);
}
