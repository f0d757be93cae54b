// Stand-in for the vendor's com.dorvovan.oaf.apiv3.card.ndef.NfcTagTypeEnum, written from this
// project's callers (CardEmulationHandler), which only name the type; the SmartPOS terminal SDK and
// its device can't be had.
package com.dorvovan.oaf.apiv3.card.ndef;

public enum NfcTagTypeEnum {
}
