package tk.oblebex.developers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the sfingermanager table. Each lookup scans a cursor queried anew, so it sees every change.
 */
public class ObleBexDB {
    private static final String DATABASE_NAME = "ObleBex.db";
    /**
     * This instance's own connection, so that closing another instance leaves it open.
     */
    public SQLiteDatabase mDB = null;
    /**
     * Version 7 adds the client secret column to a version 6 table. Any other upgrade drops and
     * recreates the table, discarding every stored token.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String ADD_SECRET_COLUMN = "alter table sfingermanager add column clientsecret text";

    private Context mCtx = null;
    private DatabaseHelper mDBHelper = null;

    private Cursor mCursor = null;

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL("create table sfingermanager(_id integer primary key autoincrement, clientid text not null , name text not null, accesstoken text not null , tokentime integer , refreshtoken text not null );");
            _db.execSQL(ADD_SECRET_COLUMN);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            if (_oldVersion == 6) {
                _db.execSQL(ADD_SECRET_COLUMN);
                return;
            }
            _db.execSQL("DROP TABLE IF EXISTS sfingermanager");
            onCreate(_db);
        }
    }

    public ObleBexDB(Context _context){
        this.mCtx = _context;
    }

    public ObleBexDB open() throws SQLException{

        mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
        mDB = mDBHelper.getWritableDatabase();
        // Queried again by each lookup below, so that it holds the rows as they are now.
        mCursor = mDB.rawQuery("Select * from sfingermanager", null);

        return this;
    }

    public long insertColumn(String CLIENT_ID, String PackageTitle, String AccessToken, int time, String RefreshToken, String ClientSecret){
        ContentValues values = new ContentValues();
        values.put("clientid", CLIENT_ID);
        values.put("name", PackageTitle);
        values.put("accesstoken", AccessToken);
        values.put("tokentime", time);
        values.put("refreshtoken", RefreshToken);
        values.put("clientsecret", ClientSecret);

        return mDB.insert("sfingermanager", null, values);
    }

    public List<String> getTitleList(){
        List<String> s = new ArrayList<String>();
        // Queries again, so each scan starts at the top of the current rows.
        requery();

        while(mCursor.moveToNext()){
            s.add(mCursor.getString(mCursor.getColumnIndex("name")));
        }

        return s;
    }

    public boolean deleteColumn(String ACT){

        // Deletes every row holding this token. Returns true if at least one row was removed.
        return mDB.delete("sfingermanager", "accesstoken=?", new String[]{String.valueOf(ACT)}) > 0;
    }

    public boolean deleteTitle(String tit){

        return mDB.delete("sfingermanager", "name=?", new String[]{String.valueOf(tit)}) > 0;
    }

    public boolean updateColumn(String CLIENT_ID, String PackageTitle, String AccessToken, int time, String RefreshToken, String ClientSecret){
        ContentValues values = new ContentValues();
        values.put("clientid", CLIENT_ID);
        values.put("name", PackageTitle);
        values.put("accesstoken", AccessToken);
        values.put("tokentime", time);
        values.put("refreshtoken", RefreshToken);
        // A null secret (a web approval) keeps the one stored when the app registered.
        if (ClientSecret != null)
            values.put("clientsecret", ClientSecret);

        // Rows are matched by client id, the project's key.
        return mDB.update("sfingermanager", values, "clientid=?", new String[]{String.valueOf(CLIENT_ID)}) > 0;
    }

    // Leaves the cursor on the matching row, which the token getters below read from
    public boolean existPackage(String CLIENT_ID){
        requery();

        while(mCursor.moveToNext()) {
            // The first matching row wins. clientid is declared not null, so equals is called on a
            // real value.
            if (mCursor.getString(mCursor.getColumnIndex("clientid")).equals(CLIENT_ID)) {
                return true;
            }
        }

        return false;

    }

    public boolean validtoken(String act){
        requery();
        while(mCursor.moveToNext()) {
            if (mCursor.getString(mCursor.getColumnIndex("accesstoken")).equals(act)) {
                return true;
            }
        }

        return false;
    }

    // True only for a stored project whose secret was accepted by the server when it registered
    public boolean validSecret(String CLIENT_ID, String CLIENT_SECRET) {
        return existPackage(CLIENT_ID) && CLIENT_SECRET != null
                && CLIENT_SECRET.equals(mCursor.getString(mCursor.getColumnIndex("clientsecret")));
    }

    public String getAccessToken(String CLIENT_ID) {
        // Reads the row existPackage left the cursor on. No other cursor move may happen in
        // between.
        if (!existPackage(CLIENT_ID)) {
            return null;
        } else {
            Log.d("why", "exist");
            return mCursor.getString(mCursor.getColumnIndex("accesstoken"));
        }
    }

    public String getRefreshToken(String CLIENT_ID) {
        if (!existPackage(CLIENT_ID)) {
            return null;
        } else {
            return mCursor.getString(mCursor.getColumnIndex("refreshtoken"));
        }
    }

    public int getTokenissueTime(String CLIENT_ID) {
        if (!existPackage(CLIENT_ID)) {
            // An unknown client returns 0, which cannot be told apart from a stored time of 0.
            return 0;
        } else {
            return mCursor.getInt(mCursor.getColumnIndex("tokentime"));
        }
    }

    private void requery() {
        mCursor.close();
        mCursor = mDB.rawQuery("Select * from sfingermanager", null);
    }

    public void close(){
        mCursor.close();
        mDB.close();
    }

}
