/*
 * Stand-in for the usb-serial-for-android library (not served by the package registries): a small
 * replacement with only the members the app calls, doing the USB work through UsbManager and
 * UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** USB CDC-ACM (communications device class) driver with one port. */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new CdcAcmSerialPort());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            controlInterface = null;
            dataInterface = null;
            readEndpoint = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                    dataInterface = usbInterface;
                }
            }
            if (controlInterface == null || dataInterface == null) {
                throw new IOException("No CDC control and data interfaces");
            }
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the CDC interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                }
            }
            if (readEndpoint == null) {
                throw new IOException("No bulk IN endpoint");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            connection.releaseInterface(dataInterface);
            connection.releaseInterface(controlInterface);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Not open");
            }
            return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeout), 0);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Unlike the library, which throws IllegalArgumentException for a baud rate of zero or
            // below and for data bits outside 5 to 8, this stub puts any baud rate, data bits and
            // parity into the line coding unchecked.
            byte stopBitsByte;
            switch (stopBits) {
                case STOPBITS_1: stopBitsByte = 0; break;
                case 3: stopBitsByte = 1; break;   // 1.5 stop bits
                case 2: stopBitsByte = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsByte, (byte) parity, (byte) dataBits};
            sendAcmControlMessage(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            // Sends only the RTS bit, so every call also clears DTR; the library's port remembers
            // the DTR state set through setDTR and sends both bits together.
            sendAcmControlMessage(SET_CONTROL_LINE_STATE, value ? 0x2 : 0, null);
        }

        private void sendAcmControlMessage(int request, int value, byte[] data) throws IOException {
            if (connection == null) {
                throw new IOException("Not open");
            }
            int length = data == null ? 0 : data.length;
            if (connection.controlTransfer(USB_RT_ACM, request, value, controlInterface.getId(), data, length,
                    CONTROL_TIMEOUT) < 0) {
                throw new IOException("Control transfer failed: request " + request);
            }
        }
    }
}
