/*
 * Keeps an encrypted SQLite store with one table of document fields plus a photo blob, reached
 * through one shared, lazily created helper. Each method asks that helper for a writable handle
 * opened with the fixed phrase: insertData adds a row, getData returns a cursor for one id, and
 * upgrade wipes everything by dropping and recreating the table. FlipCard loads the SQLCipher
 * native libraries before its first call, and callers close the cursors they get back.
 */
package ge.androidgames.nfcpassportreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher helper for a single table of document data. Every open uses PASS_PHRASE, so the same
 * phrase must be used for the life of the file.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Set only by getInstance, yet upgrade, insertData and getData use it directly instead of
     * this, so getInstance must have run before any of them.
     */
    private static DBHelper instance;

    /**
     * synchronized so two threads cannot each create a helper on the first call; the context only
     * matters on that first call.
     */
    public static synchronized DBHelper getInstance(Context context) {

        if (instance == null)
            instance = new DBHelper(context);
        return instance;
    }

    public static final String DATABASE_NAME = "MyDatabase.db";
    public static final String TABLE_NAME = "MyTable";
    /**
     * Raising this version triggers onUpgrade, which drops the table and loses every stored row.
     */
    private static final int DATABASE_VER = 1;
    public static final String PASS_PHRASE = "YOUR_DB_PASSPHRASE";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so the first row inserted into a
        // freshly created table gets id 1, which is the id FlipCard reads.
        String CreateTable = "create table " + TABLE_NAME + "(id integer primary key, first_name text, last_name text, gender text, state text, nationality text, date_of_birth text, date_of_expiry text, document_number text, document_code text, personal_number text, full_name text, city text, issuer text, issuance_date text, signatureBase64 text, image blob )";
        db.execSQL(CreateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // No migration: old data is discarded and the table is rebuilt empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Used to delete the stored document: recreating the table empties it, so the next insert
     * again receives id 1.
     */
    public void upgrade(){
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase(PASS_PHRASE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public boolean insertData(String first_name, String last_name, String gender, String state,
                              String nationality, String date_of_birth, String date_of_expiry, String document_number,
                              String document_code, String personal_number, String full_name, String city, String issuer,
                              String issuance_date, String signatureBase64, byte[] image) {
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase(PASS_PHRASE);
        ContentValues contentValues = new ContentValues();
        contentValues.put("first_name", first_name);
        contentValues.put("last_name", last_name);
        contentValues.put("gender", gender);
        contentValues.put("state", state);
        contentValues.put("nationality", nationality);
        contentValues.put("date_of_birth", date_of_birth);
        contentValues.put("date_of_expiry", date_of_expiry);
        contentValues.put("document_number", document_number);
        contentValues.put("document_code", document_code);
        contentValues.put("personal_number", personal_number);
        contentValues.put("full_name", full_name);
        contentValues.put("city", city);
        contentValues.put("issuer", issuer);
        contentValues.put("issuance_date", issuance_date);
        contentValues.put("signatureBase64", signatureBase64);
        contentValues.put("image", image);

        // insert returns the new row id, or -1 on failure, which maps to false here.
        long result = sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
        return result != -1;
    }


    public Cursor getData(int id) {
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase(PASS_PHRASE);
        // Returns all columns for that id; the cursor is empty when no such row exists, and the
        // caller must close it.
        return sqLiteDatabase.rawQuery("select * from " + TABLE_NAME + " where id=" + id, null);
    }

}
