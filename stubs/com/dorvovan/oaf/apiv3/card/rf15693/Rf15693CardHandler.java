// Stand-in for the vendor's com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler, written from
// this project's callers (DeviceEngine), which only name the type; the SmartPOS terminal SDK and
// its device can't be had.
package com.dorvovan.oaf.apiv3.card.rf15693;

public interface Rf15693CardHandler {
}
