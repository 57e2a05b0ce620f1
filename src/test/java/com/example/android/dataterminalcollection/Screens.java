/*
 * Shared Robolectric helpers for the screen tests: opening a screen by clicking its launcher
 * button, reading and writing the app's settings, inserting products through DBHelper, pointing
 * server mode at a loopback port, and pumping the main looper until a condition holds. Tests that
 * depend on server replies rely on waitFor, because those replies come from other threads.
 */
package com.example.android.dataterminalcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import storeserver.DatabaseServer;

/** Test helpers: screens opened as the launcher opens them, settings, products, waiting. */
final class Screens {

    private Screens() {
    }

    /** Starts the launcher, clicks the button and starts the screen it asked for. */
    static <T extends Activity> ActivityController<T> fromLauncher(int buttonId, Class<T> screen) {
        // setup takes the launcher through create, start and resume so its buttons are wired.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(buttonId).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Fails early if the button started a different screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building the target from the launcher's own intent carries over any extras the button
        // set, and setup takes the target to resumed.
        return Robolectric.buildActivity(screen, started).setup();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        // The same preferences file the app's screens read.
        return context().getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
    }

    static long insertProduct(long code, String product, String barcode, String unit, String quantity) {
        // Price is fixed at 10,00; the returned value is the new row's id.
        return new DBHelper(context()).insertTable(code, product, "10,00", barcode, unit, quantity);
    }

    /**
     * Points the settings at a loopback port in server mode: the database server stand-in serves
     * one product there, or nothing listens.
     */
    static ServerSocket serverMode(TemporaryFolder folder, boolean running) throws Exception {
        // Binds a free loopback port first, so a port number exists even when nothing will listen
        // on it.
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = serverSocket.getLocalPort();
        if (running) {
            File csv = folder.newFile("server.csv");
            // One row in the app's import layout, code;product;price;barcode;quantity;unit,
            // encoded in CP1251 as DatabaseServer reads it.
            Files.write(csv.toPath(), "5001;Сок яблочный;120,00;4605000000011;7;шт\r\n"
                    .getBytes(Charset.forName("CP1251")));
            // serve keeps accepting until the test closes the returned socket.
            new Thread(() -> new DatabaseServer(csv).serve(serverSocket)).start();
        } else {
            // Closing leaves the port without a listener, so connecting to it fails.
            serverSocket.close();
        }
        serverSettings(port);
        return serverSocket;
    }

    static void serverSettings(int port) {
        settings().edit().putBoolean("Поиск товара в БД VT", true)
                .putString("IP адрес сервера", "127.0.0.1")
                .putString("Порт сервера", String.valueOf(port)).commit();
    }

    /** Presses the positive button of the dialog shown last. */
    static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition idles the main looper once, running whatever the click posted.
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each idle runs the queued main-thread tasks before the check, which is how work
            // posted by background threads gets done.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets background threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in time");
    }
}
