// Stand-in for usb-serial-for-android (not served), written from this project's callers: a USB
// CDC-ACM serial device. The port claims the device's data interface, sets the line coding on the
// control interface and moves bytes over the data interface's bulk endpoints through Android's
// UsbDeviceConnection (writes by bulk transfer, reads by a queued UsbRequest).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("already open");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) controlInterface = usbInterface;
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) dataInterface = usbInterface;
            }
            // Only the data interface is claimed; the library's CDC-ACM port also claims the
            // control interface and fails to open when it can't.
            if (dataInterface == null || !connection.claimInterface(dataInterface, true))
                throw new IOException("could not claim the data interface");
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                else writeEndpoint = endpoint;
            }
            if (readEndpoint == null || writeEndpoint == null) throw new IOException("no bulk endpoints");
            this.connection = connection;
        }

        /**
         * No argument checks: every stop-bits value other than STOPBITS_1 is sent as code 2 (two
         * stop bits), where the library rejects a baud rate of zero or less and unknown values.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            int index = controlInterface != null ? controlInterface.getId() : 0;
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, 5000) < 0)
                throw new IOException("setting the line coding failed");
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("not open");
            // One bulk transfer carries the whole array; the library's port writes in chunks of
            // its write buffer until every byte is sent.
            if (connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis) < 0)
                throw new IOException("write failed");
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("not open");
            if (readRequest == null) {
                readRequest = new UsbRequest();
                readRequest.initialize(connection, readEndpoint);
            }
            // One transfer brings at most one packet of the endpoint.
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!readRequest.queue(buffer, Math.min(dest.length, readEndpoint.getMaxPacketSize())) || connection.requestWait() == null)
                throw new IOException("read failed");
            return buffer.position();
        }

        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("not open");
            if (readRequest != null) readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
            readRequest = null;
        }
    }
}
