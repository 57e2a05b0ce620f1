/*
 * Drives the scanning screen under Robolectric through the launcher and feeds it camera results,
 * then checks the product card dialog, the stored quantity, the result colour and the toasts.
 * Products are inserted before each test, and local mode looks codes up in that table. Server mode
 * points the settings at a loopback port where either DatabaseServer or a one-shot socket thread
 * answers. Replies come from background threads that post to the main looper, so assertions on
 * them go through Screens.waitFor. The server socket kept in a field is closed after each test,
 * which ends its accepting thread.
 */
package com.example.android.dataterminalcollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ScanningScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Listening socket of whichever server a test starts; stopServer closes it so the accept loop
     * on its thread ends.
     */
    private ServerSocket serverSocket;
    /**
     * Row ids returned by the inserts in fillTable, used by stored to read back each product's
     * quantity.
     */
    private long milkId;
    private long cheeseId;

    @Before
    public void fillTable() {
        // The milk row starts at quantity 3, so one saved piece must read back as 4; the cheese
        // row's code equals its barcode and its quantity starts empty, so a saved weight is all it
        // holds.
        milkId = Screens.insertProduct(1001, "Молоко 1л", "4600000000017", "шт", "3");
        cheeseId = Screens.insertProduct(2212345, "Сыр весовой", "2212345", "кг", "");
    }

    @After
    public void stopServer() throws Exception {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private static ScanningOptions open() {
        return Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class).get();
    }

    /** The camera button starts the capture screen; its result comes back as the host returns it. */
    private static void cameraScan(ScanningOptions screen, String code) {
        // The capture screen may start only after work posted to the main looper has run, so this
        // polls before taking the intent.
        Screens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), capture.getComponent().getClassName());
        // Hands the code back as if the capture screen returned it under the SCAN_RESULT extra.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** Opens the screen and scans with the camera button. */
    private static ScanningOptions openAndScan(String code) {
        ScanningOptions screen = open();
        screen.findViewById(R.id.barcode_image_button).performClick();
        cameraScan(screen, code);
        return screen;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String stored(long id) {
        // Reads quantity as a string because the tests expect it stored with a comma decimal
        // separator; try-with-resources closes the cursor.
        try (Cursor c = new DBHelper(Screens.context()).getReadableDatabase().rawQuery(
                "select quantity from products where _id = ?", new String[]{String.valueOf(id)})) {
            // Expects exactly one row for the id; with no row, getString fails.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void cameraScanOfAPieceProductOpensTheCardAndSavesOnePiece() {
        ScanningOptions screen = openAndScan("4600000000017");
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Молоко 1л", text(card, R.id.product_text_view_card_input_data));
        // A piece product starts the card's quantity at 1.
        assertEquals("1", text(card, R.id.quantity_edit_text_card_input_data));
        Screens.answerYes();
        // The 3 already stored plus the 1 confirmed gives 4.
        assertEquals("4", stored(milkId));
        // A found code is shown in teal; the unknown-code test expects red for a miss.
        assertEquals(screen.getColor(R.color.teal_200),
                ((TextView) screen.findViewById(R.id.text_view_result_read_scanner)).getCurrentTextColor());
    }

    @Test
    public void weightedBarcodeGivesItsCodeAndSavesItsWeight() {
        // With the weighted prefix set to 22, a scan starting with 22 is read as code plus weight
        // instead of being looked up as a whole barcode.
        Screens.settings().edit().putString("Префикс весового товара", "22").commit();
        ScanningOptions screen = openAndScan("2212345015002");
        // The scan 2212345015002 splits into its first seven digits, 2212345, as the code, and the
        // next five, 01500, which are shown as 01.500 and carried to the card as 1.5.
        assertEquals("2212345", ((EditText) screen.findViewById(R.id.scan_edit_text)).getText().toString());
        assertEquals("01.500", ((EditText) screen.findViewById(R.id.ves_tov_edit_text)).getText().toString());
        assertEquals("1.5", text(ShadowDialog.getLatestDialog(), R.id.quantity_edit_text_card_input_data));
        Screens.answerYes();
        // The empty stored quantity plus 1.5 is saved with three decimals and a comma.
        assertEquals("1,500", stored(cheeseId));

        screen.findViewById(R.id.barcode_image_button).performClick();
        // A second scan of the same product must add to the stored amount, not replace it.
        cameraScan(screen, "2212345015002");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.quantity_edit_text_card_input_data)).setText("0,25");
        // The card accepts a comma in its input: the stored 1,500 plus the typed 0,25 gives 1,750.
        Screens.answerYes();
        assertEquals("1,750", stored(cheeseId));
    }

    @Test
    public void unknownCodeGivesTheToastAndTurnsTheResultRed() {
        ScanningOptions screen = openAndScan("4999999999999");
        // The toast text includes the scanned code.
        assertEquals("Товар по штрих-коду: 4999999999999 не найден.", ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getColor(R.color.red_500),
                ((TextView) screen.findViewById(R.id.text_view_result_read_scanner)).getCurrentTextColor());
    }

    @Test
    public void invertedScanButtonStartsTheInvertedCapture() {
        ScanningOptions screen = open();
        screen.findViewById(R.id.inverted_scan_button).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.journeyapps.barcodescanner.CaptureActivity.class.getName(),
                capture.getComponent().getClassName());
        // The inverted button passes SCAN_TYPE 1 to the library's capture activity instead of
        // starting CustomScannerActivity.
        assertEquals(1, capture.getIntExtra("SCAN_TYPE", 0));
    }

    /**
     * Package-private so UsbScannerTest can reuse it.
     */
    static Dialog serverCard() {
        // A reply arrives on a background thread and an earlier dialog may still be the latest
        // one, so this waits for a dialog that holds the server card's code view.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.code_text_view_card_db_server) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void serverModeConnectsScansAndShowsTheServerCard() throws Exception {
        // Server mode serves one CSV row for barcode 4605000000011, and the card must show each of
        // its six columns as sent.
        serverSocket = Screens.serverMode(folder, true);
        openAndScan("4605000000011");
        Dialog card = serverCard();
        assertEquals("5001", text(card, R.id.code_text_view_card_db_server));
        assertEquals("Сок яблочный", text(card, R.id.product_text_view_card_db_server));
        assertEquals("120,00", text(card, R.id.price_text_view_card_db_server));
        assertEquals("4605000000011", text(card, R.id.barcode_text_view_card_db_server));
        assertEquals("шт", text(card, R.id.unit_text_view_card_db_server));
        assertEquals("7", text(card, R.id.quantity_text_view_card_db_server));
    }

    @Test
    public void serverModeSwitchedOnAfterTheScreenOpenedStillReachesTheServer() throws Exception {
        ScanningOptions screen = open();
        // Server mode is switched on after onCreate, so this expects the screen to read the
        // setting at scan time rather than when it opened.
        serverSocket = Screens.serverMode(folder, true);
        screen.findViewById(R.id.barcode_image_button).performClick();
        cameraScan(screen, "4605000000011");
        assertEquals("Сок яблочный", text(serverCard(), R.id.product_text_view_card_db_server));
    }

    @Test
    public void serverAnswerOfANewlineGivesTheNotFoundToast() throws Exception {
        serverSocket = Screens.serverMode(folder, true);
        openAndScan("4999999999999");
        // The server answers a bare newline when no barcode contains the code, and the screen must
        // treat that as not found.
        Screens.waitFor(() -> "Товар по штрих-коду: 4999999999999 не найден.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A server on loopback that reads one code, waits, then sends the reply, or resets the
     * connection when the reply is null.
     */
    private void replyingServer(long delay, String reply) throws Exception {
        // Port 0 picks a free loopback port. The field is copied to a local so the thread keeps
        // this socket even after stopServer and a later call replace the field.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = serverSocket;
        // Errors are swallowed because stopServer may close the socket while the thread is still
        // waiting in accept.
        new Thread(() -> {
            try (Socket client = listening.accept()) {
                // A single read takes the code the app sends; its length is not checked.
                client.getInputStream().read(new byte[4096]);
                // The delay holds the reply back to test how long the app waits.
                Thread.sleep(delay);
                if (reply == null) {
                    // A zero linger time makes the close at the end of try-with-resources send a
                    // reset instead of a normal end of stream.
                    client.setSoLinger(true, 0);
                } else {
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            }
        }).start();
        // Writes the same server-mode settings as Screens.serverMode, pointing at this port.
        Screens.serverSettings(serverSocket.getLocalPort());
    }

    @Test
    public void serverAnsweringAfterTwoSecondsStillShowsItsCard() throws Exception {
        // The 2500 ms delay is longer than two seconds, and the card is still expected to appear.
        replyingServer(2500, "{\"code\":\"5001\",\"product\":\"Сок яблочный\",\"price\":\"120,00\","
                + "\"barcode\":\"4605000000011\",\"quantity\":\"7\",\"unit\":\"шт\"}");
        openAndScan("4605000000011");
        assertEquals("Сок яблочный", text(serverCard(), R.id.product_text_view_card_db_server));
    }

    @Test
    public void resetOrGarbledServerRepliesAreReported() throws Exception {
        // A reset connection is expected to be reported as server not found.
        replyingServer(0, null);
        openAndScan("4605000000011");
        Screens.waitFor(() -> "Сервер не найден.".equals(ShadowToast.getTextOfLatestToast()));
        // Closes the first listener before replyingServer overwrites the field.
        stopServer();
        // A truncated JSON object must give the bad-data toast instead.
        replyingServer(0, "{\"code\":\"5001\",\"prod");
        openAndScan("4605000000011");
        Screens.waitFor(() -> "Не корректно считаны данные".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noServerGivesServerNotFound() throws Exception {
        serverSocket = Screens.serverMode(folder, false);
        ScanningOptions screen = open();
        screen.findViewById(R.id.barcode_image_button).performClick();
        // With nothing listening, the camera button is expected to show this toast and never start
        // the capture screen.
        Screens.waitFor(() -> "Сервер не найден.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }
}
