package com.example.android.dataterminalcollection;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Prober for scanners the default table does not know. Every VID/PID passed to setVID_PID is kept
 * in one static table, so a later getCustomProber sees it, and is driven as CDC-ACM.
 */
public class CustomProber {

    /**
     * The table is static, so every instance adds to it and entries last for the life of the
     * process.
     */
    private static final ProbeTable customTable = new ProbeTable();

    /**
     * This is an instance method, but it writes to the shared static table.
     */
    public void setVID_PID(int VID, int PID) {
        customTable.addProduct(VID, PID, CdcAcmSerialDriver.class);
    }

    public static UsbSerialProber getCustomProber() {
        return new UsbSerialProber(customTable);
    }
}
