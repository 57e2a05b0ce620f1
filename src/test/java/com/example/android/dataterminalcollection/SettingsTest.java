/*
 * Tests three things: the settings screen persists what it is given and the other screens act on
 * it; FileManager can browse to a CSV and hand it back so the database screen imports it; and the
 * manual page loads. FileManager is started from the intent the settings screen fires, and its
 * result is fed back by hand with receiveResult. The intent is kept in a field between those two
 * steps. External storage and the write permission are set up so FileManager lists real folders
 * from the temporary directory.
 */
package com.example.android.dataterminalcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsWrittenHereAreTheOnesTheOtherScreensRead() {
        ActivityController<AppSettings> controller = Screens.fromLauncher(R.id.settings_button, AppSettings.class);
        ((EditText) controller.get().findViewById(R.id.prefix_edit_text)).setText("22");
        ((Switch) controller.get().findViewById(R.id.switch_new_product)).setChecked(true);
        ((Switch) controller.get().findViewById(R.id.switch_search_db_vt)).setChecked(true);
        // The test relies on destroying the screen to save the typed prefix and the switches
        // before reopening.
        controller.pause().stop().destroy();

        // A fresh instance must show the saved values.
        AppSettings reopened = Screens.fromLauncher(R.id.settings_button, AppSettings.class).get();
        assertEquals("22", text(reopened, R.id.prefix_edit_text));
        assertTrue(((Switch) reopened.findViewById(R.id.switch_new_product)).isChecked());

        ScanningOptions scanning = Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class).get();
        // With database lookup switched on, the scanning screen shows its text for that mode.
        assertEquals(scanning.getString(R.string.scan_mode_db_vt), text(scanning, R.id.text_view_scanning));

        ViewTheDatabaseRecyclerView database =
                Screens.fromLauncher(R.id.database_button, ViewTheDatabaseRecyclerView.class).get();
        // The floating button is expected to be visible because the new-product switch was turned
        // on.
        assertEquals(View.VISIBLE, database.findViewById(R.id.fab).getVisibility());
        database.findViewById(R.id.scanner_image_button_db).performClick();
        // Returns a weighted scan to the database screen's scanner button; with prefix 22, the
        // search box gets only the product code 2212345.
        shadowOf(database).receiveResult(shadowOf(database).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "2212345015002"));
        assertEquals("2212345", text(database, R.id.search_edit_text));
    }

    /**
     * Kept so the FileManager result can be delivered back against the intent that asked for it.
     */
    private Intent fileManagerIntent;

    @Before
    public void externalStorage() {
        // Gives Environment an external storage directory for FileManager to use.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** Settings' button opens FileManager in the folder of the last chosen file. */
    private FileManager fileManagerFrom(AppSettings settings, File lastChosen) {
        // Granted up front so FileManager does not need to ask for storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The last chosen path decides where FileManager starts; the file itself need not exist,
        // as archive/old.csv shows.
        Screens.settings().edit().putString("Путь к файлу", lastChosen.getAbsolutePath()).commit();
        settings.findViewById(R.id.choose_file_button).performClick();
        fileManagerIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(FileManager.class.getName(), fileManagerIntent.getComponent().getClassName());
        return Robolectric.buildActivity(FileManager.class, fileManagerIntent).setup().get();
    }

    private static List<String> rows(FileManager fileManager) {
        ListAdapter adapter = ((ListView) fileManager.findViewById(R.id.list_view_file_manager)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a FileManagerLineView, and its name is what the list shows.
            names.add(((FileManagerLineView) adapter.getItem(i)).getNamesFile());
        }
        return names;
    }

    private static void pick(FileManager fileManager, String name) {
        ListView list = fileManager.findViewById(R.id.list_view_file_manager);
        // Clicks by position; a name that is not in the list gives index -1.
        list.performItemClick(null, rows(fileManager).indexOf(name), 0);
    }

    private File importFolder() throws Exception {
        // A folder with one subfolder, one CSV in CP1251 and one non-CSV file, which is enough to
        // test navigation, import and the format check.
        File dir = folder.newFolder("import");
        new File(dir, "archive").mkdir();
        Files.write(new File(dir, "goods.csv").toPath(),
                "31;Чай чёрный;150,00;4631000000001;6;шт\r\n".getBytes(Charset.forName("CP1251")));
        Files.write(new File(dir, "notes.txt").toPath(), "-".getBytes());
        return dir;
    }

    @Test
    public void csvPickedInFileManagerArrivesInSettingsAndIsImported() throws Exception {
        File dir = importFolder();
        AppSettings settings = Screens.fromLauncher(R.id.settings_button, AppSettings.class).get();
        FileManager fileManager = fileManagerFrom(settings, new File(dir, "archive/old.csv"));
        // FileManager opens in the parent folder of the last chosen file.
        assertEquals(new File(dir, "archive").getAbsolutePath(), text(fileManager, R.id.title_manager));

        // The .. row moves up one level.
        pick(fileManager, "..");
        assertEquals(dir.getAbsolutePath(), text(fileManager, R.id.title_manager));
        // Expected order: the up row, the folder, then the files.
        assertEquals(List.of("..", "archive", "goods.csv", "notes.txt"), rows(fileManager));

        pick(fileManager, "goods.csv");
        // Confirming the pick finishes FileManager with its result.
        Screens.answerYes();
        assertTrue(fileManager.isFinishing());
        // Robolectric does not pass results between separately built activities, so the result
        // code and intent are handed to settings here.
        shadowOf(settings).receiveResult(fileManagerIntent,
                shadowOf(fileManager).getResultCode(), shadowOf(fileManager).getResultIntent());
        // Settings shows the chosen file's name and its full path.
        assertEquals("goods.csv", text(settings, R.id.file_name_text_view));
        assertEquals(new File(dir, "goods.csv").getAbsolutePath(), text(settings, R.id.file_path_text_view));

        ViewTheDatabaseRecyclerView database =
                Screens.fromLauncher(R.id.database_button, ViewTheDatabaseRecyclerView.class).get();
        // After confirmation, the upload menu item imports from the chosen file, and the first
        // product is the CSV row.
        shadowOf(database).clickMenuItem(R.id.upload_db);
        Screens.answerYes();
        assertEquals("Чай чёрный", database.product.get(0).getProduct());
    }

    @Test
    public void anotherFileGivesTheFormatWarning() throws Exception {
        File dir = importFolder();
        AppSettings settings = Screens.fromLauncher(R.id.settings_button, AppSettings.class).get();
        FileManager fileManager = fileManagerFrom(settings, new File(dir, "goods.csv"));
        pick(fileManager, "notes.txt");
        Screens.answerYes();
        // Picking a non-CSV file shows a warning naming the file, and FileManager stays open.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Расширение файла: \"notes.txt\" не соответствует формата (CSV)",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertFalse(fileManager.isFinishing());
    }

    @Test
    public void refusedStoragePermissionClosesFileManager() {
        FileManager fileManager = Robolectric.buildActivity(FileManager.class).setup().get();
        // Request code 101 with the permission denied must close FileManager.
        fileManager.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(fileManager.isFinishing());
    }

    @Test
    public void manualShowsItsPage() throws Exception {
        ManualActivity manual = Screens.fromLauncher(R.id.manual_button, ManualActivity.class).get();
        // The manual is a bundled asset loaded through the android_asset URL.
        assertEquals("file:///android_asset/manual_app.html",
                shadowOf((android.webkit.WebView) manual.findViewById(R.id.web_view_manual)).getLastLoadedUrl());
        try (InputStream page = manual.getAssets().open("manual_app.html")) {
            // Also checks that the asset exists, reads as UTF-8 and contains the expected word.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Инструкция"));
        }
    }
}
