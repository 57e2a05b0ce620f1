/*
 * Stand-in for the usb-serial-for-android library (not served by the package registries): a small
 * replacement with only the members the app calls, doing the USB work through UsbManager and
 * UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Maps a vendor and product id pair to the driver class that serves it. */
public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> probeTable = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        probeTable.put(key(vendorId, productId), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return probeTable.get(key(vendorId, productId));
    }

    private static long key(int vendorId, int productId) {
        return ((long) vendorId << 32) | (productId & 0xffffffffL);
    }
}
