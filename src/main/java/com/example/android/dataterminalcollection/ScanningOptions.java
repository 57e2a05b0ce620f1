/*
 * Looks up scanned barcodes either in the local SQLite products table or on a TCP server; scans
 * come from a camera scanner activity or from a USB serial scanner read in a background loop. Both
 * inputs take the same path. The scanned text goes into the search field, and if its two-character
 * prefix matches the saved setting it is a weighted product: the first seven characters become the
 * search code and characters 7 to 11 become the weight. The search-mode preference then picks
 * searchData, which edits and stores a quantity through dbHelper, or searchDataOnServer, which
 * sends the text over the shared socket mSocket and shows the JSON reply. The USB path needs
 * initUsbSerialDevice before permissionSerialPort, which opens the port, sets connect and starts
 * readSerialPort, and onDestroy closes the port again.
 */
package com.example.android.dataterminalcollection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * mSocket and serialPort are set and cleared both on the UI thread and on worker threads, and the
 * scan-related fields are written by whichever handler received the latest scan.
 */
public class ScanningOptions extends AppCompatActivity {

    /**
     * Keys into the APP_SETTINGS preferences: PREFIX_VES_PRODUCT holds the two-character prefix
     * compared with getPrefixVesTov's result, SEARCH_PROD_DB_VT picks server search when true, and
     * SWITCH_SCANNER_USB_SERIAL picks the USB serial scanner when true.
     */
    final String PREFIX_VES_PRODUCT = "Префикс весового товара";          //Переменная для хранения данных из настроек

    final String SEARCH_PROD_DB_VT = "Поиск товара в БД VT";              //Переменная для хранения данных из настроек

    final String SWITCH_SCANNER_USB_SERIAL = "Переключатель сканер шк usb serial";   //Переменная для хранения данных из настроек

    /**
     * Reloaded in each scan handler, so the prefix and search mode are read per scan rather than
     * once per activity.
     */
    SharedPreferences mSharedPref;                                        //переменная класса SharedPreferences

    DBHelper dbHelper = new DBHelper(this);

    ArrayList<ProductLineView> product = new ArrayList<ProductLineView>();

    /**
     * Holds the text that is searched for: the raw scan, or only its first seven characters for a
     * weighted product; both searchData and searchDataOnServer read it.
     */
    private EditText scanSearchText;

    /**
     * Holds the weight string from getVesTov for a weighted product; searchData parses it with
     * Float.parseFloat, so it must hold a number whenever the prefix matches.
     */
    private EditText inputVesProd;

    /**
     * Set by the scan handlers before searchData runs; searchData compares it with resultPrefix
     * again to choose weighted or piece quantity handling.
     */
    private String valuePrefix;

    final Context context = this;

    /**
     * First two characters of the latest scan.
     */
    private String resultPrefix;

    private ImageButton qr;

    private ImageButton barcode;

    /**
     * Written by the server worker thread and read in the UI runnable it posts; null means no
     * product was returned.
     */
    String strResultDbServer = null;

    JSONParser jsonParser = new JSONParser();

    /**
     * Last parsed server reply; it is cast to JSONObject, so the server must send a JSON object at
     * the top level.
     */
    Object object = null;

    TextView textViewResultScan;

    TextView textViewStatusUSBScanner;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; every camera scan result arrives here.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // Null contents means no barcode came back; with no original intent the scan was
                // cancelled, so any socket opened for server mode is closed.
                if (result.getContents() == null) {
                    Intent originalIntent = result.getOriginalIntent();
                    if (originalIntent == null) {
                        Toast.makeText(ScanningOptions.this, "Отмена", Toast.LENGTH_LONG).show();
                        closeConnection();
                    } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                        Toast.makeText(ScanningOptions.this, "Отменено из-за отсутствия разрешения камеры", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Read on every result, so the prefix and search mode in force at scan time
                    // decide the path.
                    mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
                    valuePrefix = mSharedPref.getString(PREFIX_VES_PRODUCT, "");
                    boolean switchState = mSharedPref.getBoolean(SEARCH_PROD_DB_VT, false);

                    //получение сначала 'PREFIX_VES_PRODUCT' в xml, затем 'SEARCH_PROD_DB_VT'
                    scanSearchText = findViewById(R.id.scan_edit_text);
                    // The raw scan goes in first; for a weighted product it is replaced below by
                    // the seven-character code.
                    scanSearchText.setText(result.getContents());

                    textViewResultScan = findViewById(R.id.text_view_result_read_scanner);
                    textViewResultScan.setText(result.getContents());
                    // Teal marks a read that is being looked up; searchData turns it red when
                    // nothing matches.
                    textViewResultScan.setTextColor(getColor(R.color.teal_200));


                    // Throws StringIndexOutOfBoundsException for a scan shorter than two
                    // characters, since getPrefixVesTov copies exactly two.
                    resultPrefix = getPrefixVesTov(result.getContents());

                    inputVesProd = findViewById(R.id.ves_tov_edit_text);

                    //если префикс текущего продукта соответствует префиксу из настроек приложения
                    if (valuePrefix.equals(resultPrefix)) {
                        // With the scan "2212345015002" and the prefix "22", the search field gets
                        // "2212345" and the weight field gets "01.500".
                        scanSearchText.setText(getCodVesTov(result.getContents()));
                        inputVesProd.setText(getVesTov(result.getContents()));

                        //Если пользователь разрешил искать на сервер
                        if (switchState) {
                            // Поиск на сервер: the worker thread started here closes the
                            // connection once it has read the answer.
                            searchDataOnServer();
                        } else {
                            // The local lookup runs on the UI thread and opens its own quantity
                            // dialog.
                            searchData();
                        }
                    } else {

                        //Если пользователь разрешил искать на сервер
                        if (switchState) {
                            //Поиск на сервер
                            searchDataOnServer();
                        } else {
                            searchData();
                        }

                    }
                }
            });



    private final static String LOG_TAG = "myServerApp"; // Имя для логов

    /**
     * Preference keys read by openConnection for the server address and port; the port is stored
     * as a string and parsed there.
     */
    final String IP_DB_SERVER = "IP адрес сервера";

    final String PORT_DB_SERVER = "Порт сервера";

    String mServerName = "192.168.0.46";

    int mServerPort = 6789;

    /**
     * Shared server connection, null whenever it is closed, so a null check tells callers whether
     * a connection is open.
     */
    private Socket mSocket = null;

    /**
     * Stream of mSocket, taken again by getDataDB on each read.
     */
    private InputStream inputStream = null;

    RelativeLayout relativeLayout;

    /**
     * Set by permissionSerialPort; initUsbSerialDevice and receiveVID_PID use their own local
     * managers.
     */
    private UsbManager usbManager;
    /**
     * Latest thread started by readSerialPort; each pass of the read loop replaces it.
     */
    Thread myThread;
    /**
     * Open USB serial port, or null before opening and after closePort; readSerialPort stops when
     * it finds null.
     */
    private UsbSerialPort serialPort;

    USBSerialDevices usbSerialDevices;

    /**
     * Chosen by initUsbSerialDevice and used by permissionSerialPort to find the same device again
     * and pick its port.
     */
    private int deviceId, portNum;
    /**
     * Last text decoded from the serial port, shared with the UI runnable that searches for it.
     */
    String s;
    /**
     * Set to true once initUsbSerialDevice finds a device that has a driver.
     */
    boolean usbSerialDevice = false;
    private UsbSerialDriver driver;
    private List<UsbSerialDriver> drivers;
    /**
     * True once permissionSerialPort has opened and configured the port; onDestroy closes the port
     * only then.
     */
    boolean connect = false;
    /**
     * Byte count from the last serial read, 0 when the read timed out with no data.
     */
    int size = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanning_options);

        // The search mode is read once here, so the click listener below keeps the mode that was
        // in force when the activity was created.
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        boolean switchState = mSharedPref.getBoolean(SEARCH_PROD_DB_VT, false);


        TextView textViewScanning = findViewById(R.id.text_view_scanning);

        barcode = findViewById(R.id.barcode_image_button);

        //проверка состояния переключателя и работа в соответствии с ним
        if (switchState) {
            // Server mode only changes the label and icon here; the listener below still chooses
            // per click from switchState.
            textViewScanning.setText(R.string.scan_mode_db_vt);
            barcode.setImageResource(R.drawable.search_barcode_100);
        }

        //проверка состояния переключателя и работа в соответствии с ним
        boolean switchStateUSB = mSharedPref.getBoolean(SWITCH_SCANNER_USB_SERIAL, false);
        if (switchStateUSB) {
            // USB mode overrides the label set above, and the button gets no click listener in
            // this mode because scans arrive from the serial read loop.
            textViewScanning.setText(R.string.scan_mode_usb_serial_barcode);
            barcode.setImageResource(R.drawable.icons8_barcode_scanner_100);

            //инициализация USB приёмника
            initUsbSerialDevice();

            try {
                // An IOException from opening or configuring the port is only printed, and connect
                // stays false.
                permissionSerialPort();        //метод, который запрашивает разрешение для соединения
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            barcode = findViewById(R.id.barcode_image_button);
            barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Local mode launches the camera at once; server mode first connects on a
                    // worker thread, because a socket cannot be opened on the UI thread, and
                    // starts the scanner only after that.
                    if (switchState == false) {
                        scanBarcode(view);

                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If connecting fails, the scanner is not launched and the
                                    // user sees the server-not-found toast instead.
                                    openConnection();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            scanBarcode(view);

                                        }
                                    });

                                } catch (Exception e) {
                                    Log.e(LOG_TAG, e.getMessage());

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ScanningOptions.this, "Сервер не найден.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            });
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The port opened in onCreate is released here, which ends the read loop.
        if (connect) {
            closePort();
        }
    }

    /**
     * Launches the default scanner with the "SCAN_TYPE" extra set to 1, without the orientation
     * lock and custom capture activity that scanBarcode uses; the result goes to the same
     * barcodeLauncher handler.
     */
    public void scanBarcodeInverted(View view) {
        ScanOptions options = new ScanOptions();

        options.addExtra("SCAN_TYPE", 1);

        barcodeLauncher.launch(options);
    }

    // Запуск камеры для сканирования
    public void scanBarcode(View view) {
        // The custom capture activity's result reaches barcodeLauncher's handler, and orientation
        // stays locked while scanning.
        ScanOptions options = new ScanOptions();
        options.setOrientationLocked(true);
        options.setCaptureActivity(CustomScannerActivity.class);

        barcodeLauncher.launch(options);


    }

    //Метод для выделения префикса весового товара для последующей его проверки
    public static String getPrefixVesTov(String s) {
        // Copies the first two characters, so "2212345015002" gives "22"; getChars throws
        // StringIndexOutOfBoundsException on a string shorter than two characters.
        char[] dst = new char[2];
        s.getChars(0, 2, dst, 0); // копирование 2-х символов строки начиная с 0-й позиции
        String result = "";
        for (int i = 0; i < 2; i++) {
            result += String.valueOf(dst[i]);
        }
        return result;
    }

    /**
     * Returns the first seven characters, the code part of a weighted barcode: "2212345015002"
     * gives "2212345", and a string shorter than seven throws StringIndexOutOfBoundsException.
     */
    public static String getCodVesTov(String s) {
        StringBuilder output = new StringBuilder();
        char c;
        for (int i = 0; i < 7; i++) {
            c = s.charAt(i);
            output.append(c);
        }
        return output.toString();
    }

    /**
     * Builds the weight from characters 7 to 11 and inserts a decimal point before character 9.
     * For example, "2212345015002" gives "01.500", which Float.parseFloat reads as 1.5. Requires
     * at least 12 characters.
     */
    public static String getVesTov(String s) {
        StringBuilder output = new StringBuilder();
        for (int i = 7; i < 12; i++) {
            if(i<=8) {
                char c = s.charAt(i);
                output.append(c);
            } else if (i==9){
                char c = s.charAt(i);
                output.append(".");
                output.append(c);
            } else{
                char c = s.charAt(i);
                output.append(c);
            }
        }
        return output.toString();
    }

    /**
     * Looks the search text up in the local products table on the UI thread and, on a hit, shows a
     * card with an editable quantity; Save adds the entered amount to the stored quantity and
     * passes the whole row to dbHelper.updateTable.
     */
    private void searchData() {
        AlertDialog.Builder alert = new AlertDialog.Builder(ScanningOptions.this);
        LayoutInflater inflater = getLayoutInflater();
        View mView = inflater.inflate(R.layout.product_card_input_quantity, null);

        // These hold the last matching row's values and stay empty if the cursor gives no row.
        long id = 0;
        String code = "";
        String product = "";
        String price = "";
        String barcode = "";
        String quantity = "";
        String unit = "";

        final TextView codeCard = mView.findViewById(R.id.code_text_view_card_input_data);
        final TextView productCard = mView.findViewById(R.id.product_text_view_card_input_data);
        final TextView priceCard = mView.findViewById(R.id.price_text_view_card_input_data);
        final TextView barcodeCard = mView.findViewById(R.id.barcode_text_view_card_input_data);
        final TextView quantityCard = mView.findViewById(R.id.quantity_text_view_card_input_data);
        final EditText quantityCardInput = mView.findViewById(R.id.quantity_edit_text_card_input_data);
        final TextView unitCard = mView.findViewById(R.id.unit_text_view_card_input_data);

        quantityCardInput.requestFocus(); //для появления клавиатуры

        quantityCardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // when text is changed, make the cursor at the end for EditText
                quantityCardInput.setSelection(quantityCardInput.getText().length());
            }


            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Used to force the keyboard up for the quantity field and to hide it again when the
        // dialog closes.
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        //СОЗДАЁМ БД
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.query("products", null, null, null,
                null, null, null).close();


        // The LIKE pattern has % on both sides, so it matches any barcode that contains the
        // trimmed search text, and a short code can match several rows.
        String SqlQwere = "select * from products where barcode like ?";

        Cursor cursor = database.rawQuery(SqlQwere,
                new String[]{"%" + scanSearchText.getText().toString().trim() + "%"});

        // With no match the toast shows the untrimmed text and the result line turns red; no
        // dialog opens.
        if (cursor.getCount() == 0) {
            cursor.close();
            Toast.makeText(ScanningOptions.this,
                    "Товар по штрих-коду: " + scanSearchText.getText().toString() + " не найден." ,
                    Toast.LENGTH_LONG).show();

            textViewResultScan = findViewById(R.id.text_view_result_read_scanner);
            textViewResultScan.setTextColor(getColor(R.color.red_500));

        }
        else {
            //отображение клавиатуры
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            if (cursor.moveToFirst()) {
                int indexID = cursor.getColumnIndex("_id");
                int codeIndex = cursor.getColumnIndex("code");
                int productIndex = cursor.getColumnIndex("product");
                int priceIndex = cursor.getColumnIndex("price");
                int barcodeIndex = cursor.getColumnIndex("barcode");
                int quantityIndex = cursor.getColumnIndex("quantity");
                int unitIndex = cursor.getColumnIndex("unit");
                // Each row overwrites the values, so with several matches the card shows the last
                // one in cursor order.
                do {
                    id = cursor.getLong(indexID);
                    code = cursor.getString(codeIndex);
                    product = cursor.getString(productIndex);
                    price = cursor.getString(priceIndex);
                    barcode = cursor.getString(barcodeIndex);
                    quantity = cursor.getString(quantityIndex);
                    unit = cursor.getString(unitIndex);
                } while (cursor.moveToNext()); // пока переходит на следующую позицию
            }
            cursor.close();

            if (valuePrefix.equals(resultPrefix)){

                //получаем Float результат из "Ввод вес:"
                inputVesProd = findViewById(R.id.ves_tov_edit_text);
                // The weight from getVesTov, e.g. "01.500", becomes 1.5f and is shown as "1.5" in
                // the quantity input; a non-numeric weight throws NumberFormatException here.
                float value = Float.parseFloat(inputVesProd.getText().toString());  //преобразуем строку в число Float

                String valueVes = String.valueOf(value);

                codeCard.setText(code);
                productCard.setText(product);
                priceCard.setText(price);
                barcodeCard.setText(barcode);
                quantityCard.setText(quantity);
                quantityCardInput.setText(valueVes);
                unitCard.setText(unit);
            } else {
                codeCard.setText(code);
                productCard.setText(product);
                priceCard.setText(price);
                barcodeCard.setText(barcode);
                quantityCard.setText(quantity);
                // A piece product starts with an input of "1".
                quantityCardInput.setText("1");
                unitCard.setText(unit);
            }
            alert.setView(mView);

            // Copied to a final local so the Save listener can pass it to updateTable.
            final long finalId = id;

            AlertDialog.Builder dialogBuilder = alert
                    .setCancelable(false)
                    .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                // This listener only makes the button exist; the real handler is
                                // attached after show(), because a builder listener always
                                // dismisses the dialog when clicked.
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // обработка в вызывающем коде
                                }
                            }
                    );

            dialogBuilder.setNegativeButton("Отмена",  new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Hides the keyboard before cancelling, since SHOW_FORCED keeps it up until it
                    // is explicitly hidden.
                    imm.hideSoftInputFromWindow(quantityCardInput.getWindowToken(),0);

                    dialog.cancel();
                }

            });

            final AlertDialog alertDialog = alert.create();

            alertDialog.setCanceledOnTouchOutside(false);


            try {
                // Only the show call is guarded, and a failure here is reported as badly read
                // data.
                alertDialog.show();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG,"Не корректно считаны данные");
                Toast.makeText(ScanningOptions.this ,"Не корректно считаны данные", Toast.LENGTH_LONG).show();
            }


            // getButton returns the button only after show(); replacing its click listener keeps
            // the dialog open when Save is refused.
            final Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            buttonPositive.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Boolean wantToCloseDialog = false;
                    // An empty quantity input blocks saving and leaves the dialog open.
                    if(quantityCardInput.getText().toString().equals("")){
                        Toast.makeText(ScanningOptions.this, "Сохранить нельзя. Не заполнено поле \"Ввод кол-ва:\"", Toast.LENGTH_LONG).show();
                    }else{
                        if (valuePrefix.equals(resultPrefix)){
                            String currentValue = quantityCard.getText().toString();

                            // Stored and typed quantities may use a comma as the decimal
                            // separator, and Float.parseFloat needs a dot, so the comma is swapped
                            // before parsing and swapped back after formatting.
                            if(currentValue.contains(",")){
                                currentValue = currentValue.replace(",",".");
                            }

                            if(currentValue.equals("")){
                                currentValue = "0";
                            }

                            // Weighted example: stored "2,250" becomes 2.25, the input "1.5" adds
                            // 1.5, and the sum 3.75 is rounded to three places as "3.750" and
                            // stored as "3,750".
                            float resultVesTov = Float.parseFloat(currentValue);

                            float resultVesBarcode = Float.parseFloat(quantityCardInput.getText().toString().replace(",", "."));
                            float result = resultVesBarcode + resultVesTov;

                            // new BigDecimal(float) takes the float's exact binary value, so
                            // setScale is what trims float error to the shown number of places.
                            BigDecimal result_BigDecimal = new BigDecimal(result);
                            String s = String.valueOf(result_BigDecimal.setScale(3, RoundingMode.HALF_UP));

                            if(s.contains(".")){
                                 s = s.replace(".",",");
                            }

                            quantityCard.setText(s);

                        } else {
                            // A piece sum is rounded to two places: "3" plus "1" gives "4.00",
                            // which loses ".00" and becomes "4", while "2" plus "0.5" gives "2.50"
                            // and is stored as "2,50".
                            String currentValue = quantityCard.getText().toString();

                            if (currentValue.contains(",")) {
                                currentValue = currentValue.replace(",", ".");
                            }

                            if (currentValue.equals("")) {
                                currentValue = "0";
                            }

                            float resultVesTov = Float.parseFloat(currentValue);
                            float resultVesBarcode = Float.parseFloat(quantityCardInput.getText().toString().replace(",", "."));
                            float result = resultVesTov + resultVesBarcode;

                            BigDecimal result_BigDecimal = new BigDecimal(result);
                            String s = String.valueOf(result_BigDecimal.setScale(2, RoundingMode.HALF_UP));

                            // With scale 2, ".00" can appear only as the whole fraction, so only
                            // whole numbers lose their decimals.
                            if (s.contains(".00")) {
                                s = s.replace(".00", "");
                            }

                            if (s.contains(".")) {
                                s = s.replace(".", ",");
                            }

                            quantityCard.setText(s);
                        }

                        // The code text must parse as a long; otherwise NumberFormatException is
                        // thrown from this click handler and nothing is saved.
                        dbHelper.updateTable(finalId,
                                Long.parseLong(codeCard.getText().toString()),
                                productCard.getText().toString(),
                                priceCard.getText().toString(),
                                barcodeCard.getText().toString(),
                                unitCard.getText().toString(),
                                quantityCard.getText().toString());
                        wantToCloseDialog = true;

                        imm.hideSoftInputFromWindow(quantityCardInput.getWindowToken(),0);
                    }

                    if(wantToCloseDialog ) {
                        alertDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * All network work runs on one worker thread: connect if needed, send the search text, read
     * one reply, then post the read-only card to the UI thread; the connection is closed in
     * finally whatever the outcome.
     */
    private void searchDataOnServer() {
        AlertDialog.Builder alert = new AlertDialog.Builder(ScanningOptions.this);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.product_card_for_database_server, null);


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket may not be open yet: server mode switched on after onCreate, or
                    // a USB scan.
                    if (mSocket == null) {
                        openConnection();
                    }

                    // getBytes() uses the platform default charset, which is UTF-8 on Android, and
                    // nothing marks where the request ends.
                    sendData(scanSearchText.getText().toString().getBytes());       //отправление данных на сервер

                    // Blocks until the server answers or closes the connection.
                    strResultDbServer = getDataDB();                //получение с сервера данных. String формат JSON

                    //обновляем поток
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Null covers both a reply that starts with a newline and a connection
                            // closed without data.
                            if (strResultDbServer == null) {
                                Toast.makeText(ScanningOptions.this,
                                        "Товар по штрих-коду: " + scanSearchText.getText().toString() + " не найден.",
                                        Toast.LENGTH_LONG).show();

                            } else {
                                try {
                                    object = jsonParser.parse(strResultDbServer);
                                } catch (ParseException e) {
                                    // A reply that is not JSON is reported, and no card is shown.
                                    e.printStackTrace();
                                    Toast.makeText(ScanningOptions.this, "Не корректно считаны данные", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // The cast needs a JSON object at the top level, and all six keys
                                // read below must be present, since each value is turned into text
                                // with toString().
                                JSONObject jsonObject = (JSONObject) object;

                                LayoutInflater inflater = getLayoutInflater();
                                View mView = inflater.inflate(R.layout.product_card_for_database_server, null);

                                TextView codeProdDbServer = mView.findViewById(R.id.code_text_view_card_db_server);      //Код
                                TextView productDbServer = mView.findViewById(R.id.product_text_view_card_db_server);  //Продукт
                                TextView priceDbServer = mView.findViewById(R.id.price_text_view_card_db_server);      //Цена
                                TextView barcodeDbServer = mView.findViewById(R.id.barcode_text_view_card_db_server);  //Штрихкод
                                TextView unitDbServer = mView.findViewById(R.id.unit_text_view_card_db_server);            //Ед. изм.
                                TextView quantityDbServer = mView.findViewById(R.id.quantity_text_view_card_db_server);   //Количество

                                //добавляем данные в элименты Textview
                                codeProdDbServer.setText(jsonObject.get("code").toString());
                                productDbServer.setText(jsonObject.get("product").toString());
                                priceDbServer.setText(jsonObject.get("price").toString());
                                barcodeDbServer.setText(jsonObject.get("barcode").toString());
                                unitDbServer.setText(jsonObject.get("unit").toString());
                                quantityDbServer.setText(jsonObject.get("quantity").toString());

                                alert.setView(mView);

                                alert
                                        .setCancelable(false)
                                        .setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                    }
                                                }
                                        );

                                final AlertDialog alertDialog = alert.create();

                                // Unlike the local card, this read-only card can be dismissed by
                                // touching outside it.
                                alertDialog.setCanceledOnTouchOutside(true);

                                alertDialog.show();

                            }
                        }
                    });

                } catch (Exception e) {
                    // Any failure in connecting, sending or reading lands here, including an empty
                    // or non-numeric saved port, and is shown as server not found.
                    Log.e(LOG_TAG, e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ScanningOptions.this, "Сервер не найден.", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    closeConnection();                              //закрываем соединение после ответа или сбоя
                }
            }
        }).start();
    }

    /**
     * Replaces any previous socket with a new one to the saved IP and port; the Socket constructor
     * connects and blocks, so callers run this off the UI thread.
     */
    public void openConnection() throws Exception {

        // Closing first means mSocket holds at most one connection.
        closeConnection();

        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);

        String valueIP = mSharedPref.getString(IP_DB_SERVER, "");

        String portStr = mSharedPref.getString(PORT_DB_SERVER, "");
        // An empty or non-numeric port throws NumberFormatException, which is not wrapped but
        // still reaches callers that catch Exception.
        int valuePort = Integer.parseInt(portStr);

        try {
            mSocket = new Socket(valueIP, valuePort);

        } catch (IOException e) {
            throw new Exception("Невозможно создать сокет: " + e.getMessage());
        }
    }

    /**
     * Can be called any number of times: it closes an open socket, and mSocket is null afterwards
     * in every case, even when close fails.
     */
    public void closeConnection() {
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Невозможно закрыть сокет: " + e.getMessage());
            } finally {
                mSocket = null;
            }
        }
        mSocket = null;
    }

    /**
     * Writes the bytes as given, with no terminator or length prefix, and flushes so they go out
     * at once; a missing or closed socket is reported as an exception before any write.
     */
    public void sendData(byte[] data) throws Exception {
        if (mSocket == null || mSocket.isClosed()) {
            throw new Exception("Невозможно отправить данные. Сокет не создан или закрыт");
        }

        try {
            mSocket.getOutputStream().write(data);
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            throw new Exception("Невозможно отправить данные: " + e.getMessage());
        }
    }

    /**
     * Performs one blocking read of up to 4096 bytes. A reply longer than that, or one split
     * across packets, is returned only in part. A failed read is thrown, like sendData's failures.
     */
    public String getDataDB() throws Exception {

        // Null is the no-product answer that searchDataOnServer checks for.
        String s = null;
        try {
            inputStream = mSocket.getInputStream();
        } catch (IOException e) {
            System.out.println("Cant get input stream");
            throw new Exception("Невозможно получить данные: " + e.getMessage());
        }

        //буфер
        byte[] buffer = new byte[4096];

        //размер принятых данных
        int n = 0;

        // читаем
        try {
            //Читаем данные с сервера и складываем в буфер. Возвращает размер данных.
            n = inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new Exception("Невозможно получить данные: " + e.getMessage());
        }

        //Если пришёл невидимый сигнал, новая строка, возвращаем null либо серверная ошибка.
        if (buffer[0] == '\n') {
            // The first byte is checked before n; after end of stream the freshly allocated buffer
            // is still zero-filled, so n < 0 falls through to the next branch.
            return s;

        } else if (n < 0) {
            //далее работа в соответствии с размером принтых данных
            System.out.println("close socket");
            try {
                // End of stream means the server closed its side, so the socket is closed here and
                // null is returned.
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (n > 0) {
            //получаем данные как строку, массив, сдвиг начала и конца в буфере
            s = new String(buffer, 0, n);

            //дополнительно распечатываем в консоль
            System.out.println(s);
        }
        // A blocking read with a non-zero length returns at least one byte or -1, so s is null
        // only in the newline and end-of-stream cases.
        return s;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the server socket if the activity object is garbage collected while still holding
        // a connection; when that runs is up to the collector.
        super.finalize();
        closeConnection();
    }

    /**
     * Picks the device for the serial scanner: each attached device is probed with the default
     * prober, then with the custom one, and for every device with a driver deviceId and portNum
     * are overwritten, so with several devices the last one iterated is kept.
     */
    private void initUsbSerialDevice() {

        // Runs before probing and passes each attached device's vendor and product IDs to
        // CustomProber.
        receiveVID_PID();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber usbCustomProber = CustomProber.getCustomProber();

        drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);


        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            driver = usbDefaultProber.probeDevice(device);
            if (driver == null) {
                driver = usbCustomProber.probeDevice(device);
            }
            if (driver != null) {
                // The loop leaves portNum at the last port index, e.g. 1 for a driver with two
                // ports.
                for (int port = 0; port < driver.getPorts().size(); port++) {
                    deviceId = device.getDeviceId();
                    portNum = port;
                    usbSerialDevice = true;
                }
            }
        }
    }

    /**
     * Opens the device chosen by initUsbSerialDevice after checking its driver and permission,
     * configures the port and starts the read loop; each failure shows a message and returns with
     * connect still false.
     */
    public void permissionSerialPort() throws IOException {
        UsbDevice device = null;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (final UsbDevice v : usbManager.getDeviceList().values())
            if (v.getDeviceId() == deviceId) {
                device = v;
            }

        //Если устройство не выбрано
        if (device == null) {
           // Clears the status line; both this and status post to the UI thread, so they also work
           // from a worker thread.
           runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewStatusUSBScanner = findViewById(R.id.text_view_status_connect_usb_scanner);
                    textViewStatusUSBScanner.setText("");
                }
            });

            status("Сбой подключения: устройство не найдено");

            // With no device found, the USB scanner switch is turned off so this screen uses
            // camera mode next time; commit writes it synchronously.
            mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPref.edit();
            mEditor.putBoolean(SWITCH_SCANNER_USB_SERIAL, false);
            mEditor.commit();

            return;
        }

        //проверка драйва для устройства
        UsbSerialDriver usbDriver = UsbSerialProber.getDefaultProber().probeDevice(device);
        // The default prober is tried first and the custom one only when it finds nothing, the
        // same order as in initUsbSerialDevice.
        if (usbDriver == null) {
            usbDriver = CustomProber.getCustomProber().probeDevice(device);
        }
        if (usbDriver == null) {
            Toast.makeText(this, "Сбой подключения: нет драйвера для устройства",Toast.LENGTH_LONG).show();

            return;
        }

        //проверка доступности портов для драйвера USB устройства
        if (usbDriver.getPorts().size() < portNum) {
            Toast.makeText(this, "Сбой подключения: недостаточно портов на устройстве", Toast.LENGTH_LONG).show();
            return;
        }
        serialPort = usbDriver.getPorts().get(portNum);

        UsbDeviceConnection usbConnection = usbManager.openDevice(usbDriver.getDevice());
        // openDevice returns null when the app lacks permission for the device or the device
        // cannot be opened; the two cases get different messages below.
        if (usbConnection == null) {

            if (!usbManager.hasPermission(usbDriver.getDevice())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewStatusUSBScanner = findViewById(R.id.text_view_status_connect_usb_scanner);
                        textViewStatusUSBScanner.setText("");
                    }
                });

                // The Snackbar stays until acted on, and its OK action opens AppSettings.
                relativeLayout = findViewById(R.id.relative_layout_scanning_options);
                Snackbar.make(relativeLayout,
                        "Сбой подключения: отказано в разрешении. Перейти в настройки? ",
                        Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(0xFF2196F3)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ScanningOptions.this, AppSettings.class);
                                startActivity(intent);
                            }
                        })
                        .show();
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewStatusUSBScanner = findViewById(R.id.text_view_status_connect_usb_scanner);
                        textViewStatusUSBScanner.setText("");
                    }
                });

                status("Сбой подключения: не удалось открыть порт");
            }
            return;
        }

        List<UsbSerialPort> sPort = usbDriver.getPorts();
        // The port opened is the one chosen by portNum.
        serialPort = sPort.get(portNum);
        serialPort.open(usbConnection);

        // 19200 baud, 8 data bits, one stop bit and no parity; the scanner must use the same
        // settings, and RTS is raised afterwards.
        serialPort.setParameters(19200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        serialPort.setRTS(true);
        // Set only after the port is open and configured, so onDestroy closes only a port that was
        // opened.
        connect = true;

        String serialNumberUSB = usbConnection.getSerial();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewStatusUSBScanner = findViewById(R.id.text_view_status_connect_usb_scanner);
                textViewStatusUSBScanner.setText("Сканер (USB Serial): Подключен. \n" + "S/N: " + serialNumberUSB);
            }
        });


        // Starts the read loop off the UI thread; it runs until onDestroy closes the port.
        new Thread(this::readSerialPort).start();
    }

    /**
     * One pass of the read loop: a read of up to 4096 bytes with a one-second timeout, then a new
     * thread that posts the handling to the UI thread and calls readSerialPort again; the loop
     * ends when serialPort is null or a read throws.
     */
    public void readSerialPort() {
        if (serialPort == null) {
            return;
        }

        // A new buffer for each pass, because the UI runnable decodes it after the next pass may
        // already be reading.
        final byte[] buffer = new byte[4096];

        try {
            size = read(buffer);
        } catch (IOException e) {
            // A failing port (closed, or the scanner unplugged) ends the loop.
            e.printStackTrace();
            return;
        }

        // Copied to a final local for the inner classes; size itself is overwritten by the next
        // pass.
        final int finalSize = size;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {

                //обновляем поток
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        textViewResultScan = findViewById(R.id.text_view_result_read_scanner);

                        // A timed-out read gives 0, and then the pass only continues the loop.
                        if (finalSize > 0) {
                            // Decoded as UTF-8; any trailing line ending stays in s, and
                            // searchData trims it only for its query.
                            s = new String(buffer, 0, finalSize, StandardCharsets.UTF_8);
                            textViewResultScan.setText(s);
                            textViewResultScan.setTextColor(getColor(R.color.teal_200));

                            if (!textViewResultScan.getText().toString().isEmpty()) {
                                mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
                                valuePrefix = mSharedPref.getString(PREFIX_VES_PRODUCT, "");
                                boolean switchState = mSharedPref.getBoolean(SEARCH_PROD_DB_VT, false);

                                scanSearchText = findViewById(R.id.scan_edit_text);
                                inputVesProd = findViewById(R.id.ves_tov_edit_text);

                                scanSearchText.setText(s);
                                // Same dispatch as the camera handler; a weighted-prefix scan
                                // shorter than twelve characters throws in getVesTov.
                                resultPrefix = getPrefixVesTov(s);

                                if (valuePrefix.equals(resultPrefix)) {
                                    scanSearchText.setText(getCodVesTov(s));
                                    inputVesProd.setText(getVesTov(s));

                                    //Если пользователь разрешил искать на сервер
                                    if (switchState) {
                                        searchDataOnServer();   //Поиск на сервер
                                    } else {
                                        searchData();           //поиск в локальной БД
                                    }
                                } else {

                                    //Если пользователь разрешил искать на сервер
                                    if (switchState) {
                                        searchDataOnServer();
                                    } else {
                                        searchData();           //поиск в локальной БД
                                    }
                                }
                            }
                        }
                    }
                });
                // The next pass starts from this thread right after the UI work is posted, so the
                // next read can run while the search is handled.
                readSerialPort();
            }
        });

        try {
            // The current thread waits a second before starting the next pass, so successive reads
            // are at least a second apart.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Daemon threads, so the read loop does not keep the process alive.
        myThread.setDaemon(true);
        myThread.start();
    }

    /**
     * Returns the number of bytes read, waiting at most 1000 ms; 0 means nothing arrived in that
     * time.
     */
    public int read(byte[] data) throws IOException {
        return serialPort.read(data, 1000);
    }


    /**
     * Closes on a worker thread and then clears serialPort; the read loop stops either from the
     * failing read or from the null check at its next pass.
     */
    public void closePort() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serialPort.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                serialPort = null;
            }
        }).start();
    }

    /**
     * For each attached USB device, hands its vendor and product IDs to a new CustomProber through
     * setVID_PID.
     */
    private void receiveVID_PID() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        Iterator<String> iterator = devices.keySet().iterator();

        while (iterator.hasNext()) {
            String deviceName = iterator.next();
            UsbDevice device = devices.get(deviceName);

            int VID = device.getVendorId();
            int PID = device.getProductId();
            CustomProber customProber = new CustomProber(); //вызов для прописывания VID_PID вживую
            customProber.setVID_PID(VID, PID);
        }
    }

    /**
     * Shows str in a long Snackbar on the root layout; posting through runOnUiThread lets worker
     * threads call it.
     */
    void status(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relativeLayout = findViewById(R.id.relative_layout_scanning_options);
                Snackbar.make(relativeLayout, str, Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
