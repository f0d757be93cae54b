// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.style.UnderlineStyle, written from
// this project's callers (api/Print, which only names the type; no caller uses a value); the
// vendor's external printer library can't be had.
package com.sunmi.externalprinterlibrary2.style;

/**
 * Unlike the library's enum, this one has no constants.
 */
public enum UnderlineStyle {
}
