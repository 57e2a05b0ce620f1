/*
 * Keeps a SQLite table of products (numeric code, name, price, barcode, unit, quantity) and offers
 * insert, update by _id, delete by _id and a search by part of a barcode. SQLiteOpenHelper calls
 * onCreate the first time the database file is opened and onUpgrade when DATABASE_VERSION goes up.
 * Each data method opens the database itself through getWritableDatabase or getReadableDatabase,
 * so callers need no setup step. Every column except _id and code is stored as text.
 */
package com.example.android.dataterminalcollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private Context myContext;
    private SQLiteDatabase mDb;
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "productsDB";
    public static final String TABLE_PRODUCTS="products";

    /**
     * _id is the autoincrement primary key that updateTable and deleteColumnID match rows on.
     */
    public static final String KEY_ID="_id";
    public static final String KEY_CODE="code";
    public static final String KEY_PRODUCT="product";
    public static final String KEY_PRICE="price";
    public static final String KEY_BARCODE="barcode";
    public static final String KEY_QUANTITY="quantity";
    public static final String KEY_UNIT="unit";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_PRODUCTS + "("
                + KEY_ID + " integer primary key autoincrement,"
                + KEY_CODE + " integer,"
                + KEY_PRODUCT + " text,"
                + KEY_PRICE + " text,"
                + KEY_BARCODE + " text,"
                + KEY_UNIT + " text,"
                + KEY_QUANTITY + " text"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade drops the table with every row in it and then recreates it empty, so raising
        // DATABASE_VERSION erases all stored products.
        db.execSQL("drop table if exists "+TABLE_PRODUCTS);
        onCreate(db);
    }

    public boolean updateTable(long ID, long CODE, String PRODUCT, String PRICE, String BARCODE,
                               String UNIT, String QUANTITY){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues updateValues = createContentValues(ID, CODE, PRODUCT, PRICE, BARCODE, UNIT, QUANTITY);

        // The values include _id itself, which is rewritten to the same ID. The result is true
        // when at least one row matched and false when no row has that _id.
        return db.update(TABLE_PRODUCTS, updateValues, KEY_ID + "=" + ID, null) > 0;
    }


    public long insertTable( long CODE, String PRODUCT, String PRICE, String BARCODE,
                             String UNIT, String QUANTITY){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CODE, CODE);
        contentValues.put(KEY_PRODUCT, PRODUCT);
        contentValues.put(KEY_PRICE, PRICE);
        contentValues.put(KEY_BARCODE, BARCODE);
        contentValues.put(KEY_QUANTITY, QUANTITY);
        contentValues.put(KEY_UNIT, UNIT);

        // Returns the new row's _id, or -1 when SQLite rejects the insert.
        return db.insert(TABLE_PRODUCTS,null,contentValues);
    }

    public void deleteColumnID(long ID){
        SQLiteDatabase db=this.getWritableDatabase();
        // Removes the whole row with that _id, not a column. An unknown ID deletes nothing and is
        // not reported to the caller.
        db.delete(TABLE_PRODUCTS, KEY_ID + "=" + ID, null);

    }

    private ContentValues createContentValues(long ID, long CODE, String PRODUCT, String PRICE, String BARCODE,
                                              String UNIT, String QUANTITY){
        ContentValues values = new ContentValues();
        values.put(KEY_ID, ID);
        values.put(KEY_CODE, CODE);
        values.put(KEY_PRODUCT, PRODUCT);
        values.put(KEY_PRICE, PRICE);
        values.put(KEY_BARCODE, BARCODE);
        values.put(KEY_UNIT, UNIT);
        values.put(KEY_QUANTITY, QUANTITY);
        return values;
    }

    /**
     * Distinct rows whose barcode contains the query.
     */
    public Cursor fetchRecordsByQuery(String query) {
        // DISTINCT compares only the five selected columns, so rows that differ only in _id or
        // code come back once. Example: the query "460" is bound as "%460%" and matches the
        // barcode "4601234567890".
        return getReadableDatabase().query(true,TABLE_PRODUCTS,new String[] {KEY_PRODUCT, KEY_PRICE,
                        KEY_BARCODE, KEY_QUANTITY, KEY_UNIT}, KEY_BARCODE + " LIKE ?",
                new String[] {"%"+query+"%"}, null, null, null, null);

    }
}
