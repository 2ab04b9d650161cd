/*
 * Keeps place records (title, address, integer charge, rdate timestamp, latitude and longitude) in
 * one table of a shared SQLite file, and reads, searches, counts, updates and trims them. The
 * table is "history" by default or a name the caller passes in. SQLiteOpenHelper creates the table
 * in onCreate when the file is first made, and drops and rebuilds it in onUpgrade when the version
 * changes. Most write methods get a writable handle, sleep one second at a time while it reports
 * read-only, run one statement and close the handle. Readers copy each cursor row into a
 * SearchData in the same column order, and most listings sort newest first by rdate.
 */
package com.melroto.valetdriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.melroto.valetdriver.search.SearchData;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance works on the single table named in TABLE_NAME. All instances share one file name
 * and version, so the create and upgrade callbacks only touch the table of the instance that opens
 * the file.
 */
public class SearchDataHelper extends SQLiteOpenHelper {
    private static String TAG = "SearchDataHelper";

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade, which drops this table and every row in
     * it before creating it again.
     */
    private static int DATABASE_VERSION = 1; // Database Version
    private static final String DATABASE_NAME = "chauffeur.db"; // Database Name

    /**
     * Read only by checkOldDataBase, which opens the file at this absolute path directly rather
     * than through the helper's own open call.
     */
    private final String DATABASE_PATH = "/data/data/com.chauffeur/databases/";

    /**
     * Pasted unquoted into every SQL statement, so it must be a plain SQL identifier.
     */
    private final String TABLE_NAME; // Table name
    /**
     * These column names are public so callers can pass them as the col or field argument of the
     * lookup, count and value methods. PNO is the autoincrement key that single-row reads, updates
     * and deletes match on.
     */
    public final String PNO = "seq";
    public final String M_TITLE = "title";
    public final String M_ADDRESS = "address";
    public final String M_VALUE = "charge";
    public final String M_RDATE = "rdate";
    public final String M_LAT = "lat";
    public final String M_LON = "lon";

    public SearchDataHelper(Context context) { // Constructor
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // With no table name given, the helper works on "history".
        TABLE_NAME = "history";
    }

    public SearchDataHelper(Context context, String tbl) { // Constructor
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // tbl is used verbatim in SQL, so a second table in the same file needs initADDataTable,
        // because onCreate only runs when the file itself is first created.
        TABLE_NAME = tbl;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // LONG and DOUBLE are not SQLite storage types. By SQLite's affinity rules rdate gets
        // NUMERIC affinity and lat/lon get REAL affinity, so numeric comparisons in the queries
        // below still work.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + PNO + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                M_TITLE +  " TEXT," +
                M_ADDRESS + " TEXT," +
                M_VALUE + " INTEGER," +
                M_RDATE + " LONG," +
                M_LAT + " DOUBLE," +
                M_LON + " DOUBLE)";
        // Create Table 'Contacts' -------------------------------------------
        try {
            // A failure here is only logged and not rethrown, so the helper still finishes opening
            // the file.
            db.execSQL(CREATE_TABLE);
            myLog.d(TAG, TABLE_NAME + " Table is created!");
        } catch (SQLException ex) {
            myLog.e(TAG, "CREATE TABLE Error: " + ex.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        try {
            // Only this helper's table is dropped; other tables in the same file keep their rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            myLog.d(TAG, TABLE_NAME + " Table is droped!");
        } catch (SQLException ex) {
            myLog.e(TAG, "DROP TABLE Error: " + ex.toString());
        }
        // Create tables again
        onCreate(db);
    }

    /*****
     * Check if old database exist
     *
     * @return true if the database file can be opened
     */
    public boolean checkOldDataBase(){
        // Opens the file read-only purely to test that it exists and can be opened. An
        // SQLiteException leaves ad_db null, so the method returns false; otherwise the handle is
        // closed at once and it returns true.
        SQLiteDatabase ad_db = null;
        try{
            ad_db = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        if(ad_db != null) {
            ad_db.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same schema as onCreate but with IF NOT EXISTS, so an existing table and its rows
     * are left alone. The handle is not closed here.
     */
    public void initADDataTable(){
        SQLiteDatabase db = SearchDataHelper.this.getWritableDatabase();
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + PNO + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                M_TITLE +  " TEXT," +
                M_ADDRESS + " TEXT," +
                M_VALUE + " INTEGER," +
                M_RDATE + " LONG," +
                M_LAT + " DOUBLE," +
                M_LON + " DOUBLE)";
        try {
            db.execSQL(CREATE_TABLE);
            myLog.d(TAG, TABLE_NAME + " Table is created!");
        } catch (SQLException ex) {
            myLog.e(TAG, "CREATE TABLE Error: " + ex.toString());
        }
    }

    // Add new Data -------------------------------------------
    public long addADData( SearchData searchData) {
        long start = System.currentTimeMillis();

        // Stays 0 if getWritableDatabase throws before the insert. SQLiteDatabase.insert returns
        // the new row id, or -1 when the insert fails without throwing.
        long result = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Sleeps one second, closes, then reopens for as long as the handle reports read-only.
            // There is no retry limit, so the calling thread blocks until a writable handle comes
            // back.
            while (db.isReadOnly()) {
                SystemClock.sleep(1000);
                db.close();
                db = this.getWritableDatabase();
            }

            // seq is left out so that AUTOINCREMENT assigns the next key, which is never a reused
            // value.
            ContentValues values = new ContentValues();
            values.put(M_TITLE, searchData.getTitle());
            values.put(M_ADDRESS, searchData.getAddress());
            values.put(M_VALUE, searchData.getValue());
            values.put(M_RDATE, searchData.getRdate());
            values.put(M_LAT, searchData.getLat());
            values.put(M_LON, searchData.getLon());
            // Inserting Row
            result = db.insert(TABLE_NAME, null, values);
            // Closing the handle the helper caches means the next getWritableDatabase or
            // getReadableDatabase call reopens the file.
            db.close(); // Closing database connection
            myLog.d(TAG, TABLE_NAME + " Add new Row! : " + result);
        } catch (SQLException ex) {
            myLog.e(TAG, "INSERT ROW Error: " + ex.toString());
        }

        return result;
    }

    // Get one row(Data) ---------------------------------------------
    public SearchData getADData( int no) throws SQLException {
        SearchData result = null;

        // The caller must pass a seq that exists, because the cursor is read at its first row with
        // no check for an empty result.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME,
                new String[] {PNO, M_TITLE, M_ADDRESS, M_VALUE, M_RDATE, M_LAT, M_LON },
                PNO + "=?", new String[]{String.valueOf(no)}, null, null, null);
        if (cursor != null)     cursor.moveToFirst();

        // The arguments follow the schema order: seq, title, address, charge, rdate, lat, lon.
        result = new SearchData(
                cursor.getInt(cursor.getColumnIndex(PNO)),
                cursor.getString(cursor.getColumnIndex(M_TITLE)),
                cursor.getString(cursor.getColumnIndex(M_ADDRESS)),
                cursor.getInt(cursor.getColumnIndex(M_VALUE)),
                cursor.getLong(cursor.getColumnIndex(M_RDATE)),
                cursor.getDouble(cursor.getColumnIndex(M_LAT)),
                cursor.getDouble(cursor.getColumnIndex(M_LON)));
        myLog.d(TAG, TABLE_NAME + " (" + no + ") getRow!");
        cursor.close();
        return result;
    }

    // Get All Data -------------------------------------------
    public ArrayList<SearchData> getAllADData() throws SQLException {
        // Returns every row, newest rdate first, or an empty list when the table has no rows.
        ArrayList<SearchData> searchDataList = new ArrayList<SearchData>();
        SearchData searchData;

        // Select All Query - ORDER BY RDATE DESC
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + M_RDATE + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                searchData = new SearchData();
                searchData.setSeq(cursor.getInt(cursor.getColumnIndex(PNO)));
                searchData.setTitle(cursor.getString(cursor.getColumnIndex(M_TITLE)));
                searchData.setAddress(cursor.getString(cursor.getColumnIndex(M_ADDRESS)));
                searchData.setValue(cursor.getInt(cursor.getColumnIndex(M_VALUE)));
                searchData.setRdate(cursor.getLong(cursor.getColumnIndex(M_RDATE)));
                searchData.setLat(cursor.getDouble(cursor.getColumnIndex(M_LAT)));
                searchData.setLon(cursor.getDouble(cursor.getColumnIndex(M_LON)));

                // Adding Data to list
                searchDataList.add(searchData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Closes the shared handle after the cursor; the next call reopens it.
        db.close();
        myLog.d(TAG, TABLE_NAME + " Get all rows: " + searchDataList.size());

        // return Data list
        return searchDataList;
    }

    /**
     * Both bounds are inclusive. With sDt=1000 and eDt=2000, rows with rdate 1000, 1500 and 2000
     * come back and 2001 does not. If sDt is greater than eDt the list is empty. The bounds are
     * pasted in as long literals.
     */
    public ArrayList<SearchData> getAllADData(long sDt, long eDt) throws SQLException {
        ArrayList<SearchData> searchDataList = new ArrayList<SearchData>();
        SearchData searchData;

        // Select rows in date range - ORDER BY RDATE DESC
        String selectQuery = "SELECT * FROM " + TABLE_NAME +
                " WHERE " + M_RDATE + " >= " + sDt +
                " AND " + M_RDATE + " <= " + eDt +
                " ORDER BY " + M_RDATE + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                searchData = new SearchData();
                searchData.setSeq(cursor.getInt(cursor.getColumnIndex(PNO)));
                searchData.setTitle(cursor.getString(cursor.getColumnIndex(M_TITLE)));
                searchData.setAddress(cursor.getString(cursor.getColumnIndex(M_ADDRESS)));
                searchData.setValue(cursor.getInt(cursor.getColumnIndex(M_VALUE)));
                searchData.setRdate(cursor.getLong(cursor.getColumnIndex(M_RDATE)));
                searchData.setLat(cursor.getDouble(cursor.getColumnIndex(M_LAT)));
                searchData.setLon(cursor.getDouble(cursor.getColumnIndex(M_LON)));

                // Adding Data to list
                searchDataList.add(searchData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        myLog.d(TAG, TABLE_NAME + " Get all rows: " + searchDataList.size());

        // return Data list
        return searchDataList;
    }

    // getADData by string ----------------------------------------
    public List<SearchData> getADData( String col, String condition) throws SQLException {
        // col is pasted in as a column name, so it should be one of the public column constants;
        // condition is bound as a parameter. A bound value has no affinity, so SQLite turns it
        // into a number for numeric columns, and getADData(M_VALUE, "5000") finds charge 5000.
        // There is no ORDER BY, so row order is not defined. String.valueOf turns a null condition
        // into the text "null".
        List<SearchData> result = new ArrayList<SearchData>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME +
                " WHERE " + col + " = ? ";

        SQLiteDatabase db = this.getReadableDatabase();

        // Only the cursor is closed in this method; the database handle stays open.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(condition)});
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SearchData searchData = new SearchData();
                searchData.setSeq(cursor.getInt(cursor.getColumnIndex(PNO)));
                searchData.setTitle(cursor.getString(cursor.getColumnIndex(M_TITLE)));
                searchData.setAddress(cursor.getString(cursor.getColumnIndex(M_ADDRESS)));
                searchData.setValue(cursor.getInt(cursor.getColumnIndex(M_VALUE)));
                searchData.setRdate(cursor.getLong(cursor.getColumnIndex(M_RDATE)));
                searchData.setLat(cursor.getDouble(cursor.getColumnIndex(M_LAT)));
                searchData.setLon(cursor.getDouble(cursor.getColumnIndex(M_LON)));

                // Adding Data to list
                result.add(searchData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        myLog.d(TAG, TABLE_NAME + " Get rows from " +  col + "= '" +  condition + "': " + result.size());
        // return Data list
        return result;
    }

    // search title or address ----------------------------------------
    public List<SearchData> getSearchData( String condition) throws SQLException {
        List<SearchData> result = new ArrayList<SearchData>();

        // Select matching rows - ORDER BY RDATE DESC
        String selectQuery = "SELECT * FROM " + TABLE_NAME +
                                " WHERE " + M_TITLE + " LIKE ?" +
                                " OR " + M_ADDRESS + " LIKE ?" +
                                " ORDER BY " + M_RDATE + " DESC";
        // A condition of "Gang" becomes "%Gang%" and matches any title or address containing it.
        // SQLite's LIKE ignores case only for ASCII letters, and % or _ inside condition act as
        // wildcards. An empty condition gives "%%", which matches every non-null title or address.
        String pattern = "%" + condition + "%";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern});
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SearchData searchData = new SearchData();
                searchData.setSeq(cursor.getInt(cursor.getColumnIndex(PNO)));
                searchData.setTitle(cursor.getString(cursor.getColumnIndex(M_TITLE)));
                searchData.setAddress(cursor.getString(cursor.getColumnIndex(M_ADDRESS)));
                searchData.setValue(cursor.getInt(cursor.getColumnIndex(M_VALUE)));
                searchData.setRdate(cursor.getLong(cursor.getColumnIndex(M_RDATE)));
                searchData.setLat(cursor.getDouble(cursor.getColumnIndex(M_LAT)));
                searchData.setLon(cursor.getDouble(cursor.getColumnIndex(M_LON)));

                // Adding Data to list
                result.add(searchData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        myLog.d(TAG, TABLE_NAME + " Get rows from " +  condition + "= '" +  condition + "': " + result.size());
        // return Data list
        return result;
    }

    // Update searchData -----------------------------------------
    public int updateADData( SearchData searchData) throws SQLException {
        // Uses the same wait-until-writable loop as addADData before building the values.
        SQLiteDatabase db = this.getWritableDatabase();
        while (db.isReadOnly()) {
            SystemClock.sleep(1000);
            db.close();
            db = this.getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        values.put(M_TITLE, searchData.getTitle());
        values.put(M_ADDRESS, searchData.getAddress());
        values.put(M_VALUE, searchData.getValue());
        values.put(M_RDATE, searchData.getRdate());
        values.put(M_LAT, searchData.getLat());
        values.put(M_LON, searchData.getLon());

        // updating row
        myLog.d(TAG, TABLE_NAME + " Update row!");
        // Every column is overwritten from searchData, nulls included. Returns 0 when no row has
        // searchData's seq.
        int result = db.update(TABLE_NAME, values, PNO + " = ?",
                new String[] {String.valueOf(searchData.getSeq())});
        db.close();
        // Logs SUCCESS whenever at least one row changed; because seq is the primary key, result
        // is 0 or 1.
        myLog.d(TAG, TABLE_NAME + " updateADData " + (result != 0 ? "SUCCESS": "FAIL") );
        return result;
    }

    // Delete row of searchData ------------------------------------------------
    public int deleteADData( SearchData searchData) throws SQLException {
        // Matches on seq alone; the other fields of searchData are ignored. Returns the number of
        // rows deleted, 0 or 1.
        SQLiteDatabase db = this.getWritableDatabase();
        while (db.isReadOnly()) {
            SystemClock.sleep( 1000);
            db.close();
            db = this.getWritableDatabase();
        }
        // delete row
        int result = db.delete(TABLE_NAME, PNO + " = ?",
                        new String[] {String.valueOf(searchData.getSeq())});
        db.close();
        myLog.d(TAG, TABLE_NAME + " 1 deleteADData Delete " + (result != 0 ? "SUCCESS": "FAIL") );
        return result;
    }

    // Delete all ------------------------------------------------
    public int deleteAllADData() throws SQLException {
        // A null where clause deletes every row and returns how many there were. The table and its
        // AUTOINCREMENT counter stay, so new rows keep numbering after the highest seq ever used.
        SQLiteDatabase db = this.getWritableDatabase();
        while (db.isReadOnly()) {
            SystemClock.sleep( 1000);
            db.close();
            db = this.getWritableDatabase();
        }
        // delete all rows
        int result = db.delete(TABLE_NAME, null, null);
        db.close();
        myLog.d(TAG, TABLE_NAME + " deleteADDataAll " + (result != 0 ? "SUCCESS": "FAIL") );
        return result;
    }

    // Delete Row(Data) ------------------------------------------------
    public int deleteADData( int no) throws SQLException {
        // Same as the SearchData overload, but takes the seq directly; a missing seq returns 0.
        SQLiteDatabase db = this.getWritableDatabase();
        while (db.isReadOnly()) {
            SystemClock.sleep( 1000);
            db.close();
            db = this.getWritableDatabase();
        }
        // delete row
        int result = db.delete(TABLE_NAME, PNO + " = ?", new String[] {String.valueOf(no)});
        db.close();
        myLog.d(TAG, TABLE_NAME + " 2 deleteADData Delete " + no + "," +
                (result != 0 ? "SUCCESS": "FAIL") );
        return result;
    }

    // Delete Row(Data) by title ------------------------------------------------
    public int deleteADData( String title) throws SQLException {
        // Deletes every row whose title equals title exactly, which can be more than one. The log
        // says SUCCESS only when exactly one row went, but the full count is returned.
        SQLiteDatabase db = this.getWritableDatabase();
        while (db.isReadOnly()) {
            SystemClock.sleep( 1000);
            db.close();
            db = this.getWritableDatabase();
        }
        int result = db.delete(TABLE_NAME, M_TITLE + " = ?",
                        new String[] {title});
        db.close();
        myLog.d(TAG, TABLE_NAME + " 3 deleteADData Delete " + (result == 1 ? "SUCCESS": "FAIL") );
        return result;
    }

    // Keep the newest 'count' rows, delete the rest
    public int deleteCountData( int count) throws SQLException {
        // Select All Query - ORDER BY RDATE DESC
        String selectQuery = "SELECT " + PNO +" FROM " + TABLE_NAME
                                    + " ORDER BY "+ M_RDATE +" DESC";

        // Unlike the other writers, this method does not wait for a writable handle; it uses one
        // handle for both the select and the deletes.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<Integer> list  = new ArrayList<Integer>();

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // Rows are walked newest first and counted. With count=3 and five rows, i reaches 4
            // and 5 on the two oldest, so their seqs are collected and 2 is returned. A count of 0
            // or less collects every row. Rows with equal rdate are kept or dropped in no set
            // order.
            int i=0;
            do {
                i++;
                if (i > count)
                    list.add(cursor.getInt(cursor.getColumnIndex(PNO)));
            } while (cursor.moveToNext());
        }
        // Every seq is collected and the cursor closed before anything is deleted, so the cursor
        // is never read while rows are being removed.
        cursor.close();

        for(int seq: list) {
            db.delete(TABLE_NAME, PNO + " = ?", new String[]{String.valueOf(seq)});
        }
        db.close();

        // The return value is how many rows were chosen for deletion; the results of the
        // individual delete calls are not checked.
        return list.size();
    }

    // Get all Data count -----------------------------------------
    public int getADDataCount() throws SQLException {
        int count = 0;

        // COUNT(*) always yields exactly one row, which is 0 for an empty table.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        myLog.d(TAG, TABLE_NAME + " Get count: " + count);
        return count;
    }

    // Get Data count matching field value -----------------------------------------
    public int getADDataCount( String field, String value) throws SQLException {
        int count = 0;

        // field is pasted in as a column name and value is bound, so the same affinity rule as
        // getADData(col, condition) applies; for example field M_VALUE with value "5000" counts
        // rows with charge 5000.
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_NAME
                                            + " WHERE "+ field +" = ?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(value)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        myLog.d(TAG, TABLE_NAME + " " +  field + " = '" + value + "', Get count: " + count);
        // return count
        return count;
    }

    // Get value of one column(field) -----------------------------------------
    public String getADDataValue( String field, int no) throws SQLException {
        // Stays empty when no row has this seq or when the stored value is SQL NULL, since NULL
        // matches none of the type branches.
        String result = "";

        // field is pasted in unquoted. The quoted seq is text, but PNO is an INTEGER key, so
        // SQLite converts '12' to 12 and the match works.
        String selectQuery = "SELECT "+ field +" FROM " + TABLE_NAME
                +" WHERE "+ PNO +" = '"+ no +"'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The text follows the type actually stored: an integer charge 5000 gives "5000", and
            // a latitude of 37.5 gives "37.5" through Double.toString.
            int columnType = cursor.getType(0);
            if (columnType == Cursor.FIELD_TYPE_INTEGER)
                result = String.valueOf(cursor.getLong(0));
            else if (columnType == Cursor.FIELD_TYPE_FLOAT)
                result = String.valueOf(cursor.getDouble(0));
            else if (columnType == Cursor.FIELD_TYPE_STRING)
                result = cursor.getString(0);
            else if (columnType == Cursor.FIELD_TYPE_BLOB)
                result = String.valueOf(cursor.getBlob(0));
        }
        cursor.close();
        db.close();

        return result;
    }

    // check POI exist in DB, returns its seq or 0 ------------------------------------------
    public int checkExist( double lat, double lon) throws SQLException {
        int seq = 0;

        // Each double is written with Java's shortest round-trip decimal form and quoted. REAL
        // affinity turns the text back into the same double, so only exact coordinate matches are
        // found.
        String selectQuery = "SELECT " + PNO +" FROM " + TABLE_NAME
                + " WHERE " + M_LAT +" = '"+ lat +"' and " + M_LON +" = '"+ lon +"'" ;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Returns the seq of the first matching row, or 0 when none matches; AUTOINCREMENT keys
        // start at 1, so 0 never names a real row.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            seq = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        // Logs the whole query, coordinates included.
        myLog.d(TAG,  selectQuery);
        return seq;
    }

    public void dropADDataTable() throws SQLException {
        // Removes the table and all of its rows, and leaves the handle open. The open file already
        // exists, so onCreate will not run again; call initADDataTable before using this table.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
