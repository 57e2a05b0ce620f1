/*
 * Stand-in for the usb-serial-for-android library (not served by the package registries): a small
 * replacement with only the members the app calls, doing the USB work through UsbManager and
 * UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one attached USB device and its serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
