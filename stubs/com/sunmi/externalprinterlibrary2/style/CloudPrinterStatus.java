// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus, written
// from this project's callers (StatusTask, TransTask); the vendor's external printer library can't
// be had.
package com.sunmi.externalprinterlibrary2.style;

public enum CloudPrinterStatus {
    RUNNING, NEAR_OUT_PAPER, OUT_PAPER, JAM_PAPER, PICK_PAPER, COVER, OVER_HOT, MOTOR_HOT, OFFLINE, UNKNOWN
}
