/*
 * Stand-in for the usb-serial-for-android library (not served by the package registries): a small
 * replacement with only the members the app calls, doing the USB work through UsbManager and
 * UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    int STOPBITS_1 = 1;

    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Returns the number of bytes read, 0 when nothing arrived within timeout milliseconds. */
    int read(byte[] dest, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setRTS(boolean value) throws IOException;
}
