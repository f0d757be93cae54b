/*
 * Declares the single entry point an application uses to get driver and handler objects for
 * terminal hardware: beeper, LEDs, scanners, printers, pin pads, card readers, and handlers for
 * many contact and contactless card families. It also covers EMV processing, serial, USB and MDB
 * ports, GPIO, an extended LCD, an HSM, a face device, device information and platform services.
 * The interface only names these getters; how instances are created or shared is up to the
 * implementing class.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver;
import com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.QueuePrinter;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.platform.Platform;

/**
 * Most getters take no arguments. The exceptions are the EMV handlers, selected by an application
 * name; the serial port driver, selected by an integer port id; and the CPU and memory card
 * handlers, selected by a CardSlotTypeEnum slot. Two EMV handler generations, two scanner types
 * and two printer types sit side by side, so callers pick the variant they target. setSystemClock,
 * installApp and uninstallApp are deprecated. The install and uninstall methods return an int and
 * also take an OnAppOperatListener to report the operation.
 */
public interface DeviceEngine {

    /**
     * get beeper driver instance
     *
     * @return Beeper driver instance
     */
    Beeper getBeeper();

    /**
     * get led driver instance
     *
     * @return LED driver instance
     */
    LEDDriver getLEDDriver();

    /**
     * get scanner instance
     *
     * @return Scanner instance
     */
    Scanner getScanner();

    /**
     * get scanner2 instance
     *
     * @return Scanner2 instance
     */
    Scanner2 getScanner2();

    /**
     * get printer instance
     *
     * @return Printer instance
     */
    Printer getPrinter();

    /**
     * get queue printer instance
     *
     * @return QueuePrinter instance
     */
    QueuePrinter getQueuePrinter();

    /**
     * get emv handler instance
     *
     * @param appName
     * @return EmvHandler instance
     */
    EmvHandler getEmvHandler(String appName);

    /**
     * get RF15693 handler instance
     *
     * @return RF15693 handler instance
     */
    Rf15693CardHandler getRf15693CardHandler();

    /**
     * get Ultralight handler instance
     *
     * @return Ultralight handler instance
     */
    UltralightCardHandler getUltralightCardHandler();

    /**
     * get Ultralight-c handler instance
     *
     * @return Ultralight-c handler instance
     */
    UltralightCCardHandler getUltralightCCardHandler();

    /**
     * get Ultralight-ev1 handler instance
     *
     * @return Ultralight-ev1 handler instance
     */
    UltralightEV1CardHandler getUltralightEV1CardHandler();

    /**
     * get Mifare Desfire handler instance
     *
     * @return Mifare Desfire handler instance
     */
    DesfireHandler getDesfireHandler();

    /**
     * get Mifare Sam Card handler instance
     *
     * @return Mifare Sam Card handler instance
     */
    MifareSamCardHandler getMifareSamCardHandler();

    /**
     * get M1 Card handler instance
     *
     * @return M1 Card handler instance
     */
    M1CardHandler getM1CardHandler();

    /**
     * get M1 Plus Card handler instance
     *
     * @return M1 Plus Card handler instance
     */
    M1PlusCardHandler getM1PlusCardHandler();

    /**
     * set system clock
     *
     * @param dateTime
     */
    @Deprecated
    void setSystemClock(String dateTime);

    /**
     * get number keyboard instance
     *
     * @return Number Keyboard instance
     */
    NumberKeyborad getNumberKeyborad();

    /**
     * get ext pin pad instance
     *
     * @return Ext Pin Pad instance
     */
    ExtPinPad getExtPinPad();

    /**
     * get Pin Pad instance
     *
     * @return Pin Pad instance
     */
    PinPad getPinPad();

    /**
     * get usb serial instance
     *
     * @return Usb serial instance
     */
    UsbSerial getUsbSerial();

    /**
     * get card reader instance
     *
     * @return Card Reader instance
     */
    CardReader getCardReader();

    /**
     * get emv handler instance v2
     *
     * @param appName
     * @return EmvHandler2 instance
     */
    EmvHandler2 getEmvHandler2(String appName);

    /**
     * get serial port instance
     *
     * @param portId
     * @return SerialPortDriver instance
     */
    SerialPortDriver getSerialPortDriver(int portId);

    /**
     * get extend lcd instance
     *
     * @return Extendlcd instance
     */
    ExtendLcd getExtendLcd();

    /**
     * get HSM Device instance
     *
     * @return HSMDevice instance
     */
    HSMDevice getHSMDevice();

    /**
     * get GPIO instance
     *
     * @return GPIO instance
     */
    GpioDriver getGpioDriver();

    /**
     * get Card Emulation instance
     *
     * @return Card Emulation instance
     */
    CardEmulationHandler getCardEmulationHandler();

    /**
     * Install External Application
     *
     * @param appPackageName
     * @param listener
     */
    @Deprecated
    int installApp(String appPackageName, OnAppOperatListener listener);

    /**
     * Uninstall External Application
     *
     * @param appPackageName
     * @param listener
     */
    @Deprecated
    int uninstallApp(String appPackageName, OnAppOperatListener listener);

    /**
     * get CPU card handler instance
     *
     * @param slotType
     * @return CPUCardHandler instance.
     */
    CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slotType);

    /**
     * get memory card handler instance
     *
     * @param slotType
     * @return MemoryCardHandler instance.
     */
    MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum slotType);

    /**
     * get device info
     *
     * @return DeviceInfo
     */
    DeviceInfo getDeviceInfo();

    /**
     * get platform instance
     *
     * @return Platform
     */
    Platform getPlatform();

    /**
     * get mdb serial instance
     *
     * @return MdbSerialPortDriver implement
     */
    MdbSerialPortDriver getMdbSerialPortDriver();

    /**
     * get mdb led instance
     *
     * @return MdbLEDDriver implement
     */
    MdbLEDDriver getMdbLEDDriver();

    /**
     * get NTAG card handler instance
     *
     * @return NTAGCardHandler implement
     */
    NTAGCardHandler getNTAGCardHandler();

    /**
     * get face device instance
     *
     * @return FaceDevice implement
     */
    FaceDevice getFaceDevice();
}
