package cz.welrario.pos;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Use this class when you have devices with unknown VID and PID
 */
class CustomProber {

    /**
     * Only VID 5840 with PID 2174 is mapped to the CDC ACM driver. This prober matches no other
     * device.
     */
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(5840, 2174, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
