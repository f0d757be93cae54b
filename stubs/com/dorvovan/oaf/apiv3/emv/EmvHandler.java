// Stand-in for the vendor's com.dorvovan.oaf.apiv3.emv.EmvHandler, written from this project's
// callers (DeviceEngine), which only name the type; the SmartPOS terminal SDK and its device can't
// be had.
package com.dorvovan.oaf.apiv3.emv;

public interface EmvHandler {
}
