// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.printer.QueuePrinter, written from this
// project's callers (DeviceEngine), which only name the type; the SmartPOS terminal SDK and its
// device can't be had.
package com.dorvovan.oaf.apiv3.device.printer;

public interface QueuePrinter {
}
