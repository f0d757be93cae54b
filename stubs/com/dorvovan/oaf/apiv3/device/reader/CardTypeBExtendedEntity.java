// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.reader.CardTypeBExtendedEntity, written
// from this project's callers (CardReader), which only name the type; the SmartPOS terminal SDK and
// its device can't be had.
package com.dorvovan.oaf.apiv3.device.reader;

public class CardTypeBExtendedEntity {
}
