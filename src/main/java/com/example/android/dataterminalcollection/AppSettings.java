/*
 * Settings screen that loads the saved preferences into three text fields, four switches and four
 * labels when it opens, and writes the text fields and switches back in onPause. The import-file
 * labels are filled first from the preferences and then from the path FileManager returns through
 * fileManagerLauncher. Turning the USB switch on runs findUsbScanner, which hands the system
 * UsbManager to USBSerialDevices, shows its STATUS and asks for USB permission. The key strings
 * are the ones the reading screens and DatabaseScreenTest use, so a value here must stay identical
 * to theirs.
 */
package com.example.android.dataterminalcollection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Settings screen: every key in "APP_SETTINGS" that the other screens read. Text fields and
 * switches are saved when the screen is left; the import file comes from FileManager.
 */
public class AppSettings extends AppCompatActivity {

    /**
     * Keys into the "APP_SETTINGS" preferences; DatabaseScreenTest writes the same literal
     * strings, so changing a value here cuts the stored setting off from the code that reads it.
     */
    final String PREFIX_VES_PRODUCT = "Префикс весового товара";
    final String SEARCH_PROD_DB_VT = "Поиск товара в БД VT";
    final String SWITCH_SCANNER_USB_SERIAL = "Переключатель сканер шк usb serial";
    final String SWITCH_NEW_PRODUCT = "Переключатель новый товар";
    final String SWITCH_RESET_QUANTITY = "Переключатель сброс остатка при импорте";
    final String IP_DB_SERVER = "IP адрес сервера";
    final String PORT_DB_SERVER = "Порт сервера";
    final String NAME_FILES = "Имя файла";
    final String NAME_PATH = "Путь к файлу";
    final String NAME_FILES_EXPORT = "Имя файла экспорта";
    final String NAME_PATH_EXPORT = "Путь к файлу экспорта";

    /**
     * Set in onCreate and used again in onPause, so onPause depends on onCreate having run first.
     */
    SharedPreferences mSharedPref;
    /**
     * One instance for the screen's life; findUsbScanner gives it the UsbManager on each call
     * before reading its STATUS and deviceStatus.
     */
    USBSerialDevices usbSerialDevices = new USBSerialDevices();

    private EditText prefixEdit;
    private EditText ipEdit;
    private EditText portEdit;
    private Switch switchSearchDbVt;
    private Switch switchUsbSerial;
    private Switch switchNewProduct;
    private Switch switchResetQuantity;
    private TextView fileNameText;
    private TextView filePathText;

    // The path FileManager returns under THIEF, shown with the file's name.
    private final ActivityResultLauncher<Intent> fileManagerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled picker or a result without data leaves both labels as they were.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String path = result.getData().getStringExtra(FileManager.THIEF);
                    filePathText.setText(path);
                    // Only the last path segment is shown as the name, e.g.
                    // "/sdcard/Download/goods.csv" gives "goods.csv".
                    fileNameText.setText(new File(path).getName());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.app_settings);
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);

        prefixEdit = findViewById(R.id.prefix_edit_text);
        ipEdit = findViewById(R.id.ip_edit_text);
        portEdit = findViewById(R.id.port_edit_text);
        switchSearchDbVt = findViewById(R.id.switch_search_db_vt);
        switchUsbSerial = findViewById(R.id.switch_usb_serial);
        switchNewProduct = findViewById(R.id.switch_new_product);
        switchResetQuantity = findViewById(R.id.switch_reset_quantity);
        fileNameText = findViewById(R.id.file_name_text_view);
        filePathText = findViewById(R.id.file_path_text_view);
        // The export labels stay local because nothing changes them after onCreate; they only
        // display what was stored.
        TextView exportNameText = findViewById(R.id.export_name_text_view);
        TextView exportPathText = findViewById(R.id.export_path_text_view);

        // Defaults are the ones the reading screens use.
        prefixEdit.setText(mSharedPref.getString(PREFIX_VES_PRODUCT, ""));
        ipEdit.setText(mSharedPref.getString(IP_DB_SERVER, ""));
        portEdit.setText(mSharedPref.getString(PORT_DB_SERVER, ""));
        switchSearchDbVt.setChecked(mSharedPref.getBoolean(SEARCH_PROD_DB_VT, false));
        switchUsbSerial.setChecked(mSharedPref.getBoolean(SWITCH_SCANNER_USB_SERIAL, false));
        switchNewProduct.setChecked(mSharedPref.getBoolean(SWITCH_NEW_PRODUCT, false));
        // The reset switch alone defaults to on, so an import with no saved choice drops the
        // file's quantities; importReplacesTheTableAndSkipsShortRows relies on this and expects
        // "".
        switchResetQuantity.setChecked(mSharedPref.getBoolean(SWITCH_RESET_QUANTITY, true));
        fileNameText.setText(mSharedPref.getString(NAME_FILES, ""));
        filePathText.setText(mSharedPref.getString(NAME_PATH, ""));
        exportNameText.setText(mSharedPref.getString(NAME_FILES_EXPORT, ""));
        exportPathText.setText(mSharedPref.getString(NAME_PATH_EXPORT, ""));

        Button chooseFile = findViewById(R.id.choose_file_button);
        // Opens FileManager through the launcher so the chosen path comes back to the callback
        // above.
        chooseFile.setOnClickListener(v -> fileManagerLauncher.launch(new Intent(this, FileManager.class)));

        // The listener is attached after the saved state was restored above, so opening the screen
        // with the switch already on does not search for the scanner; only a later change to on
        // does, and switching off does nothing.
        switchUsbSerial.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                findUsbScanner();
            }
        });
    }

    /**
     * Looks for the scanner with USBSerialDevices, shows its status and, when there is one, asks
     * the system for permission to use it.
     */
    private void findUsbScanner() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // initUsbSerialDevice runs after the manager is set, and the STATUS and deviceStatus read
        // next are what that call leaves.
        usbSerialDevices.usbManager = usbManager;
        usbSerialDevices.initUsbSerialDevice();
        TextView usbStatusText = findViewById(R.id.usb_status_text_view);
        usbStatusText.setText(usbSerialDevices.STATUS);
        if (usbSerialDevices.deviceStatus) {
            // setPackage makes the broadcast explicit, so it is delivered only within this app's
            // package.
            Intent grantIntent = new Intent(USBSerialDevices.INTENT_ACTION_GRANT_USB).setPackage(getPackageName());
            // FLAG_MUTABLE lets the system add the device and the granted flag to the intent when
            // it answers; the request code is 0.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, grantIntent, PendingIntent.FLAG_MUTABLE);
            // Permission is requested for every attached device, not only the one found, so with
            // two devices attached the user gets two requests.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause also runs when FileManager is opened from this screen, so the fields are saved
        // at that point as well as when the screen is left.
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putString(PREFIX_VES_PRODUCT, prefixEdit.getText().toString());
        mEditor.putString(IP_DB_SERVER, ipEdit.getText().toString());
        mEditor.putString(PORT_DB_SERVER, portEdit.getText().toString());
        mEditor.putBoolean(SEARCH_PROD_DB_VT, switchSearchDbVt.isChecked());
        mEditor.putBoolean(SWITCH_SCANNER_USB_SERIAL, switchUsbSerial.isChecked());
        mEditor.putBoolean(SWITCH_NEW_PRODUCT, switchNewProduct.isChecked());
        mEditor.putBoolean(SWITCH_RESET_QUANTITY, switchResetQuantity.isChecked());
        // commit writes synchronously, so a screen opened right after this one reads the new
        // values.
        mEditor.commit();
    }
}
