// Stand-in for the vendor's com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler,
// written from this project's callers (DeviceEngine), which only name the type; the SmartPOS
// terminal SDK and its device can't be had.
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightEV1CardHandler {
}
