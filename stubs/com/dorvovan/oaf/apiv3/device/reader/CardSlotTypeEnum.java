// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum, written from
// this project's callers (DeviceEngine, CardReader, Platform), which only name the type; the
// SmartPOS terminal SDK and its device can't be had.
package com.dorvovan.oaf.apiv3.device.reader;

public enum CardSlotTypeEnum {
}
