/*
 * Checks the USB serial scanner path through ScannerConnectionShadow, which the tests fill with
 * scans and read counters from. They cover the scanning screen's connection status and card, a
 * server lookup of a USB scan, the snackbar when no device is attached, the database screen's
 * search box, how often each screen opens the connection, and the settings switch. The shadow's
 * state is static, so each test clears it first. The USB setting is also turned on before any
 * screen opens.
 */
package com.example.android.dataterminalcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Replaces the scanner connection class with the shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerConnectionShadow.class)
public class UsbScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket serverSocket;

    @Before
    public void usbScannerSetting() {
        // Static fields outlive a test, so the scans, the connection count and the main-thread
        // flag are reset first.
        ScannerConnectionShadow.scans.clear();
        ScannerConnectionShadow.connections = 0;
        ScannerConnectionShadow.readOnMainThread = false;
        Screens.insertProduct(1001, "Молоко 1л", "4600000000017", "шт", "3");
        // Set before any screen starts, since the screens opened in these tests depend on it.
        Screens.settings().edit().putBoolean("Переключатель сканер шк usb serial", true).commit();
    }

    @After
    public void stopServer() throws Exception {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private static void scannerSends(String code) {
        // Queues one scan as raw bytes for the shadow to hand out.
        ScannerConnectionShadow.scans.add(code.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void scanningScreenShowsTheScannerAndOpensTheCardForEachScan() {
        ScannerConnectionShadow.attach(true);
        // The scan is queued before the screen opens, so it is waiting as soon as the screen
        // connects.
        scannerSends("4600000000017");
        ScanningOptions screen = Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class).get();
        // The status text carries the shadow's serial number.
        assertEquals("Сканер (USB Serial): Подключен. \nS/N: " + ScannerConnectionShadow.SERIAL,
                text(screen, R.id.text_view_status_connect_usb_scanner));
        // The scan reaches the screen from a background thread, hence the wait.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("4600000000017", text(screen, R.id.text_view_result_read_scanner));
        assertEquals("Молоко 1л", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.product_text_view_card_input_data)).getText().toString());
        // The flag must still be false, meaning the scan was not read on the main thread.
        assertFalse(ScannerConnectionShadow.readOnMainThread);
    }

    @Test
    public void scanningScreenInServerModeLooksTheScanUpOnTheServer() throws Exception {
        serverSocket = Screens.serverMode(folder, true);
        ScannerConnectionShadow.attach(true);
        scannerSends("4605000000011");
        // Only the launch is needed: the lookup goes to the server set up by serverMode, and
        // serverCard waits for its card.
        Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class);
        Dialog card = ScanningScreenTest.serverCard();
        assertEquals("Сок яблочный", ((TextView) card.findViewById(R.id.product_text_view_card_db_server))
                .getText().toString());
    }

    @Test
    public void noDeviceGivesTheSnackbarAndSwitchesTheSettingOff() {
        ScanningOptions screen = Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class).get();
        Screens.waitFor(() -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Сбой подключения: устройство не найдено",
                text(screen, com.google.android.material.R.id.snackbar_text));
        // getBoolean defaults to true here, so false can only come from the app writing the
        // setting off.
        assertFalse(Screens.settings().getBoolean("Переключатель сканер шк usb serial", true));
    }

    @Test
    public void databaseScreenFillsTheSearchBoxWithEachScan() {
        // A second product makes a one-row result show that the search was filtered to the scanned
        // barcode.
        Screens.insertProduct(1002, "Сахар песок", "4600000000024", "шт", "2");
        ScannerConnectionShadow.attach(true);
        scannerSends("4600000000024");
        ViewTheDatabaseRecyclerView screen =
                Screens.fromLauncher(R.id.database_button, ViewTheDatabaseRecyclerView.class).get();
        // Waits for the scan to arrive and fill the box.
        Screens.waitFor(() -> !text(screen, R.id.search_edit_text).isEmpty());
        assertEquals("4600000000024", text(screen, R.id.search_edit_text));
        assertEquals(1, screen.product.size());
        assertFalse(ScannerConnectionShadow.readOnMainThread);
    }

    @Test
    public void eachScreenOpensTheScannerOnceAndReleasesItWhenClosed() {
        ScannerConnectionShadow.attach(true);
        ActivityController<ViewTheDatabaseRecyclerView> database =
                Screens.fromLauncher(R.id.database_button, ViewTheDatabaseRecyclerView.class);
        // A pause and resume must not open a second connection.
        database.pause().resume();
        assertEquals(1, ScannerConnectionShadow.connections);
        database.pause().stop().destroy();
        // Closing may happen off the main thread, so the wait polls the shadow.
        Screens.waitFor(ScannerConnectionShadow::latestClosed);

        Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class).pause().stop().destroy();
        // A full lifecycle of the scanning screen adds exactly one connection.
        assertEquals(2, ScannerConnectionShadow.connections);
        Screens.waitFor(ScannerConnectionShadow::latestClosed);
    }

    @Test
    public void settingsUsbSwitchFindsTheScanner() {
        ScannerConnectionShadow.attach(false);
        // With the setting off, the switch starts unchecked, so setChecked(true) actually changes
        // it.
        Screens.settings().edit().putBoolean("Переключатель сканер шк usb serial", false).commit();
        AppSettings settings = Screens.fromLauncher(R.id.settings_button, AppSettings.class).get();
        ((Switch) settings.findViewById(R.id.switch_usb_serial)).setChecked(true);
        // The status text expected once the switch finds a serial USB device.
        assertEquals("Есть устройства с последовательным USB портом", text(settings, R.id.usb_status_text_view));
    }
}
