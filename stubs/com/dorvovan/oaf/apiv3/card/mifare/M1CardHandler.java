// Stand-in for the vendor's com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler, written from this
// project's callers (DeviceEngine), which only name the type; the SmartPOS terminal SDK and its
// device can't be had.
package com.dorvovan.oaf.apiv3.card.mifare;

public interface M1CardHandler {
}
