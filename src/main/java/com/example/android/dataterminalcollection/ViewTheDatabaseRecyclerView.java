/*
 * Lists the rows of the SQLite "products" table in a RecyclerView and lets the user search, edit
 * quantities, add, reset, delete, import and export them. setInitialData refills the shared
 * product list from the table, filtered by the search box, and each change path writes through
 * dbHelper and then reloads, so the list follows the table. Swipes open confirmation dialogs whose
 * Snackbar undo depends on the *Dlt fields filled just before, and a card tap sets userId, which
 * the quantity dialog later uses as the row to update. Barcodes from the camera launcher or a USB
 * serial scanner are written into the search box, which triggers the same filtered reload.
 */
package com.example.android.dataterminalcollection;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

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

/**
 * Activity that owns the product list, the database helper and the USB serial state; its handlers
 * run on the main thread, except the serial read loop and the port close, which run on threads of
 * their own.
 */
public class ViewTheDatabaseRecyclerView extends AppCompatActivity {

    /**
     * Passed to the adapter's constructor; setInitialData clears and refills this same list
     * instead of replacing it, and the swipe handlers index into it by the position the swipe
     * reports, so its order must match the rows on screen.
     */
    ArrayList<ProductLineView> product = new ArrayList<>();
    ProductDataAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Created in setupRecyclerView, which onCreate calls before any swipe can happen; the icons
     * and screen width are assigned to it there too.
     */
    SwipeController swipeController = null;
    private ImageButton scanBarcode;
    private EditText inputSearch;
    private ImageButton cancelSearch;
    /**
     * The activity itself, used as the context for every dialog built from inner classes where
     * "this" would mean the listener.
     */
    final Context context = this;
    /**
     * Keys into the APP_SETTINGS preferences; the strings themselves are the stored keys, so
     * changing one loses access to values already saved under it.
     */
    final String PREFIX_VES_PRODUCT = "Префикс весового товара";
    final String SWITCH_NEW_PRODUCT = "Переключатель новый товар";
    final String NAME_FILES = "Имя файла";
    final String NAME_PATH = "Путь к файлу";
    final String SWITCH_RESET_QUANTITY = "Переключатель сброс остатка при импорте";
    final String SWITCH_SCANNER_USB_SERIAL = "Переключатель сканер шк usb serial";
    final String NAME_FILES_EXPORT = "Имя файла экспорта";
    final String NAME_PATH_EXPORT = "Путь к файлу экспорта";

    /**
     * Fetched again from APP_SETTINGS in several methods right before reading, so each read uses
     * the same named preferences file.
     */
    SharedPreferences mSharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_the_database_recycler_view);

        mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);

        // A tap records the card's "_id" in userId and opens the quantity dialog; that dialog's
        // save writes to whatever row userId holds at the moment of saving, so userId has to stay
        // unchanged while the dialog is open.
        ProductDataAdapter.OnStateClickListener stateClickListener = new ProductDataAdapter.OnStateClickListener() {
            public void onStateClick(ProductLineView state, int position) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.query("products", null, null, null, null, null, null).close();
                userId = state.getId();
                long code = state.getCode();
                String product = state.getProduct();
                String price = state.getPrice();
                String barcode = state.getBarcode();
                String quantity = state.getQuantity();
                String unit = state.getUnit();

                showProductInfo(code, product, price, barcode, quantity, unit);
            }};
        // The adapter is built before setupRecyclerView because that method attaches it to the
        // list view.
        adapter = new ProductDataAdapter(this, product, stateClickListener);
        setupRecyclerView();

        inputSearch = findViewById(R.id.search_edit_text);
        // Each text change runs a new table query; no debounce is applied, so typing a word
        // triggers one reload per character.
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter is re-read from the box inside setInitialData, so product is refilled
                // with the matching rows before the adapter is told everything changed.
                setInitialData();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        scanBarcode = findViewById(R.id.scanner_image_button_db);
        scanBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanBarcode(v);
            }});

        cancelSearch = findViewById(R.id.cancel_image_button);
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which reloads the unfiltered list and
                // hides this button again.
                inputSearch.setText("");
            }});

        // SWITCH_NEW_PRODUCT is read only here, so turning it on or off in settings takes effect
        // when this activity is created again, not on resume.
        if (mSharedPref.getBoolean(SWITCH_NEW_PRODUCT, false)) {
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewCardProduct(v);
                }
            });
        } else {
            FloatingActionButton fab = findViewById(R.id.fab);
            // When the setting is off the button is hidden and its listener only shows a toast
            // instead of opening the add dialog.
            fab.setVisibility(View.INVISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ViewTheDatabaseRecyclerView.this, "Для добавления товара в БД необходимо включить настройку.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Field initializer that runs with the activity as its context before onCreate; every query
     * and write in this class goes through this one helper.
     */
    DBHelper dbHelper = new DBHelper(this);
    /**
     * "_id" of the row last chosen by a card tap or a confirmed swipe; it is 0 until one of those
     * sets it, and showProductInfo's save writes to this id.
     */
    private long userId = 0;
    /**
     * Setting initial data inside recyclerView.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here also refreshes the list after returning from another activity, such as
        // the settings screen opened from the USB Snackbar.
        setInitialData();
    }

    /**
     * Anchor for every Snackbar; it is looked up again before each use instead of once in
     * onCreate.
     */
    RelativeLayout relativeLayout;
    @Override
    protected void onResume() {
        /** Setting scanner usb serial inside recyclerView.*/
        super.onResume();
        // Settings are read again on each resume so that a switch turned on in the settings screen
        // takes effect without restarting the activity.
        mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        boolean switchStateUSB = mSharedPref.getBoolean(SWITCH_SCANNER_USB_SERIAL, false);
        // An open port stays open, with its one read loop, until onDestroy closes it.
        if (switchStateUSB && !connect) {
            // Probing runs first because permissionSerialPort looks the device up by the deviceId
            // and portNum that initUsbSerialDevice records.
            initUsbSerialDevice();
            try {
                permissionSerialPort();
            } catch (IOException e) {
                // A failed open is only printed; connect is still false, so the next resume probes
                // and tries again.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // connect is the only guard, so the port is closed only if it was opened successfully in
        // this activity instance.
        if (connect) {
            closePort();
        }
    }

    /**
     * Sets up a vertical list, attaches the swipe controller with its two actions, gives it the
     * icons and screen width, and adds a decoration so it can draw on each frame.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // onLeftClicked resets a row's quantity and onRightClicked deletes the row; both ask for
        // confirmation first and then offer an undo in a Snackbar.
        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onLeftClicked(int position) {
                // One-element array so the dialog and Snackbar callbacks, which can capture only
                // effectively final locals, share the snapshot that is filled in later.
                ProductLineView[] idQuantityProduct = {null};
                // position is the adapter position the swipe reports, used to read the name for
                // the question and again after "Да" to take the snapshot.
                final String s = product.get(position).getProduct().toString();
                // The empty string is the quantity written on reset.
                final String quantity = "";

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Сброс количества!").setMessage("Сбросить количество: " + "\"" + s + "\"?");
                alert.setCancelable(false)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @SuppressLint("NotifyDataSetChanged")
                            public void onClick(DialogInterface dialog, int which) {
                                SQLiteDatabase db = dbHelper.getWritableDatabase();

                                relativeLayout = findViewById(R.id.relative_layout_view_the_database_recycler_view);
                                // The Snackbar is shown before the snapshot is taken below; this
                                // works because its undo action can only run after this click
                                // handler has returned and the snapshot is set.
                                Snackbar.make(relativeLayout, "Количество сброшено!",
                                                Snackbar.LENGTH_LONG)
                                        .setActionTextColor(0xFF2196F3)
                                        .setAction("ОТМЕНА", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Undo writes the saved quantity back to the
                                                // snapshot's own "_id", so a tap on another row in
                                                // the meantime, which changes userId, does not
                                                // redirect it. The *Dlt fields must not have been
                                                // overwritten by another swipe.
                                                dbHelper.updateTable(idQuantityProduct[0].getId(), codeDlt, productStrDlt, priceDlt, barcodeDlt, unitDlt, quantityDlt);
                                                adapter.notifyDataSetChanged();
                                                setInitialData();
                                            }
                                        })
                                        .show();
                                // Snapshot of the row as it was before the reset, taken from
                                // product at the swipe position; the *Dlt fields copy it for undo,
                                // and any later confirmed swipe overwrites them.
                                idQuantityProduct[0] = product.get(position);
                                userId = idQuantityProduct[0].getId();
                                codeDlt = idQuantityProduct[0].getCode();
                                productStrDlt = idQuantityProduct[0].getProduct();
                                priceDlt = idQuantityProduct[0].getPrice();
                                barcodeDlt = idQuantityProduct[0].getBarcode();
                                quantityDlt = idQuantityProduct[0].getQuantity();
                                unitDlt = idQuantityProduct[0].getUnit();

                                // Same id and fields with an empty quantity, so only the quantity
                                // changes. Example: a row with quantity "5" is stored with "", and
                                // undo writes "5" back.
                                dbHelper.updateTable(userId, codeDlt, productStrDlt, priceDlt, barcodeDlt, unitDlt, quantity);
                                // Both run in this one main-thread callback, so the layout pass
                                // that follows the notify already sees the list refilled from the
                                // table.
                                adapter.notifyDataSetChanged();
                                setInitialData();
                            }
                        })

                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                // Turning outside-touch cancel on also makes the dialog cancelable, so an outside
                // tap or the back button closes it with no change to the row.
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }

            @Override
            public void onRightClicked(int position) {
                // Kept so undo can put the item back at the index it had in product.
                final int id = position;
                ProductLineView[] idRemoveProduct = {null};
                final String s = product.get(position).getProduct().toString();

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Удаление!").setMessage("Вы дествительно хотите удалить: " + "\"" + s + "\" из БД?");
                alert.setCancelable(false)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opened here and captured by the undo action, which inserts
                                // through it directly rather than through a dbHelper method.
                                SQLiteDatabase db = dbHelper.getWritableDatabase();

                                relativeLayout = findViewById(R.id.relative_layout_view_the_database_recycler_view);
                                Snackbar.make(relativeLayout, "Товар удален!",
                                                Snackbar.LENGTH_LONG)
                                        .setActionTextColor(0xFF2196F3)
                                        .setAction("ОТМЕНА", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Undo restores both the in-memory list at its old
                                                // index and the database row, reusing the original
                                                // "_id" from the snapshot, so the row keeps its
                                                // identity even after a tap changed userId.
                                                product.add(id, idRemoveProduct[0]);
                                                adapter.notifyItemInserted(id);

                                                ContentValues cvDlt = new ContentValues();
                                                cvDlt.put("_id", idRemoveProduct[0].getId());
                                                cvDlt.put("code", codeDlt);
                                                cvDlt.put("product", productStrDlt);
                                                cvDlt.put("price", priceDlt);
                                                cvDlt.put("barcode", barcodeDlt);
                                                cvDlt.put("quantity", quantityDlt);
                                                cvDlt.put("unit", unitDlt);

                                                // SQLiteDatabase.insert returns -1 and logs instead
                                                // of throwing if the row cannot be inserted, for
                                                // example when its "_id" is already taken again.
                                                db.insert("products", null, cvDlt);
                                            }
                                        })
                                        .show();
                                // The adapter is told about the removal before the item leaves
                                // product on the line below; both happen in this callback, before
                                // any layout pass reads the list.
                                adapter.notifyItemRemoved(position);
                                // Rebinds the rows from the removed position to the end so each
                                // one sees its new, one-lower position.
                                adapter.notifyItemRangeChanged(position, adapter.getItemCount());

                                // List.remove returns the removed item, which becomes the undo
                                // snapshot.
                                idRemoveProduct[0] = product.remove(position);

                                userId = idRemoveProduct[0].getId();
                                codeDlt = idRemoveProduct[0].getCode();
                                productStrDlt = idRemoveProduct[0].getProduct();
                                priceDlt = idRemoveProduct[0].getPrice();
                                barcodeDlt = idRemoveProduct[0].getBarcode();
                                quantityDlt = idRemoveProduct[0].getQuantity();
                                unitDlt = idRemoveProduct[0].getUnit();

                                // The row is deleted at once; the undo only re-inserts it, so
                                // letting the Snackbar time out leaves it deleted.
                                dbHelper.deleteColumnID(userId);
                            }
                        })

                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });

        // ItemTouchHelper turns swipe gestures on the list rows into calls on swipeController.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerView);
        //create an Icon
        @SuppressLint("ResourceType") Drawable drawableDelete, drawableEdit;
        // Below API 21 the vector icons are loaded through VectorDrawableCompat; from 21 on,
        // ContextCompat returns the platform drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawableDelete = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_baseline_delete_forever_48_my, context.getTheme());
            drawableEdit = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_baseline_edit_48_my, context.getTheme());
        } else {
            drawableDelete = ContextCompat.getDrawable(context, R.drawable.ic_baseline_delete_forever_48_my);
            drawableEdit = ContextCompat.getDrawable(context, R.drawable.ic_baseline_edit_48_my);
        }
        // Handed to swipeController through its fields, together with the display width from
        // getScreenSize, which is read once here and not updated on rotation.
        swipeController.drawableDelete = drawableDelete;
        swipeController.drawableEdit = drawableEdit;
        swipeController.widthScreenSize = getScreenSize();
        // An item decoration's onDraw runs on every RecyclerView draw, which gives
        // swipeController.onDraw the canvas each frame.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });
    }

    /** Getting the screen resolution width size */
    public int getScreenSize() {
        // Display.getWidth gives the current width in pixels, which depends on the orientation at
        // the time of the call.
        Display mDisplay = getWindowManager().getDefaultDisplay();
        return mDisplay.getWidth();
    }

    /**
     * Setting initial data inside recyclerView.
     */
    private void setInitialData() {
        // Rebuilds product from the table: all rows when the search box is empty, otherwise the
        // rows whose name, barcode or code contain the typed text.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Views are looked up again here so the method does not depend on the fields having been
        // assigned before it is called.
        cancelSearch = findViewById(R.id.cancel_image_button);
        inputSearch = findViewById(R.id.search_edit_text);
        // product is emptied before the query, so an empty result leaves an empty list.
        product.clear();
        Cursor c;
        if (inputSearch.getText().toString() == null) {
            c = db.query("products", null, null, null, null, null, null);
        } else {
            // The clear button is hidden while the box is empty and shown only while a filter is
            // active.
            cancelSearch.setVisibility(View.INVISIBLE);
            if (inputSearch.getText().toString().isEmpty()) {
                c = db.query("products", null, null, null, null, null, null);
            } else {
                cancelSearch.setVisibility(View.VISIBLE);
                String searchText = inputSearch.getText().toString().trim();
                // Bound parameters keep the typed text out of the SQL itself; "%" and "_" typed by
                // the user still act as LIKE wildcards.
                String SqlQwere = "select * from products where product like ?  or barcode like ? or code like ? ";
                // For the name, spaces become "%", so the words must appear in order with anything
                // between them; barcode and code must contain the text as one piece. Example:
                // "milk 1l" gives "%milk%1l%", which matches "milk fresh 1l".
                c = db.rawQuery(SqlQwere, new String[]{
                        "%" + searchText.replace(" ", "%") + "%",
                        "%" + searchText + "%",
                        "%" + searchText + "%"});
            }
        }
        // moveToFirst returns false on an empty result, so the loop is skipped and the list stays
        // empty.
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            int indexID = c.getColumnIndex("_id");
            int code = c.getColumnIndex("code");
            int productIndex = c.getColumnIndex("product");
            int priceIndex = c.getColumnIndex("price");
            int barcodeIndex = c.getColumnIndex("barcode");
            int quantityIndex = c.getColumnIndex("quantity");
            int unitIndex = c.getColumnIndex("unit");
            // Arguments go as id, code, product, price, barcode, unit, quantity: unit comes before
            // quantity, the same order used for the other ProductLineView items built in this
            // class.
            do {
                //createing new cards, and set up some data inside recyclerView

                product.add(new ProductLineView(c.getLong(indexID), c.getLong(code), c.getString(productIndex),
                        c.getString(priceIndex), c.getString(barcodeIndex), c.getString(unitIndex), c.getString(quantityIndex)));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Data of the last reset or removed item, used to undo the action.
     */

    long codeDlt = 0;
    /**
     * Both swipe actions share these fields, so a second confirmed swipe before an undo replaces
     * the values the first undo would restore.
     */
    String productStrDlt = null;
    String priceDlt = null;
    String barcodeDlt = null;
    String quantityDlt = null;
    String unitDlt = null;


    /**
     * Shows the tapped row's values on a card and adds the typed amount to its current quantity;
     * the save writes every card field to the row whose "_id" is in userId.
     */
    public void showProductInfo(long code, String product, String price, String barcode, String quantity, String unit) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams")
        View mView = getLayoutInflater().inflate(R.layout.product_card, null);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        TextView codeCard = mView.findViewById(R.id.code_text_view_card);
        TextView productCard = mView.findViewById(R.id.product_text_view_card);
        TextView priceCard = mView.findViewById(R.id.price_text_view_card);
        TextView barcodeCard = mView.findViewById(R.id.barcode_text_view_card);
        TextView quantityCard = mView.findViewById(R.id.quantity_text_view_card);
        EditText quantityCardInput = mView.findViewById(R.id.quantity_edit_text_card);
        TextView unitCard = mView.findViewById(R.id.unit_text_view_card);

        String codeText = String.valueOf(code);
        codeCard.setText(codeText);
        productCard.setText(product);
        priceCard.setText(price);
        barcodeCard.setText(barcode);
        quantityCard.setText(quantity);
        // The input starts empty; it holds the amount to add, not the new total.
        quantityCardInput.setText("");
        unitCard.setText(unit);


        alert.setView(mView);
        // The positive button gets an empty listener here because AlertDialog dismisses on any
        // button click; the real handler is attached after show so a failed check can keep the
        // dialog open.
        alert.setCancelable(false)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // getButton returns the button only after the dialog has been shown, which is why show
        // comes first.
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;

                // An empty amount only shows a toast; wantToCloseDialog stays false and the dialog
                // stays open for another try.
                if (quantityCardInput.getText().toString().equals("")) {
                    Toast.makeText(ViewTheDatabaseRecyclerView.this, "Сохранить нельзя. Не заполнено поле \"Ввод кол-ва:\"", Toast.LENGTH_LONG).show();
                } else {
                    // With the unit "кг" the sum keeps three decimal places; any other unit keeps
                    // two, and a whole number drops its ".00".
                    if (unit.equals("кг")) {
                        String currentValue = quantityCard.getText().toString();
                        // The stored value uses a comma, which parseFloat rejects, so it is
                        // converted to a dot first, as is a typed amount. An empty quantity counts
                        // as zero.
                        if (currentValue.contains(",")) {
                            currentValue = currentValue.replace(",", ".");
                        }
                        if (currentValue.equals("")) {
                            currentValue = "0";
                        }
                        // Both values must parse as numbers after the comma-to-dot swap; the typed
                        // amount also has its comma replaced inline.
                        float curValue = Float.parseFloat(currentValue);
                        float inputQuantity = Float.parseFloat(quantityCardInput.getText().toString().replace(",", "."));
                        float value = curValue + inputQuantity;
                        // new BigDecimal(float) keeps the float's exact binary value, so the
                        // rounding is done by setScale. Example: current "2,5" plus typed "1"
                        // gives 3.5, which becomes "3.500" and is shown as "3,500".
                        BigDecimal result = new BigDecimal(value);
                        String quantity = String.valueOf(result.setScale(3, RoundingMode.HALF_UP));

                        if (quantity.contains(".")) {
                            quantity = quantity.replace(".", ",");
                        }
                        // The card's quantity field is updated first, and the database write below
                        // reads its value back from there.
                        quantityCard.setText(quantity);
                    } else {
                        String currentValue = quantityCard.getText().toString();
                        if (currentValue.contains(",")) {
                            currentValue = currentValue.replace(",", ".");
                        }
                        if (currentValue.equals("")) {
                            currentValue = "0";
                        }
                        float curValue = Float.parseFloat(currentValue);
                        float inputQuantity = Float.parseFloat(quantityCardInput.getText().toString().replace(",", "."));
                        float value = curValue + inputQuantity;
                        BigDecimal result = new BigDecimal(value);
                        // Example: current "2" plus typed "3" gives "5.00", the ".00" is removed
                        // and "5" is saved; "2" plus "0,5" gives "2.50", shown as "2,50".
                        String quantity = String.valueOf(result.setScale(2, RoundingMode.HALF_UP));

                        // At scale 2 the text has exactly two digits after its single dot, so
                        // ".00" can only match a zero fraction.
                        if (quantity.contains(".00")) {
                            quantity = quantity.replace(".00", "");
                        }
                        if (quantity.contains(".")) {
                            quantity = quantity.replace(".", ",");
                        }
                        quantityCard.setText(quantity);
                    }
                    // To DB
                    dbHelper.updateTable(userId, Long.parseLong(codeCard.getText().toString()), productCard.getText().toString(),
                            priceCard.getText().toString(), barcodeCard.getText().toString(),
                            unitCard.getText().toString(), quantityCard.getText().toString());
                    // The write just above uses userId as the row and takes every field from the
                    // card's views; the notify and reload then show the new quantity in the list.
                    adapter.notifyDataSetChanged();
                    setInitialData();

                    wantToCloseDialog = true;
                }
                if (wantToCloseDialog)
                    alertDialog.dismiss();
            }
        });
    }

    /**
     * Dialog for a new row: name, price, barcode, quantity and a unit picked from two choices; the
     * code is one more than the largest stored code.
     */
    public void showNewCardProduct(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams")
        View mView = getLayoutInflater().inflate(R.layout.new_product_card, null);
        // A Spinner reports its initial selection to the listener after layout, so newUnit
        // normally holds the first entry before the user picks anything.
        String[] unit = {"шт", "кг"};

        EditText newNameProduct = mView.findViewById(R.id.product_edit_text_card);
        EditText newPrice = mView.findViewById(R.id.price_edit_text_card);
        EditText newBarcode = mView.findViewById(R.id.barcode_edit_text_card);
        EditText newQuantity = mView.findViewById(R.id.quantity_edit_text_card);
        TextView newUnit = mView.findViewById(R.id.unit_text_view_card);
        Spinner spinner = mView.findViewById(R.id.spinner_unit);
        // This local adapter shadows the activity's field of the same name, which is why the click
        // handler below has to name ViewTheDatabaseRecyclerView.this.adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unit);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        alert.setView(mView);
        alert.setCancelable(false)
                .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                String item = (String) parent.getItemAtPosition(selectedItemPosition);
                newUnit.setText(item);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinner.setOnItemSelectedListener(itemSelectedListener);

        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.query("products", null, null, null, null, null, null).close();

                // The row count plus one is only a guess at the new "_id": deleted rows leave gaps.
                // The in-memory list item takes the id that insertTable gives the real row.
                long indexID = DatabaseUtils.queryNumEntries(db, "products") + 1;

                long code = 0;
                String productNew = newNameProduct.getText().toString();
                String price = newPrice.getText().toString();
                String barcode = newBarcode.getText().toString();
                String quantity = newQuantity.getText().toString();
                String unit = newUnit.getText().toString();

                // codeMax gives null when the table has no rows, so the first code is 1; otherwise
                // Long.parseLong needs the maximum to be a whole number. Example: a largest code
                // of "41" gives 42.
                String countCode = codeMax("products", "code");
                if (countCode == null) {
                    code = code + 1;
                } else {
                    code = Long.parseLong(codeMax("products", "code")) + 1;
                }

                ContentValues cv = new ContentValues();
                // Name, price and unit are required; barcode and quantity may be left empty.
                if (newNameProduct.getText().toString().equals("") || newPrice.getText().toString().equals("")
                        || newUnit.getText().toString().equals("")) {
                    Toast.makeText(ViewTheDatabaseRecyclerView.this, "Необходимо заполнить все поля в карточке товара.", Toast.LENGTH_LONG).show();
                } else {
                    cv.put("_id", indexID);
                    cv.put("code", code);
                    cv.put("product", productNew);
                    cv.put("price", price);
                    cv.put("barcode", barcode);
                    cv.put("quantity", quantity);
                    cv.put("unit", unit);
                    indexID = dbHelper.insertTable(code, productNew, price, barcode, unit, quantity);
                    // The new item is appended at the end of product without re-querying, so it
                    // stays last until the next reload orders rows as the query returns them.
                    product.add(new ProductLineView(indexID, code, productNew, price, barcode, unit, quantity));
                    ViewTheDatabaseRecyclerView.this.adapter.notifyDataSetChanged();
                    wantToCloseDialog = true;
                }
                if (wantToCloseDialog) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    // Загрузка данных в бд из файла csv

    public void importCSVData() {
        // Replaces the rows of "products" with the lines of the CSV file at NAME_PATH, read as
        // CP1251, split on ";" and accepted only with exactly six fields: code, product, price,
        // barcode, quantity, unit.
        mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        String save_nameFiles = mSharedPref.getString(NAME_FILES, "");
        String save_namePath = mSharedPref.getString(NAME_PATH, "");

        // NAME_PATH is opened as the file itself; NAME_FILES is used only in the error message.
        File file = new File(save_namePath);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The table is emptied and refilled in one transaction, committed only when the whole file
        // was read. When it can't be read, the old rows stay.
        db.beginTransaction();
        db.delete("products", null, null);

        mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        // Defaults to true, so unless the setting was saved as false the imported quantities are
        // stored empty.
        boolean switchState = mSharedPref.getBoolean(SWITCH_RESET_QUANTITY, true);
        if (!switchState) {
            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(file), "CP1251"))) {
                String line;
                while ((line = buffer.readLine()) != null) {
                    // String.split drops trailing empty strings, so "1;Milk;50;;;" gives 3 columns
                    // and is skipped, and a blank line gives 1; a row with an empty middle field
                    // such as "1;Milk;50;123;;шт" still gives 6.
                    String[] columns = line.split(";");
                    if (columns.length != 6) {
                        Log.d("CSVParser", "Skipping Bad CSV Row");
                        continue;
                    }
                    ContentValues cv = new ContentValues(columns.length);
                    // Every value is put as trimmed text, including code; how it is stored then
                    // depends on the column type in the table.
                    cv.put("code", columns[0].trim());
                    cv.put("product", columns[1].trim());
                    cv.put("price", columns[2].trim());
                    cv.put("barcode", columns[3].trim());
                    cv.put("quantity", columns[4].trim());
                    cv.put("unit", columns[5].trim());
                    db.insert("products", null, cv);
                }
                // Marked successful only after the last line is read, so endTransaction commits
                // the delete and all inserts together.
                db.setTransactionSuccessful();
            } catch (IOException e) {
                // Any IOException ends up here with the same message, both a missing file and a
                // read error partway through the file.
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Файл: " + save_nameFiles + " не найден!")
                        .setMessage("Путь к вайлу: " + save_namePath);
                alert.setCancelable(false)
                        .setPositiveButton("Ок", (dialog, which) -> {

                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                e.printStackTrace();
            }
        } else {
            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(file), "CP1251"))) {
                String line;
                while ((line = buffer.readLine()) != null) {
                    String[] columns = line.split(";");
                    if (columns.length != 6) {
                        Log.d("CSVParser", "Skipping Bad CSV Row");
                        continue;
                    }
                    ContentValues cv = new ContentValues(columns.length);
                    cv.put("code", columns[0].trim());
                    cv.put("product", columns[1].trim());
                    cv.put("price", columns[2].trim());
                    cv.put("barcode", columns[3].trim());
                    // In this branch the fifth field is ignored, though the row still has to have
                    // six fields to be imported.
                    cv.put("quantity", "");
                    cv.put("unit", columns[5].trim());
                    db.insert("products", null, cv);
                }
                db.setTransactionSuccessful();
            } catch (IOException e) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Файл: " + save_nameFiles + " не найден!")
                        .setMessage("Путь к вайлу: " + save_namePath);
                alert.setCancelable(false)
                        .setPositiveButton("Ок", (dialog, which) -> {

                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                e.printStackTrace();
            }
        }
        // Runs after either branch; it commits only if setTransactionSuccessful was reached and
        // otherwise rolls the delete back.
        db.endTransaction();
    }

    // Выгрузка данных CSV из БД Android

    public String exportCSV() {
        // Writes the code and quantity of every row to a new file in the Download folder of
        // external storage and remembers its name and folder in the settings.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Download");
        if (!folder.exists())
            folder.mkdir();
        String exportName = createExportFileName();
        String filename = folder.toString() + "/" + exportName;
        // Only code and quantity are read, and each value is written followed by ";", one row per
        // line. Example: code 42 with quantity "3,5" becomes the line "42;3,5;".
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select code, quantity from products", null);
        try (FileWriter fw = new FileWriter(filename)) {
            if (cursor != null) {
                cursor.moveToFirst();
                // On an empty cursor moveToFirst leaves the position equal to the count, 0, so the
                // loop writes nothing and an empty file is still created.
                while (cursor.getPosition() < cursor.getCount()) {
                    for (int i = 0; i < cursor.getColumnNames().length; i++) {
                        fw.append(cursor.getString(i) + ";");
                    }
                    fw.append("\n");
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            // A file that could not be written is reported and not saved to settings.
            Toast.makeText(this, "Файл " + exportName + " не выгружен: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
        mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        // Saved only after the file was written and closed without an exception, because the catch
        // above returns before reaching here.
        mEditor.putString(NAME_FILES_EXPORT, exportName);
        mEditor.putString(NAME_PATH_EXPORT, folder.toString());
        // commit writes the settings synchronously before the toast is shown.
        mEditor.commit();
        Toast.makeText(this, "Файл " + exportName + " был выгружен в каталог " + folder.toString(), Toast.LENGTH_SHORT).show();
        return filename;
    }

    private static String createExportFileName() {
        // The name has minute resolution, so two exports in the same minute get the same name and
        // FileWriter overwrites the first file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm");
        String currentDateandTime = sdf.format(new Date());
        String fileName = "products_" + currentDateandTime + ".csv";
        return fileName;
    }

    //Finding the maximum value of the given column.
    public String codeMax(String TABLE_NAME, String column_name) {
        // Returns the largest value of a column as text, or null when the table is empty.
        SQLiteDatabase mDatabase = dbHelper.getWritableDatabase();
        // The table and column names are joined into the SQL text, so only fixed identifiers such
        // as the "products" and "code" used in this class belong in them.
        String sql = "SELECT MAX(" + column_name + ") as MAX FROM " + TABLE_NAME;
        Cursor mCursor = mDatabase.rawQuery(sql, null);
        // MAX with no GROUP BY always returns exactly one row, so moveToFirst succeeds; on an
        // empty table that row holds NULL and getString returns null.
        mCursor.moveToFirst();
        int ndx = mCursor.getColumnIndex("MAX");
        String data = mCursor.getString(ndx);
        // Only the cursor is closed: the helper's database stays open for the other handlers.
        mCursor.close();
        return data;
    }

    /**
     * Registered in a field initializer so registration happens before the activity is started,
     * which the Activity Result API requires.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // No contents means the scan was cancelled; the MISSING_CAMERA_PERMISSION extra
                // tells a refused camera from a plain cancel, and other cancels show no message.
                if (result.getContents() == null) {
                    Intent originalIntent = result.getOriginalIntent();
                    if (originalIntent == null) {
                        Toast.makeText(ViewTheDatabaseRecyclerView.this,
                                "Отмена", Toast.LENGTH_LONG).show();
                    } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                        Toast.makeText(ViewTheDatabaseRecyclerView.this,
                                "Отменено из-за отсутствия разрешения камеры", Toast.LENGTH_LONG).show();
                    }
                } else {
                    String valuePrefix;
                    mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
                    valuePrefix = mSharedPref.getString(PREFIX_VES_PRODUCT, "");
                    // When the prefix that ScanningOptions.getPrefixVesTov takes from the scan
                    // equals the PREFIX_VES_PRODUCT setting, only the part from getCodVesTov is
                    // searched; otherwise the whole scanned text is, and setting the text starts
                    // the filtered reload.
                    String resultPrefix = ScanningOptions.getPrefixVesTov(result.getContents());
                    inputSearch = findViewById(R.id.search_edit_text);
                    if (valuePrefix.equals(resultPrefix)) {
                        inputSearch.setText(ScanningOptions.getCodVesTov(result.getContents()));
                    } else {
                        inputSearch.setText(result.getContents());
                    }
                }
            });

    //scan barcode camera
    public void scanBarcode(View view) {
        // The scanner screen keeps a fixed orientation and uses CustomScannerActivity as its
        // capture screen.
        ScanOptions options = new ScanOptions()
                .setOrientationLocked(true)
                .setCaptureActivity(CustomScannerActivity.class); // Set the custom capture activity
        barcodeLauncher.launch(options);
    }

   
    /* Scan usb serial scanner
     */
    private UsbManager usbManager;

    /**
     * Set by permissionSerialPort, read by readSerialPort on background threads and set to null by
     * closePort's thread; readSerialPort stops once it finds null.
     */
    private UsbSerialPort serialPort;
    private UsbSerialDriver driver;
    private List<UsbSerialDriver> drivers;
    /**
     * Set by initUsbSerialDevice to the last device that has a driver and the last port index of
     * that driver; both stay 0 when no device has a driver.
     */
    private int deviceId, portNum;
    boolean usbSerialDevice = false;
    /**
     * Set to true only after the port is opened and configured; onResume skips probing while it is
     * true, onDestroy closes the port only then, and closePort does not reset it.
     */
    boolean connect = false;
    //Search for an available usb serial device
    private void initUsbSerialDevice() {
        // receiveVID_PID runs first so each attached device's vendor and product id is handed to
        // CustomProber before the custom prober is fetched.
        receiveVID_PID();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber usbCustomProber = CustomProber.getCustomProber();
        drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

        for (UsbDevice usbDevice : usbDevices.values()) {
            //возвращает драйвер, который зарегистрирован для этого устройства, или ноль, если драйвер не найден...
            // проверяет драйвер по умолчанию
            driver = usbDefaultProber.probeDevice(usbDevice);
            //проверяет пользовательский драйвер
            if (driver == null)
                driver = usbCustomProber.probeDevice(usbDevice);
            // The default prober is tried first and the custom prober only when it finds no
            // driver.
            if (driver != null) {
                // Each pass overwrites the stored values, so a device with two ports ends with
                // portNum 1; a driver with no ports leaves them unchanged.
                for (int port = 0; port < driver.getPorts().size(); port++) {
                    deviceId = usbDevice.getDeviceId();
                    portNum = port;
                    usbSerialDevice = true;
                }
            }
        }
    }

    /**
     * Opens the device that initUsbSerialDevice chose, at 19200 baud, 8 data bits, one stop bit
     * and no parity, and starts the read loop; each failure shows a message and returns without
     * setting connect.
     */
    public void permissionSerialPort() throws IOException {
        UsbDevice device = null;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

        for (UsbDevice v : usbDevices.values()) {
            // The device is matched by the id recorded earlier, since the device list is fetched
            // again here.
            if (v.getDeviceId() == deviceId)
                device = v;
        }
        // A missing device also turns SWITCH_SCANNER_USB_SERIAL off, so later resumes stop trying
        // until the user enables it again.
        if (device == null) {
            status("Сбой подключения: устройство не найдено");
            mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPref.edit();
            mEditor.putBoolean(SWITCH_SCANNER_USB_SERIAL,false);
            mEditor.commit();
            return;
        } else {
            // The driver is probed again in the same order as in initUsbSerialDevice: default
            // prober first, then the custom one.
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (driver == null) {
                driver = CustomProber.getCustomProber().probeDevice(device);
            }
            if (driver == null) {
                Toast.makeText(this, "Сбой подключения: нет драйвера для устройства", Toast.LENGTH_LONG).show();
                return;
            } else if (driver.getPorts().size() < portNum) {
                Toast.makeText(this, "Сбой подключения: недостаточно портов на устройстве", Toast.LENGTH_LONG).show();
                return;
            } else {
                serialPort = driver.getPorts().get(portNum);
            }

            // openDevice returns null when the device cannot be opened, which includes the case
            // where the app has no USB permission for it.
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            if (connection == null) {
                if (!usbManager.hasPermission(driver.getDevice())) {
                    relativeLayout = findViewById(R.id.relative_layout_view_the_database_recycler_view);
                    // LENGTH_INDEFINITE keeps this Snackbar up until its action is tapped or
                    // another Snackbar replaces it; the action opens AppSettings.
                    Snackbar.make(relativeLayout, "Сбой подключения: отказано в разрешении. Перейти в настройки? ",
                                    Snackbar.LENGTH_INDEFINITE)
                            .setActionTextColor(0xFF2196F3)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ViewTheDatabaseRecyclerView.this, AppSettings.class);
                                    startActivity(intent);
                                }
                            })
                            .show();
                    return;
                }
            }else{
                List<UsbSerialPort> sPort = driver.getPorts();
                // On a successful open, the port chosen by portNum above is used.
                serialPort = sPort.get(portNum);
            }
            // Reached with a null connection only when permission is granted but the open still
            // failed.
            if (connection == null) {
                status("Сбой подключения: не удалось открыть порт");
                return;
            }else{
                serialPort.open(connection);
                // The port must be opened with the connection before setParameters and setRTS can
                // be applied to it.
                serialPort.setParameters(19200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                serialPort.setRTS(true);
                connect = true;
                connection.getSerial();
                // The read loop runs off the UI thread from its first read on.
                new Thread(this::readSerialPort).start();
            }
        }
    }

    /**
     * Holds only the most recent read thread; each readSerialPort call replaces it with a new one.
     */
    Thread myThread;
    /**
     * Last text received from the serial scanner, written only on the UI thread.
     */
    String s = null;
    /**
     * Reads once with a 1000 ms timeout on the calling thread, then sleeps one second. After that
     * it starts a daemon thread that posts the data to the UI and calls readSerialPort again, so
     * polling continues at least once a second until the port is closed or a read fails.
     */
    public void readSerialPort() {
        // closePort sets serialPort to null, which ends the loop at the start of the next cycle.
        if (serialPort == null) {
            return;
        }
        // A fresh buffer each call, because the UI runnable captures it and a shared buffer could
        // be overwritten by the next read before the UI reads it.
        final byte[] buffer = new byte[4096];
        int size = 0;
        try {
            // A size of 0 or less posts nothing to the search box.
            size = read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            // A read error ends the loop for good; connect stays true, so onResume does not reopen
            // the port.
            return;
        }
        final int finalSize = size;
        myThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (finalSize > 0) {
                            // The bytes read are decoded as UTF-8, and the same prefix rule as the
                            // camera scan decides what text goes into the search box.
                            s = new String(buffer, 0, finalSize, StandardCharsets.UTF_8);
                            //вес товар
                            String valuePrefix;
                            mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
                            valuePrefix = mSharedPref.getString(PREFIX_VES_PRODUCT, "");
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
                // The next cycle runs on this new thread right after the UI update is queued, so
                // each cycle uses a thread of its own.
                readSerialPort();
            }
        });
        try {
            // The pause runs on the current thread before the next read thread starts, which sets
            // the minimum gap between reads.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // A daemon thread does not keep the process alive on its own.
            myThread.setDaemon(true);
            myThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int read(byte[] buffer) throws IOException {
        // Blocks up to 1000 ms waiting for data and returns the number of bytes placed in the
        // buffer.
        return serialPort.read(buffer, 1000);
    }

    public void closePort() {

        // The close runs off the calling thread; serialPort is set to null only after close
        // returns or fails.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serialPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serialPort = null;
            }
        });
        t.start();
    }

    //Get VID and PID of USB device
    private void receiveVID_PID() {

        // A fresh CustomProber is created for each attached device just to call setVID_PID with
        // that device's vendor and product id; the instance itself is not kept.
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = manager.getDeviceList();
        Iterator<String> devices = usbDeviceList.keySet().iterator();

        while (devices.hasNext()) {

            String usbDeviceName = devices.next();
            UsbDevice device = usbDeviceList.get(usbDeviceName);

            int VID = device.getVendorId();
            int PID = device.getProductId();

            new CustomProber().setVID_PID(VID, PID);
        }
    }

    /**
     * Posts the Snackbar to the UI thread, so it can be called from any thread.
     */
    void status(String str) {
        runOnUiThread(() -> {
            relativeLayout = findViewById(R.id.relative_layout_view_the_database_recycler_view);
            Snackbar.make(relativeLayout, str, Snackbar.LENGTH_LONG).show();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public static final int IDM_DB_GROUP = 100;
    public static final int IDM_UPLOAD_BD = 101;
    public static final int IDM_DOWNLOAD_BD = 102;
    public static final int IDM_DELETE_BD = 103;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before the switch so the upload dialog's handler can capture save_namePath.
        mSharedPref = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        String save_nameFiles = mSharedPref.getString(NAME_FILES, "");
        String save_namePath = mSharedPref.getString(NAME_PATH, "");

        switch (item.getItemId()) {
            // After confirmation the whole table is emptied, with no undo, and the list is
            // reloaded.
            case R.id.delete_db: {
                item.setChecked(!item.isChecked());
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Очитстить базу данных?");
                alert.setCancelable(false)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SQLiteDatabase db = dbHelper.getWritableDatabase();

                                db.delete("products", null, null);

                                adapter.notifyDataSetChanged();
                                setInitialData();
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

            }
            // This case returns false straight away and does not reach the super call at the end.
            return false;
            case R.id.download_db: {
                item.setChecked(!item.isChecked());
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Выгрузить базу данных?");
                alert.setCancelable(false)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                recyclerView = findViewById(R.id.recycler_view);
                                // The check uses the number of row views attached to the
                                // RecyclerView; with an empty list it is 0 and nothing is
                                // exported.
                                int count = recyclerView.getChildCount();
                                if (count != 0) {
                                    // exportCSV shows its own toast for success or failure, so its
                                    // returned file name is not used here.
                                    exportCSV();
                                }else{
                                    Toast.makeText(ViewTheDatabaseRecyclerView.this, "Список с товарами пустой. Файл не выгружен", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
            break;
            case R.id.upload_db: {
                item.setChecked(!item.isChecked());
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Загрузить базу данных?");
                alert.setCancelable(false)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Import requires a file chosen in settings. importCSVData empties
                                // the table first, so rows are replaced, not merged.
                                if (save_namePath.isEmpty()) {
                                    Toast.makeText(ViewTheDatabaseRecyclerView.this, "Для загрузки товаров в БД, необходимо выбрать файл импорта в настройках приложения.", Toast.LENGTH_LONG).show();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    // The reload after the import shows the new rows, or the old
                                    // ones when the file could not be read and the transaction was
                                    // rolled back.
                                    importCSVData();
                                    setInitialData();
                                }
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
            break;
            default:
                return false;
        }
        // Export and upload fall through to the default handling after their dialog is shown.
        return super.onOptionsItemSelected(item);
    }
}
