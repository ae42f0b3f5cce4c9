/*
 * SQLite helper for a single table, MyTable, that holds one row per saved identity document: an
 * auto-assigned id, fifteen text fields and an image blob. The create and drop statements are
 * shared by onCreate, onUpgrade and upgrade. insertData and updateData build the same
 * ContentValues and report success as a boolean, while getData and getDataList return raw cursors.
 */
package ge.androidgames.nfcpassportreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Sqlite extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "MyDatabase.db";
    public static final String TABLE_NAME = "MyTable";

    public Sqlite(Context context) {
        // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which discards all
        // stored rows.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "id integer primary key" makes id an alias of the SQLite rowid, so inserts that leave it
        // out get the next id automatically.
        db.execSQL(
                "create table " + TABLE_NAME +
                        "(id integer primary key, first_name text, last_name text, gender text, state text, nationality text, date_of_birth text, date_of_expiry text, document_number text, document_code text, personal_number text, full_name text, city text, issuer text, issuance_date text, signatureBase64 text, image blob )"
        );

    }

   @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and recreated rather than migrated, so every saved document is lost
        // on a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

/**
 * Performs the same drop and recreate as onUpgrade, but on demand and whatever the schema version
 * is.
 */
public void upgrade() {
   SQLiteDatabase db = this.getReadableDatabase();

    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
}

public void deleteRows() {
    SQLiteDatabase db = this.getReadableDatabase();

    // Removes all rows but keeps the table, then closes the connection.
    db.execSQL("delete from "+ TABLE_NAME);
    db.close();
}

/**
 * Returns true when at least one row with that id was deleted, and false when no row matched.
 */
public boolean deleteRow(String id)
{
    SQLiteDatabase db = this.getReadableDatabase();
    return db.delete(TABLE_NAME,
            "id = ? ",new String[] {id})>0;}


/**
 * Column names here must match the create statement; a null argument is stored as NULL. Returns
 * false only when db.insert reports -1.
 */
public boolean insertData (String firstName, String lastName, String gender, String state, String nationality, String dateOfBirth, String dateOfExpiry, String docNumber, String docCode, String personalNumber, String fullName, String city, String issuer, String issuanceDate, String signatureBase64, byte[] image) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
       contentValues.put("first_name",firstName);
       contentValues.put("last_name", lastName);
       contentValues.put("gender",gender);
       contentValues.put("state", state);
       contentValues.put("nationality",nationality);
       contentValues.put("date_of_birth",dateOfBirth);
       contentValues.put("date_of_expiry",dateOfExpiry);
       contentValues.put("document_number",docNumber);
       contentValues.put("document_code",docCode);
       contentValues.put("personal_number",personalNumber);
       contentValues.put("full_name",fullName);
       contentValues.put("city",city);
        contentValues.put("issuer",issuer);
        contentValues.put("issuance_date",issuanceDate);
        contentValues.put("signatureBase64",signatureBase64);
        contentValues.put("image", image);

        long res = db.insert("MyTable", null, contentValues);
        if (res == -1){
            return false;
        }else {
            return true;
        }

    }

    public Cursor getData(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        // id is an int, so concatenating it into the SQL cannot add text other than a number.
        return db.rawQuery( "select * from " + TABLE_NAME +" where id="+id, null );
    }

    public Cursor getDataList(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns every row; the caller has to close the returned cursor.
        return db.rawQuery( "select * from " + TABLE_NAME, null );
    }
    public boolean updateData (Integer id, String firstName, String lastName, String gender, String state, String nationality, String dateOfBirth, String dateOfExpiry, String docNumber, String docCode, String personalNumber, String fullName, String city, String issuer, String issuanceDate, String signatureBase64, byte[] image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("first_name",firstName);
        contentValues.put("last_name", lastName);
        contentValues.put("gender",gender);
        contentValues.put("state", state);
        contentValues.put("nationality",nationality);
        contentValues.put("date_of_birth",dateOfBirth);
        contentValues.put("date_of_expiry",dateOfExpiry);
        contentValues.put("document_number",docNumber);
        contentValues.put("document_code",docCode);
        contentValues.put("personal_number",personalNumber);
        contentValues.put("full_name",fullName);
        contentValues.put("city",city);
        contentValues.put("issuer",issuer);
        contentValues.put("issuance_date",issuanceDate);
        contentValues.put("signatureBase64",signatureBase64);
        contentValues.put("image", image);

        // db.update returns the number of rows changed, so a result of 0 means no row had that id,
        // and the method returns false.
        long result = db.update(TABLE_NAME, contentValues,"id = ? ",new String[] {Integer.toString(id)} );
        if (result == 0) {
            return false;
        } else {
            return true;
        }
    }
}
