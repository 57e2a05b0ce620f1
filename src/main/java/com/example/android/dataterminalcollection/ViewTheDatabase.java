/*
 * Shows the products table of the app's SQLite database as a searchable list. The user can add to
 * a product's quantity, add new products, clear the table, import it from a CP1251 semicolon file,
 * and export code and quantity pairs to a CSV in the Download folder. Everything on screen comes
 * from setInitialData, which refills the shared product list from the table, filtered by the
 * search box; a text change, onStart, an import and a save all go through it. The search box also
 * takes barcodes from a camera scan and, when the setting is on, from a USB serial scanner, and
 * its TextWatcher reruns the query. The USB port is opened in onResume, read in a chain of
 * background threads and closed in onDestroy.
 */
package com.example.android.dataterminalcollection;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ViewTheDatabase extends AppCompatActivity {

    ProductAdapter adapter;
    SimpleCursorAdapter userAdapter;
    private ListView listViewDB;
    /**
     * Rows currently shown. setInitialData clears and refills this list on every refresh, so an
     * entry added elsewhere lasts only until the next refresh.
     */
    ArrayList<ProductLineView> product = new ArrayList<>();
    /**
     * The activity itself, used as the context for every AlertDialog built here.
     */
    final Context context = this;
    SharedPreferences mSharedPref;

    DBHelper dbHelper = new DBHelper(this);
    /**
     * Database _id of the product whose card was opened last. The item click sets it and the
     * card's save button passes it to updateTable, so a save writes the row chosen by the most
     * recent click.
     */
    private long userId = 0;
    private EditText inputSearch;
    private ImageButton scanBarcode;
    private ImageButton cancelSearch;

    /**
     * Keys into the APP_SETTINGS preferences. Values are read by these exact strings, so they must
     * stay identical to the keys under which the settings are written.
     */
    final String NAME_FILES = "Имя файла";
    final String NAME_PATH = "Путь к файлу";
    final String NAME_FILES_EXPORT = "Имя файла экспорта";
    final String NAME_PATH_EXPORT = "Путь к файлу экспорта";
    final String SWITCH_NEW_PRODUCT = "Переключатель новый товар";
    final String SWITCH_RESET_QUANTITY = "Переключатель сброс остатка при импорте";
    final String PREFIX_VES_PRODUCT = "Префикс весового товара";
    final String SWITCH_SCANNER_USB_SERIAL = "Переключатель сканер шк usb serial";

    RelativeLayout relativeLayout;

    public static final int IDM_DB_GROUP = 100;
    public static final int IDM_UPLOAD_BD = 101;
    public static final int IDM_DOWNLOAD_BD = 102;
    public static final int IDM_DELETE_BD = 103;

    /**
     * Camera scanning: scanBarcode launches it, and the result lands in the search box, whose
     * TextWatcher then reruns the list query.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
        // Если сканирование отменено, сообщаем причину, иначе подставляем код в строку поиска
        if (result.getContents() == null) {
            // A cancelled scan with no original intent shows Отмена, and one cancelled for lack of
            // camera permission says so. Any other cancellation shows nothing.
            Intent originalIntent = result.getOriginalIntent();
            if (originalIntent == null) {
                Toast.makeText(ViewTheDatabase.this, "Отмена", Toast.LENGTH_LONG).show();
            } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                Toast.makeText(ViewTheDatabase.this,
                        "Отменено из-за отсутствия разрешения камеры",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
            String valuePrefix = mSharedPref.getString(PREFIX_VES_PRODUCT, "");
            // When the leading part of the code, as ScanningOptions.getPrefixVesTov extracts it,
            // equals the prefix saved in settings, only the part getCodVesTov returns is searched;
            // otherwise the whole scanned code is.
            String resultPrefix = ScanningOptions.getPrefixVesTov(result.getContents());

            inputSearch = findViewById(R.id.search_edit_text);
            if (valuePrefix.equals(resultPrefix)) {
                inputSearch.setText(ScanningOptions.getCodVesTov(result.getContents()));
            } else {
                inputSearch.setText(result.getContents());
            }
        }
    });




     //Меню
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The path is read before the switch so the import dialog's listener can capture
        // save_namePath.
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        String save_nameFiles = mSharedPref.getString(NAME_FILES, "");
        String save_namePath = mSharedPref.getString(NAME_PATH, "");


        switch (item.getItemId()) {


            // Clearing asks for confirmation, and only the Да button deletes the rows and empties
            // the list. Unlike the other cases, this one returns false directly without calling
            // super.
            case R.id.delete_db: {
                item.setChecked(!item.isChecked());

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Очистить базу данных?");

                alert.setCancelable(false)
                        .setPositiveButton("Да",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // delete with a null where clause removes every row of
                                        // products.
                                        dbHelper.getWritableDatabase().delete("products", null, null);
                                        adapter.clear();
                                    }
                                })
                        .setNegativeButton("Нет",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }
            // Export is confirmed first. The check below counts what the ListView shows, which
            // under an active search is only the matching rows, while exportCSV writes every row
            // of the table.
            case R.id.download_db: {
                item.setChecked(!item.isChecked());

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Выгрузить базу данных?");

                alert.setCancelable(false)
                        .setPositiveButton("Да",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        listViewDB = findViewById(R.id.list_view_db);
                                        int countSize = listViewDB.getCount();
                                        if (countSize != 0) {
                                            exportCSV();
                                         } else {
                                            Toast.makeText(ViewTheDatabase.this, "Список с товарами пустой. Файл не выгружен", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .setNegativeButton("Нет",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                break;
            }
            // Import replaces the whole table from the file whose path is saved in settings.
            // Without a saved path it only shows a toast.
            case R.id.upload_db: {
                item.setChecked(!item.isChecked());

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Загрузить базу данных?");

                alert.setCancelable(false)
                        .setPositiveButton("Да",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        if (save_namePath.isEmpty()) {
                                            Toast.makeText(ViewTheDatabase.this, "Для загрузки товаров в БД, необходимо выбрать файл импорта в настройках приложения.", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Order matters here. The list is emptied, the
                                            // table is emptied and refilled from the file, and
                                            // the list is rebuilt from the database. So after
                                            // import the screen shows only what the file
                                            // contained, or the old rows when it can't be read.
                                            adapter.clear();
                                            importCSVData();
                                            setInitialData();
                                        }

                                    }
                                })
                        .setNegativeButton("Нет",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                break;
            }
            default:
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes from the database each time the activity becomes visible, so rows changed while it
     * was stopped appear on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setInitialData();
    }

    //Запуск всего кода
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_the_database);

        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);

        listViewDB = findViewById(R.id.list_view_db);

        // setInitialData and the new-product dialog change the list passed here in place and then
        // call notifyDataSetChanged on this adapter.
        adapter = new ProductAdapter(this, R.layout.list_item, product);
        listViewDB.setAdapter(adapter);

        inputSearch = findViewById(R.id.search_edit_text);

        //фильтрация по строке
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            //При фильтрации
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke, and every setText from a scan or the clear button, requeries
                // the table through setInitialData.
                setInitialData();
                adapter.notifyDataSetChanged();
            }
            //Выполняем при завершении ввода текста
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                // The clicked row's values fill the card, and its id is kept in userId for the
                // later save.
                ProductLineView selectedProduct = (ProductLineView) a.getItemAtPosition(pos);
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                Cursor c = database.query("products", null, null, null, null, null, null);
                c.close();

                userId = selectedProduct.getId();
                long code = selectedProduct.getCode();
                String product = selectedProduct.getProduct();
                String price = selectedProduct.getPrice();
                String barcode = selectedProduct.getBarcode();
                String quantity = selectedProduct.getQuantity();
                String unit = selectedProduct.getUnit();

                showProductInfo(code, product, price, barcode, quantity, unit);
            }
        };
        listViewDB.setOnItemClickListener(itemListener);


        //Логика для того, чтобы при включенной настройке, иметь возможность добавлять новый товар,
        //при выключенной настройке, добавлять нельзя, выдается уведомление о том, почему нельзя добавить товар.
        if (mSharedPref.getBoolean(SWITCH_NEW_PRODUCT, true)) {
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewCardProduct(v);
                }
            });
        } else {
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ViewTheDatabase.this, "Для добавления товара в БД необходимо включить настройку.", Toast.LENGTH_LONG).show();
                }
            });
        }

        scanBarcode = findViewById(R.id.scanner_image_button_db);
        scanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanBarcode(v);
            }
        });

        // Clearing the text fires the TextWatcher, which reloads the full list and hides this
        // button.
        cancelSearch = findViewById(R.id.cancel_image_button);
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearch.setText("");
            }
        });
    }






    /* Старт активити. Используется для того, чтобы проверить включен ли в настройках тумблер сканера usb serial, если включен
    * начинает соединение с портом */
    @Override
    protected void onResume() {
        super.onResume();

        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        boolean switchStateUSB = mSharedPref.getBoolean(SWITCH_SCANNER_USB_SERIAL, false);

        // The USB scanner is connected on a resume while the setting is on and no port is open; an
        // open port stays open until onDestroy. If the device is missing, permissionSerialPort
        // turns the setting off.
        if (switchStateUSB == true && !connect) {
            initUsbSerialDevice();
            try {
                permissionSerialPort();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The port is closed only if permissionSerialPort opened it.
        super.onDestroy();
        if (connect) {
            closePort();
        }
    }

    /**
     * Public with a View parameter, so it fits the click-handler signature; the scan button's
     * listener calls it.
     */
    public void scanBarcode(View view) {
        barcodeLauncher.launch(new ScanOptions());
    }

    //Формирование списка в активити "База данных"
    private void setInitialData(){
        // Rebuilds product from the table. An empty search box loads every row and hides the clear
        // button; any text shows the clear button and runs a LIKE search.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor c;


        cancelSearch = findViewById(R.id.cancel_image_button);

        product.clear();

        if (inputSearch.getText().toString() == null) {
            c = database.query("products", null, null, null, null, null, null);
        } else {
            cancelSearch.setVisibility(View.INVISIBLE);
            if (inputSearch.getText().toString().isEmpty()) {
                c = database.query("products", null, null, null, null, null, null);
            } else {
                cancelSearch.setVisibility(View.VISIBLE);

                // trim drops leading and trailing whitespace, including any line-break characters
                // read from the USB scanner.
                String search = inputSearch.getText().toString().trim();
                String SqlQwere = "select * from products where " +
                                "product like ?  or "+
                                "barcode like ? or "+
                                "code like ? ";


                // In the name pattern each space becomes %, so the words must appear in that order
                // with anything between them: 'milk 1l' becomes '%milk%1l%' and matches 'milk fat
                // 1l'. Barcode and code are matched against the whole trimmed text. The values are
                // bind arguments, so quotes in the search text don't alter the SQL.
                c = database.rawQuery(SqlQwere, new String[] {
                        "%" + search.replace(" ", "%") + "%",
                        "%" + search + "%",
                        "%" + search + "%"
                });
            }
        }

        if (c.moveToFirst()) {
            // Column indices are looked up once per query, before the loop.
            int indexID = c.getColumnIndex("_id");
            int code = c.getColumnIndex("code");
            int productIndex = c.getColumnIndex("product");
            int priceIndex = c.getColumnIndex("price");
            int barcodeIndex = c.getColumnIndex("barcode");
            int quantityIndex = c.getColumnIndex("quantity");
            int unitIndex = c.getColumnIndex("unit");
            do {
                // ProductLineView takes unit before quantity, which is why the two getString calls
                // are in that order.
                product.add(new ProductLineView(
                                            c.getLong(indexID),
                                            c.getLong(code),
                                            c.getString(productIndex),
                                            c.getString(priceIndex),
                                            c.getString(barcodeIndex),
                                            c.getString(unitIndex),
                                            c.getString(quantityIndex)
                ));
            } while (c.moveToNext());
        }
        c.close();
        // The list changed in place, so the adapter and its ListView are told.
        adapter.notifyDataSetChanged();
    }

    //Показать карточку товара
    public void showProductInfo(long code, String product, String price, String barcode, String quantity, String unit) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View mView = getLayoutInflater().inflate(R.layout.product_card, null);

        SQLiteDatabase database = dbHelper.getWritableDatabase();


        final TextView codeCard = mView.findViewById(R.id.code_text_view_card);
        final TextView productCard = mView.findViewById(R.id.product_text_view_card);
        final TextView priceCard = mView.findViewById(R.id.price_text_view_card);
        final TextView barcodeCard = mView.findViewById(R.id.barcode_text_view_card);
        final TextView quantityCard = mView.findViewById(R.id.quantity_text_view_card);
        final EditText quantityCardInput = mView.findViewById(R.id.quantity_edit_text_card);
        final TextView unitCard = mView.findViewById(R.id.unit_text_view_card);

        String codeText = String.valueOf(code);

        codeCard.setText(codeText);
        productCard.setText(product);
        priceCard.setText(price);
        barcodeCard.setText(barcode);
        quantityCard.setText(quantity);
        quantityCardInput.setText("");
        unitCard.setText(unit);

        alert.setView(mView);
        alert.setCancelable(false)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        Button button =  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;

                // An empty input keeps the dialog open and shows a toast.
                if (quantityCardInput.getText().toString().equals("")) {
                    Toast.makeText(ViewTheDatabase.this, "Сохранить нельзя. Не заполнено поле \"Ввод кол-ва:\"", Toast.LENGTH_LONG).show();
                } else {
                    // Weighed goods (unit кг) keep three decimals. Commas become dots for
                    // Float.parseFloat, which throws NumberFormatException on text it can't read,
                    // and an empty stored quantity counts as 0. Example: stored '1,5' plus input
                    // '0,25' gives 1.75f, scaled to '1.750' and shown as '1,750'.
                    if (unit.equals("кг")) {
                        String currentValue = quantityCard.getText().toString();

                        if(currentValue.contains(",")) {
                            currentValue = currentValue.replace(",", ".");
                        }
                        if (currentValue.equals("")) {
                            currentValue = "0";
                        }

                        float curValue = Float.parseFloat(currentValue);
                        float inputQuantity = Float.parseFloat(quantityCardInput.getText().toString().replace(",", "."));

                        float value = curValue + inputQuantity;
                        // new BigDecimal(float) widens to double and keeps the float's binary
                        // error; for example, 0.1f becomes 0.100000001490116… Rounding HALF_UP to
                        // three places removes that error.
                        BigDecimal result = new BigDecimal(value);
                        String quantity = String.valueOf(result.setScale(3, RoundingMode.HALF_UP));

                        if(quantity.contains(".")) {
                            quantity = quantity.replace(".", ",");
                        }

                        quantityCard.setText(quantity);
                    } else {
                        // Other units keep two decimals and drop a zero fraction. '3' plus '2'
                        // gives '5.00' and then '5', while '2,5' plus '1' gives '3.50' and is
                        // shown as '3,50'.
                        String currentValue = quantityCard.getText().toString();

                        if(currentValue.contains(",")) {
                            currentValue = currentValue.replace(",", ".");
                        }
                        if (currentValue.equals("")) {
                            currentValue = "0";
                        }
                        float curValue = Float.parseFloat(currentValue);
                        float inputQuantity = Float.parseFloat(quantityCardInput.getText().toString().replace(",", "."));

                        float value = curValue + inputQuantity;

                        BigDecimal result = new BigDecimal(value);
                        String quantity = String.valueOf(result.setScale(2, RoundingMode.HALF_UP));

                        if(quantity.contains(".00")) {
                            quantity = quantity.replace(".00", "");
                        }

                        if(quantity.contains(".")) {
                            quantity = quantity.replace(".", ",");
                        }

                        quantityCard.setText(quantity);
                    }

                    // The new total is taken from quantityCard, which was just set, and the row is
                    // chosen by userId from the last item click. Unit goes before quantity in this
                    // call.
                    dbHelper.updateTable(userId,
                            Long.parseLong(codeCard.getText().toString()),
                            productCard.getText().toString(),
                            priceCard.getText().toString(),
                            barcodeCard.getText().toString(),
                            unitCard.getText().toString(),
                            quantityCard.getText().toString());

                    // The list is reloaded with the current search text so the new quantity
                    // appears.
                    adapter.clear();

                    setInitialData();
                    wantToCloseDialog = true;
                }

                if (wantToCloseDialog)
                    alertDialog.dismiss();
            }
        });
    }


    //Принудительное добавление нового товара
    public void showNewCardProduct(View view) {
        // Adds a product by hand. Name, price and unit are required, while barcode and quantity
        // may be left empty.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View mView = getLayoutInflater().inflate(R.layout.new_product_card, null);

        // The spinner offers these two units. The chosen one is copied into newUnit, whose text is
        // what gets saved.
        final String [] unit = {"шт", "кг"};

        final EditText newNameProduct = mView.findViewById(R.id.product_edit_text_card);
        final EditText newPrice = mView.findViewById(R.id.price_edit_text_card);
        final EditText newBarcode = mView.findViewById(R.id.barcode_edit_text_card);
        final EditText newQuantity = mView.findViewById(R.id.quantity_edit_text_card);
        final TextView newUnit = mView.findViewById(R.id.unit_text_view_card);
        final Spinner spinner = mView.findViewById(R.id.spinner_unit);
        // This local adapter hides the field of the same name, so the activity's list adapter is
        // reached below as ViewTheDatabase.this.adapter.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, unit);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        alert.setView(mView);
        alert.setCancelable(false)
                .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();


        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String item = (String) adapterView.getItemAtPosition(i);
                newUnit.setText(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        spinner.setOnItemSelectedListener(itemSelectedListener);

        // As in showProductInfo, the listener is set after show() so that a failed check leaves
        // the dialog open.
        Button button =  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;

                SQLiteDatabase database = dbHelper.getWritableDatabase();
                Cursor c = database.query("products", null, null, null, null, null, null);
                c.close();
                // The row count plus one is only a guess at the new row id, as deleted rows leave
                // gaps; the list item takes the id that insertTable gives the row.
                long indexID = DatabaseUtils.queryNumEntries(database, "products")+1;
                long code = 0;
                String productNew = newNameProduct.getText().toString();
                String price = newPrice.getText().toString();
                String barcode = newBarcode.getText().toString();
                String quantity = newQuantity.getText().toString();
                String unit = newUnit.getText().toString();


                // The new code is one more than the largest code in the table, or 1 when the table
                // is empty: with codes 1, 2 and 7 present, the new product gets 8. Long.parseLong
                // expects that maximum to be written as a whole number.
                String countCode = codeMax("products", "code");

                if (countCode == null) {
                    code = code + 1;
                } else {
                    code = Long.parseLong(codeMax("products", "code"))+1;
                }

                ContentValues contentValues = new ContentValues();

                if (!newNameProduct.getText().toString().equals("") && !newPrice.getText().toString().equals("") && !newUnit.getText().toString().equals("")) {
                    contentValues.put("_id", indexID);
                    contentValues.put("code", code);
                    contentValues.put("product", productNew);
                    contentValues.put("price", price);
                    contentValues.put("barcode", barcode);
                    contentValues.put("quantity", quantity);
                    contentValues.put("unit", unit);

                    indexID = dbHelper.insertTable(code, productNew, price, barcode, unit, quantity);

                    product.add(new ProductLineView(indexID, code, productNew, price, barcode, unit, quantity));
                    // Only the new item is appended, without a reload, so it is listed even when
                    // it doesn't match the current search.
                    ViewTheDatabase.this.adapter.notifyDataSetChanged();
                    wantToCloseDialog = true;
                } else {
                    // The snackbar is attached to the view passed in, which is the button that
                    // opened this dialog.
                    Snackbar.make(view, "Необходимо заполнить все поля в карточке товара.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }


                if (wantToCloseDialog)
                    alertDialog.dismiss();
            }
        });
    }

    /**
     * Replaces every row of products with the lines of the file at the saved path, read as CP1251.
     */
    public void importCSVData() {
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        String save_nameFiles = mSharedPref. getString(NAME_FILES, "");
        String save_namePath = mSharedPref.getString(NAME_PATH, "");

        File file = new File(save_namePath);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // The table is emptied and refilled in one transaction. It is marked successful only when
        // the whole file was read, so a read error keeps the old rows.
        database.beginTransaction();
        database.delete("products", null, null);
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        // With the reset switch on (its default), every imported quantity is stored as an empty
        // string; with it off, the file's fifth column is kept. Both branches read and check lines
        // the same way.
        boolean switchState = mSharedPref.getBoolean(SWITCH_RESET_QUANTITY, true);

        if (switchState == false)
        {
            try (BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), "CP1251")))
            {
                String line = "";
                while((line = buffer.readLine()) != null)
                {
                    // Each line needs exactly six fields:
                    // code;product;price;barcode;quantity;unit. split drops trailing empty fields,
                    // so '1;Bread;30;;;pcs' is kept and a ';' after the unit is harmless, but a
                    // line with an empty unit has five fields and is skipped.
                    String[] columns = line.split(";");

                    if (columns.length != 6)
                    {
                        Log.d("CSVParser",
                                "Skipping Bad CSV Row");
                        continue;
                    }

                    // _id is not given, so SQLite assigns it. Every value is stored as trimmed
                    // text.
                    ContentValues cv = new ContentValues(6);
                    cv.put("code", columns[0].trim());
                    cv.put("product", columns[1].trim());
                    cv.put("price", columns[2].trim());
                    cv.put("barcode", columns[3].trim());
                    cv.put("quantity", columns[4].trim());
                    cv.put("unit",columns[5].trim());


                    database.insert("products", null, cv);
                }
                database.setTransactionSuccessful();

            } catch (final IOException ex) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Файл: " + save_nameFiles + " не найден!")
                        .setMessage("Путь к вайлу: " + save_namePath);

                alert.setCancelable(false)
                        .setPositiveButton("Ок",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                    }
                                });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                ex.printStackTrace();
            }
        } else {
            try (BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), "CP1251"))) {
                String line = "";
                while ((line = buffer.readLine()) != null) {
                    // Same parsing as above. The quantity field must still be present for the line
                    // to count, although its value is discarded.
                    String[] columns = line.split(";");

                    if (columns.length != 6) {
                        Log.d("CSVParser",
                                "Skipping Bad CSV Row");
                        continue;
                    }

                    ContentValues cv = new ContentValues(6);
                    cv.put("code", columns[0].trim());
                    cv.put("product", columns[1].trim());
                    cv.put("price", columns[2].trim());
                    cv.put("barcode", columns[3].trim());
                    cv.put("quantity", "");
                    cv.put("unit",columns[5].trim());


                    database.insert("products", null, cv);
                }
                database.setTransactionSuccessful();

            } catch (final IOException ex) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Файл: " + save_nameFiles + " не найден!")
                        .setMessage("Путь к вайлу: " + save_namePath);

                alert.setCancelable(false)
                        .setPositiveButton("Ок",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                    }
                                });
                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                ex.printStackTrace();
            }
        }

        database.endTransaction();
    }

    /**
     * Writes the code and quantity of every row to a new CSV in the Download folder of external
     * storage. Returns the full path, or null when writing fails.
     */
    public String exportCSV() {
        File folder = new File(Environment.getExternalStorageDirectory() +
                "/Download");

        //Создаем папку, если она не существует
        if (!folder.exists()) {
            // mkdir creates only this last folder. If it can't, FileWriter below throws and the
            // catch reports it.
            folder.mkdir();
        }

        // The name carries the time to the minute. Two exports in the same minute get the same
        // name, and FileWriter, opened without append, overwrites the first file.
        String exportName = createExportFileName();
        String filename = folder.toString() + "/" + exportName;
        //the name of the file to export

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select code, quantity from products", null);

        try (FileWriter fw = new FileWriter(filename)) {
            if (c != null) {
                c.moveToFirst();
                // Each value is followed by ';' and each row ends with a newline, so code 15 with
                // quantity '2,5' gives '15;2,5;'. No header line is written.
                for (int j = 0; j < c.getCount(); j++) {// запись
                    for (int i = 0; i < c.getColumnNames().length; i++) {
                        fw.append(c.getString(i) + ";");
                    }
                    fw.append("\n");

                    c.moveToNext();
                }
                c.close();
            }
        } catch(Exception e) {
            // On any exception the message is shown and settings stay unchanged.
            Toast.makeText(ViewTheDatabase.this, "Файл " + exportName + " не выгружен: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }

        // The export file name and folder are saved in settings after a successful write.
        mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putString(NAME_FILES_EXPORT, exportName);
        mEditor.putString(NAME_PATH_EXPORT, folder.toString());
        mEditor.commit();

        Toast.makeText(ViewTheDatabase.this, "Файл " + exportName + " был выгружен в каталог " + folder.toString() , Toast.LENGTH_LONG).show();

        return filename;
    }

    /**
     * Builds 'product_', then the current local time as yyyy-MM-dd_HHmm, then '.csv'.
     */
    private static String createExportFileName () {
        String file_name = "product";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm");
        Date now = new Date();
        String strDate = sdf.format(now);

        String result = file_name + "_" + strDate + ".csv";

        return result;
    }

    /**
     * This returns MAX of the column as a string, or null when the table has no rows. It closes
     * its cursor and the database it opened.
     */
    public String codeMax(String TABLE_NAME, String column_name){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Table and column names are joined into the SQL text, so they must be plain identifiers;
        // both calls pass constants. An aggregate query returns exactly one row, so moveToFirst
        // succeeds even on an empty table.
        String query = "SELECT MAX("+column_name+") as MAX FROM "+TABLE_NAME;
        Cursor cursor = database.rawQuery(query,null);
        cursor.moveToFirst();

        int i = cursor.getColumnIndex("MAX");
        String data = cursor.getString(i);

        cursor.close();
        database.close();
        return data;
    }


    /**
     * USB scanner state. initUsbSerialDevice picks deviceId and portNum, permissionSerialPort
     * opens serialPort and sets connect, readSerialPort reads from it, and closePort clears it.
     */
    private UsbManager usbManager;
    private UsbSerialPort serialPort;
    private List<UsbSerialDriver> drivers;
    private UsbSerialDriver driver;
    boolean usbSerialDevice = false;
    private int deviceId;
    private int portNum;
    boolean connect = false;
    /**
     * Last text read from the scanner, written on the UI thread.
     */
    String s = null;

    Thread myThread;
    private View view;


    /**
     * Looks for an attached device that the default or the custom prober recognises. When several
     * match, the last device listed wins, and the loop leaves portNum at that driver's last port:
     * a driver with two ports gives portNum 1.
     */
    private void initUsbSerialDevice() {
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
                for (int port = 0; port < driver.getPorts().size(); port++) {
                    deviceId = device.getDeviceId();
                    portNum = port;
                    usbSerialDevice = true;
                }
            }
        }
    }

    /** Находит выбранное устройство, открывает его порт и запускает чтение.
     * Если разрешения нет, предлагает перейти в настройки. */

    public void permissionSerialPort() throws IOException {
        // Looks the device up again by the deviceId that initUsbSerialDevice stored.
        UsbDevice device = null;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for(UsbDevice v : usbManager.getDeviceList().values())
            if(v.getDeviceId() == deviceId)
                device = v;

        // A missing device turns the USB setting off, so later resumes don't retry until the user
        // switches it back on.
        if (device == null) {
            status("Сбой подключения: устройство не найдено");
            mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPref.edit();
            mEditor.putBoolean(SWITCH_SCANNER_USB_SERIAL, false)
                    .commit();
            return;
        }


        // Probes in the same order as initUsbSerialDevice: the default prober first, then the
        // custom one.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        if (driver == null) {
            Toast.makeText(ViewTheDatabase.this, "Сбой подключения: нет драйвера для устройства", Toast.LENGTH_LONG).show();
            return;
        }
        if (driver.getPorts().size() < portNum) {
            Toast.makeText(ViewTheDatabase.this, "Сбой подключения: недостаточно портов на устройстве", Toast.LENGTH_LONG).show();
            return;
        }
        serialPort = driver.getPorts().get(portNum);


        // openDevice returns null when the device can't be opened. Lacking permission offers a
        // jump to AppSettings; any other failure only shows a status message.
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());

        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                relativeLayout = findViewById(R.id.relative_layout_view_the_database);
                Snackbar.make(relativeLayout, "Сбой подключения: отказано в разрешении. Перейти в настройки? ", Snackbar.LENGTH_INDEFINITE).setActionTextColor(0xFF2196F3).setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ViewTheDatabase.this, AppSettings.class);
                        startActivity(intent);
                    }
                }).show();
            } else {
                status("Сбой подключения: не удалось открыть порт");
            }

            return;
        }

        List<UsbSerialPort> sPort = driver.getPorts();

        // The port chosen by portNum is opened at 19200 baud, 8 data bits, 1 stop bit, no parity,
        // with RTS raised.
        serialPort = sPort.get(portNum);
        serialPort.open(usbConnection);
        serialPort.setParameters(19200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        serialPort.setRTS(true);
        connect = true;
        usbConnection.getSerial();

        // The read loop runs off the UI thread from its first read on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readSerialPort();
            }
        }).start();
    }

    /** Считывание данных с порта и подстановка считанного кода в строку поиска */

    public void readSerialPort() {
        // The port is closed and cleared in onDestroy; the loop ends then.
        if (serialPort == null) {
            return;
        }

        // Each call gets a fresh buffer. The UI runnable below still reads it after the next read
        // has begun on another thread, so a shared buffer could be overwritten.
        byte[] buffer = new byte[4096];
        int size = 0;

        try {
            // The read blocks the calling thread for up to 1000 ms, on a background thread.
            size = read(buffer);
        } catch (IOException e) {
            // A failing port (closed, or the scanner unplugged) ends the loop.
            e.printStackTrace();
            return;
        }
        final int finalSize = size;

        // Each call reads once, then hands over to a new daemon thread that posts the text to the
        // UI thread and calls readSerialPort again. Reads therefore run one after another on a
        // chain of threads: each read waits up to 1000 ms and is followed by a 1000 ms sleep
        // before the next thread starts.
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A read that timed out with nothing gives 0 bytes and changes nothing.
                        if (finalSize > 0) {
                             // The finalSize bytes read are decoded as UTF-8. The same prefix
                             // rule as the camera scan decides what goes into the search box.
                             s = new String(buffer, 0, finalSize, StandardCharsets.UTF_8);

                            mSharedPref = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);

                            String valuePrefix = mSharedPref.getString(PREFIX_VES_PRODUCT, "");


                            String resultPrefix = ScanningOptions.getPrefixVesTov(s);

                            inputSearch = findViewById(R.id.search_edit_text);
                            if (valuePrefix.equals(resultPrefix)) {
                                inputSearch.setText(ScanningOptions.getCodVesTov(s));
                            } else {
                                inputSearch.setText(s);
                            }

                        }
                    }
                });

                // Called after posting, not inside the UI runnable, so the next blocking read
                // stays off the UI thread.
                readSerialPort();
            }
        });


        try {
            Thread.sleep(1000);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }
        try {
            // As a daemon, this thread doesn't keep the process alive on its own.
            myThread.setDaemon(true);
            myThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the number of bytes read. The 1000 is the read timeout in milliseconds.
     */
    public int read(byte[] data) throws IOException {
        return serialPort.read(data, 1000);

    }

    /**
     * Closes on a background thread and then sets serialPort to null, which ends the read chain at
     * its next check.
     */
    public void closePort() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serialPort.close();
                } catch (IOException e) {
                    // Игнор.
                    e.printStackTrace();
                }
                serialPort = null;
            }
        }).start();
    }

    /**
     * For each attached device, a new CustomProber receives that device's vendor and product ids
     * through setVID_PID. initUsbSerialDevice calls this before probing.
     */
    private void receiveVID_PID() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        for (Iterator<String> iterator = devices.keySet().iterator(); iterator.hasNext();){
            String deviceName = iterator.next();

            UsbDevice deviceSerial = devices.get(deviceName);
            int VID = deviceSerial.getVendorId();
            int PID = deviceSerial.getProductId();
            CustomProber customProber = new CustomProber();

            customProber.setVID_PID(VID, PID);
        }
    }

    /** Показ сообщения о состоянии подключения */

    void status(String message) {
        // Posts to the UI thread, so the USB code can call it from any thread. The snackbar is
        // anchored to the activity's root layout.
        runOnUiThread(new Runnable() {
            public void run() {

                relativeLayout = findViewById(R.id.relative_layout_view_the_database);

                Snackbar.make(relativeLayout, message, Snackbar.LENGTH_LONG).show();

            }
        });
    }
















}
