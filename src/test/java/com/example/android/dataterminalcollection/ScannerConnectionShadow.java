package com.example.android.dataterminalcollection;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in for the USB barcode scanner: a CDC-ACM device whose connection answers bulk IN
 * transfers with the codes the test queues (Robolectric's own shadow only records outgoing data).
 * Only the connection opened last is fed, while it is open, from the scans queued since the scanner
 * was attached, so read loops left by earlier screens just time out. It counts the connections
 * opened, and notes a read on the main thread.
 */
@Implements(UsbDeviceConnection.class)
public class ScannerConnectionShadow extends ShadowUsbDeviceConnection {

    /**
     * Statics are shared by every connection and every test in the run.
     */
    static final String SERIAL = "SN-0001";
    static volatile BlockingQueue<byte[]> scans = new LinkedBlockingQueue<>();
    private static volatile ScannerConnectionShadow latest;
    static volatile int connections;
    static volatile boolean readOnMainThread;
    private volatile boolean closed;
    private BlockingQueue<byte[]> queue;

    /** Attaches the scanner to the UsbManager, with or without the app's permission to use it. */
    static UsbDevice attach(boolean permission) {
        // A CDC-ACM layout: a control interface with an interrupt IN endpoint (0x83) and a data
        // interface with bulk IN 0x81 and OUT 0x02. The 0x80 bit of an address marks IN.
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "scanner", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1eab, 0x0d06,
                UsbConstants.USB_CLASS_COMM, 0, 0, "Scanner", "Barcode scanner", "1.0",
                new UsbConfiguration[]{configuration}, SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        UsbManager usbManager = (UsbManager) Screens.context().getSystemService(Context.USB_SERVICE);
        // With permission false, the device is still listed but not granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        latest = null;   // no connection to it yet: loops of earlier tests' screens take no scan,
        scans = new LinkedBlockingQueue<>();   // not even one they are already waiting for
        return device;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // A driver claims more than one interface per connection, so this counts connections, not
        // claims.
        if (latest != this) {
            latest = this;
            // The queue is bound at first claim, so a later attach, which replaces scans, never
            // feeds this connection.
            queue = scans;
            connections++;
        }
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    protected void close() {
        // Only marks the connection closed, so its reads stop taking scans.
        closed = true;
    }

    static boolean latestClosed() {
        // Call only after a connection has been claimed since the last attach, or latest is null.
        return latest.closed;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Writes go to Robolectric's recording, unchanged.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        // The flag uses |=, so once set it stays set until a test resets it.
        readOnMainThread |= Looper.getMainLooper().isCurrentThread();
        try {
            // The timeout is honoured in 20 ms steps, and -1 means no data. A timeout of 0 returns
            // -1 at once.
            for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; ) {
                byte[] scan = this == latest && !closed ? queue.poll(20, TimeUnit.MILLISECONDS) : null;
                if (scan != null) {
                    // The caller's buffer must be at least as long as the queued scan.
                    System.arraycopy(scan, 0, buffer, 0, scan.length);
                    return scan.length;
                }
                // Stale or closed connections sleep instead of polling, so they never take a scan
                // meant for the latest one.
                if (this != latest || closed) {
                    Thread.sleep(20);
                }
            }
            return -1;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected String getSerial() {
        return SERIAL;
    }
}
