/*
 * Robolectric tests of the product database screen, each starting it from the launcher over a
 * table seeded with three rows. Tests drive the UI (search box, product cards, swipes, options
 * menu, camera scan) and then check the shown list, through the screen's product field, and the
 * stored table, read directly through DBHelper. Import tests write a CP1251 CSV into a temporary
 * folder and point the import-file settings at it; export tests read the file written under
 * Download. Screens supplies launching, settings, waiting and dialog confirmation.
 */
package com.example.android.dataterminalcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseScreenTest {

    /**
     * Deleted after each test, so every csv call can use the name import.csv again.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ids kept from insertion so a row can be read back by _id after its position in the list
     * changes.
     */
    private long milkId;
    private long sugarId;

    @Before
    public void fillTable() {
        // Seed: milk at 3 pieces, sugar at 2 pieces and a weighed cheese at 1,250 кг, whose code
        // 2212345 is also its barcode and the highest code.
        milkId = Screens.insertProduct(1001, "Молоко пастеризованное 1л", "4600000000017", "шт", "3");
        sugarId = Screens.insertProduct(1002, "Сахар песок", "4600000000024", "шт", "2");
        Screens.insertProduct(2212345, "Сыр весовой", "2212345", "кг", "1,250");
    }

    private ViewTheDatabaseRecyclerView open() {
        // Goes through MainActivity's button, so the launcher intent is exercised too.
        return Screens.fromLauncher(R.id.database_button, ViewTheDatabaseRecyclerView.class).get();
    }

    private static List<String> shownProducts(ViewTheDatabaseRecyclerView screen) {
        List<String> names = new ArrayList<>();
        for (ProductLineView line : screen.product) {
            names.add(line.getProduct());
        }
        return names;
    }

    /**
     * Reads the table directly, bypassing the screen; returns null when no row has that _id, which
     * the deletion test checks.
     */
    private static String stored(String column, long id) {
        SQLiteDatabase db = new DBHelper(Screens.context()).getReadableDatabase();
        try (Cursor c = db.rawQuery("select " + column + " from products where _id = ?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static long count() {
        // Counts rows in products, apart from what the list shows.
        return android.database.DatabaseUtils.queryNumEntries(
                new DBHelper(Screens.context()).getReadableDatabase(), "products");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the Snackbar's action view exists before clicking it, then passes once more
     * through Screens.waitFor before the caller reads the table.
     */
    private static void clickSnackbarUndo(Activity screen) {
        Screens.waitFor(() -> screen.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.waitFor(() -> true);
    }

    @Test
    public void listsEveryProduct() {
        ViewTheDatabaseRecyclerView screen = open();
        // Adapter count and laid-out child count are both 3: every seeded row is bound, not only
        // counted.
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals(3, screen.recyclerView.getChildCount());
    }

    @Test
    public void searchFiltersByNameWordsBarcodeOrCodeAndCancelClears() {
        ViewTheDatabaseRecyclerView screen = open();
        EditText search = screen.findViewById(R.id.search_edit_text);
        // A query of two words found apart in the name still matches the milk row.
        search.setText("Молоко 1л");
        assertEquals(List.of("Молоко пастеризованное 1л"), shownProducts(screen));
        // "00024" appears only inside the sugar barcode, so a barcode fragment matches.
        search.setText("00024");
        assertEquals(List.of("Сахар песок"), shownProducts(screen));
        // "221234" is the start of the cheese's code and barcode.
        search.setText("221234");
        assertEquals(List.of("Сыр весовой"), shownProducts(screen));
        // DBHelper.fetchRecordsByQuery gives the same single row for the barcode fragment, checked
        // apart from the UI.
        try (Cursor c = new DBHelper(Screens.context()).fetchRecordsByQuery("00024")) {
            assertEquals(1, c.getCount());
        }
        // Cancel shows while the box has text; clicking it clears the filter and hides the button
        // as INVISIBLE, not GONE.
        View cancel = screen.findViewById(R.id.cancel_image_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertEquals(3, shownProducts(screen).size());
        assertEquals(View.INVISIBLE, cancel.getVisibility());
    }

    private String addOnCard(ViewTheDatabaseRecyclerView screen, int position, String amount) {
        // The row may not be bound yet after a rebind, so the holder is awaited before clicking.
        Screens.waitFor(() -> screen.recyclerView.findViewHolderForAdapterPosition(position) != null);
        screen.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        AlertDialog card = latestDialog();
        ((EditText) card.findViewById(R.id.quantity_edit_text_card)).setText(amount);
        card.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reads back the stored quantity of the row at that position, found by its id.
        return stored("quantity", screen.product.get(position).getId());
    }

    @Test
    public void productCardAddsTheAmountToTheStoredQuantity() {
        ViewTheDatabaseRecyclerView screen = open();
        // 3 stored plus 2 entered is stored as "5", without the decimals a fractional sum gets.
        assertEquals("5", addOnCard(screen, 0, "2"));
        assertEquals("5", stored("quantity", milkId));
    }

    @Test
    public void productCardRoundsWeightToThreeDecimalsAndPiecesToTwo() {
        ViewTheDatabaseRecyclerView screen = open();
        // Cheese in кг: 1,250 + 0.5 = "1,750" with three decimals; sugar in шт: 2 + 0.5 = "2,50"
        // with two; then 1,750 + "0,5" = "2,250", so a comma is accepted as input as well as a
        // point.
        assertEquals("1,750", addOnCard(screen, 2, "0.5"));
        assertEquals("2,50", addOnCard(screen, 1, "0.5"));
        assertEquals("2,250", addOnCard(screen, 2, "0,5"));
    }

    @Test
    public void productCardRefusesAnEmptyAmount() {
        ViewTheDatabaseRecyclerView screen = open();
        // Saving with no amount entered must show the toast, keep the card open and leave the
        // stored 3 untouched.
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog card = latestDialog();
        card.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Сохранить нельзя. Не заполнено поле \"Ввод кол-ва:\"", ShadowToast.getTextOfLatestToast());
        assertTrue(card.isShowing());
        assertEquals("3", stored("quantity", milkId));
    }

    /**
     * unit is the spinner index, and index 1 stores "кг" as the next test shows; the card is
     * returned so the caller can check whether saving closed it.
     */
    private AlertDialog newProductCard(ViewTheDatabaseRecyclerView screen, String name, String price, int unit) {
        screen.findViewById(R.id.fab).performClick();
        AlertDialog card = latestDialog();
        ((EditText) card.findViewById(R.id.product_edit_text_card)).setText(name);
        ((EditText) card.findViewById(R.id.price_edit_text_card)).setText(price);
        ((Spinner) card.findViewById(R.id.spinner_unit)).setSelection(unit);
        // Gives the spinner selection a pass through Screens.waitFor before the positive button is
        // pressed.
        Screens.waitFor(() -> true);
        card.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return card;
    }

    @Test
    public void floatingButtonAddsAProductWithTheNextCode() {
        // The FAB shows only with the new-product setting on, so it is written before the screen
        // opens.
        Screens.settings().edit().putBoolean("Переключатель новый товар", true).commit();
        ViewTheDatabaseRecyclerView screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());
        // A closed card means the save was accepted; the new code is 2212346, one above the
        // highest seeded code 2212345.
        assertFalse(newProductCard(screen, "Хлеб", "45,00", 1).isShowing());
        SQLiteDatabase db = new DBHelper(Screens.context()).getReadableDatabase();
        try (Cursor c = db.rawQuery("select code, unit from products where product = ?", new String[]{"Хлеб"})) {
            assertTrue(c.moveToFirst());
            assertEquals(2212346, c.getLong(0));
            assertEquals("кг", c.getString(1));
        }
        // The list grows to 4 without reopening the screen.
        assertEquals(4, screen.product.size());
    }

    @Test
    public void productAddedAfterADeletionCarriesItsOwnRowId() {
        Screens.settings().edit().putBoolean("Переключатель новый товар", true).commit();
        ViewTheDatabaseRecyclerView screen = open();
        // With the milk row deleted first, the last list entry's id must still lead to the stored
        // "Хлеб" row.
        swipe(screen, 0, ItemTouchHelper.RIGHT);
        newProductCard(screen, "Хлеб", "45,00", 0);
        assertEquals("Хлеб", stored("product", screen.product.get(screen.product.size() - 1).getId()));
    }

    @Test
    public void newProductNeedsNameAndPriceAndTheButtonHidesWhenTheSettingIsOff() {
        Screens.settings().edit().putBoolean("Переключатель новый товар", true).commit();
        ViewTheDatabaseRecyclerView screen = open();
        // An empty name and then an empty price each keep the card open, and neither attempt adds
        // a row, so the count stays 3.
        assertTrue(newProductCard(screen, "", "45,00", 0).isShowing());
        assertEquals("Необходимо заполнить все поля в карточке товара.", ShadowToast.getTextOfLatestToast());
        assertTrue(newProductCard(screen, "Хлеб", "", 0).isShowing());
        assertEquals(3, count());

        Screens.settings().edit().putBoolean("Переключатель новый товар", false).commit();
        // With the setting off, a newly opened screen hides the FAB as INVISIBLE.
        assertEquals(View.INVISIBLE, open().findViewById(R.id.fab).getVisibility());
    }

    /**
     * Calls SwipeController.onSwiped directly instead of a touch gesture, then confirms the dialog
     * the swipe opens.
     */
    private static void swipe(ViewTheDatabaseRecyclerView screen, int position, int direction) {
        RecyclerView.ViewHolder row = screen.recyclerView.findViewHolderForAdapterPosition(position);
        screen.swipeController.onSwiped(row, direction);
        Screens.answerYes();
    }

    @Test
    public void swipeLeftResetsTheQuantityAndUndoPutsItBack() {
        ViewTheDatabaseRecyclerView screen = open();
        swipe(screen, 0, ItemTouchHelper.LEFT);
        // A left swipe stores "" as the quantity, not "0"; undo brings back "3" in both the table
        // and the list row.
        assertEquals("", stored("quantity", milkId));
        clickSnackbarUndo(screen);
        assertEquals("3", stored("quantity", milkId));
        assertEquals("3", screen.product.get(0).getQuantity());
    }

    @Test
    public void swipeRightDeletesTheRowAndUndoRestoresItWithItsId() {
        ViewTheDatabaseRecyclerView screen = open();
        swipe(screen, 0, ItemTouchHelper.RIGHT);
        // After a right swipe the row is gone from the table (null) and the list (2 left); undo
        // puts it back at position 0 with its old _id, not a new one.
        assertEquals(null, stored("product", milkId));
        assertEquals(2, screen.product.size());
        clickSnackbarUndo(screen);
        assertEquals("Молоко пастеризованное 1л", stored("product", milkId));
        assertEquals(milkId, screen.product.get(0).getId());
    }

    @Test
    public void undoAfterTappingAnotherRowRestoresTheSwipedRow() {
        ViewTheDatabaseRecyclerView screen = open();
        // For each direction, opening and cancelling another row's card between swipe and undo
        // must not change what undo restores: milk's quantity comes back and sugar stays as it
        // was.
        for (int direction : new int[]{ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT}) {
            swipe(screen, 0, direction);
            Screens.waitFor(() -> screen.recyclerView.findViewHolderForAdapterPosition(1) != null);
            // Position 1 is sugar on the left pass, and cheese on the right pass because milk has
            // just been deleted.
            screen.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
            latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            clickSnackbarUndo(screen);
            assertEquals("3", stored("quantity", milkId));
            assertEquals("Сахар песок", stored("product", sugarId));
        }
    }

    private File csv(String... lines) throws Exception {
        File file = folder.newFile("import.csv");
        // Lines end in CRLF and the bytes are CP1251; the name and path go under the same
        // import-file keys AppSettings shows.
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(Charset.forName("CP1251")));
        Screens.settings().edit().putString("Имя файла", file.getName())
                .putString("Путь к файлу", file.getAbsolutePath()).commit();
        return file;
    }

    private static void menu(Activity screen, int item) {
        // Clicks the options item and answers the confirmation it opens.
        shadowOf(screen).clickMenuItem(item);
        Screens.answerYes();
    }

    @Test
    public void importReplacesTheTableAndSkipsShortRows() throws Exception {
        // Fields are code;name;price;barcode;quantity;unit. The middle line has only three fields
        // and is skipped, and the seeded rows are gone, so import replaces rather than appends;
        // quantity is "" because the reset setting defaults to on.
        csv("7;Кефир 1%;60,00;4607000000007;4;шт", "8;Плохая строка;1", "9;Гречка;90,00;4609000000009;2,5;кг");
        ViewTheDatabaseRecyclerView screen = open();
        menu(screen, R.id.upload_db);
        assertEquals(List.of("Кефир 1%", "Гречка"), shownProducts(screen));
        assertEquals("", screen.product.get(0).getQuantity());
    }

    @Test
    public void importKeepsTheFileQuantitiesWhenResetIsOff() throws Exception {
        csv("7;Кефир 1%;60,00;4607000000007;4;шт");
        // With reset off, the file's quantity 4 is kept.
        Screens.settings().edit().putBoolean("Переключатель сброс остатка при импорте", false).commit();
        ViewTheDatabaseRecyclerView screen = open();
        menu(screen, R.id.upload_db);
        assertEquals("4", screen.product.get(0).getQuantity());
    }

    @Test
    public void importOfAMissingFileKeepsTheTable() throws Exception {
        // The settings point at a file that no longer exists; the three old rows survive in both
        // table and list.
        csv("7;Кефир 1%;60,00;4607000000007;4;шт").delete();
        ViewTheDatabaseRecyclerView screen = open();
        menu(screen, R.id.upload_db);
        assertEquals(3, count());
        assertEquals(3, screen.product.size());
    }

    @Test
    public void importWithNoFileChosenShowsTheToast() {
        ViewTheDatabaseRecyclerView screen = open();
        // No import file is set, so only the toast appears and the table is unchanged.
        menu(screen, R.id.upload_db);
        assertEquals("Для загрузки товаров в БД, необходимо выбрать файл импорта в настройках приложения.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, count());
    }

    @Test
    public void exportWritesCodeAndQuantityToDownload() throws Exception {
        ViewTheDatabaseRecyclerView screen = open();
        menu(screen, R.id.download_db);
        // Exactly one file named products_, a date, an underscore and a four-digit time, .csv;
        // each line is code;quantity; with the stored text, e.g. "2212345;1,250;".
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("products_\\d{4}-\\d\\d-\\d\\d_\\d{4}\\.csv"));
        assertEquals(List.of("1001;3;", "1002;2;", "2212345;1,250;"), Files.readAllLines(files[0].toPath()));
    }

    @Test
    public void exportThatCannotBeWrittenIsReportedAndNotSaved() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[0]);   // a file, not a folder: no export fits there
        ViewTheDatabaseRecyclerView screen = open();
        menu(screen, R.id.download_db);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" не выгружен: "));
        // A failed export leaves the export-name setting unset, here still "".
        assertEquals("", Screens.settings().getString("Имя файла экспорта", ""));
    }

    @Test
    public void exportOfAnEmptyListIsRefusedAndClearEmptiesTheTable() {
        ViewTheDatabaseRecyclerView screen = open();
        // Clearing through the menu empties both table and list; the wait lets the RecyclerView
        // drop its rows before the empty list is exported.
        menu(screen, R.id.delete_db);
        assertEquals(0, count());
        assertEquals(0, screen.product.size());
        Screens.waitFor(() -> screen.recyclerView.getChildCount() == 0);
        menu(screen, R.id.download_db);
        assertEquals("Список с товарами пустой. Файл не выгружен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraScanFillsTheSearchBoxWithTheWeightedGoodsCode() {
        // With prefix "22", the 13-digit scan 2212345001500 starts with the prefix, and the search
        // box gets its first seven digits, 2212345, the cheese's code.
        Screens.settings().edit().putString("Префикс весового товара", "22").commit();
        ViewTheDatabaseRecyclerView screen = open();
        screen.findViewById(R.id.scanner_image_button_db).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        // The scan button starts CustomScannerActivity; its result comes back in the SCAN_RESULT
        // extra, the key the zxing capture activity returns.
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "2212345001500"));
        assertEquals("2212345", ((EditText) screen.findViewById(R.id.search_edit_text)).getText().toString());
        assertEquals(List.of("Сыр весовой"), shownProducts(screen));
    }
}
