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
 * Wraps the sfingermanager table. All lookups scan the single cursor opened in open().
 */
public class ObleBexDB {
    private static final String DATABASE_NAME = "ObleBex.db";
    /**
     * Static, so it is shared by every instance. The most recent open() sets it.
     */
    public static SQLiteDatabase mDB = null;
    /**
     * Raising this drops and recreates the table in onUpgrade, discarding every stored token.
     */
    private static final int DATABASE_VERSION = 6;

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
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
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
        // Queried once. Every lookup below walks this one cursor instead of querying again.
        mCursor = mDB.rawQuery("Select * from sfingermanager", null);

        return this;
    }

    public long insertColumn(String CLIENT_ID, String PackageTitle, String AccessToken, int time, String RefreshToken){
        ContentValues values = new ContentValues();
        values.put("clientid", CLIENT_ID);
        values.put("name", PackageTitle);
        values.put("accesstoken", AccessToken);
        values.put("tokentime", time);
        values.put("refreshtoken", RefreshToken);

        return mDB.insert("sfingermanager", null, values);
    }

    public List<String> getTitleList(){
        List<String> s = new ArrayList<String>();
        // Rewinds to before the first row so each scan starts at the top.
        mCursor.moveToPosition(-1);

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

    public boolean updateColumn(String CLIENT_ID, String PackageTitle, String AccessToken, int time, String RefreshToken){
        ContentValues values = new ContentValues();
        values.put("clientid", CLIENT_ID);
        values.put("name", PackageTitle);
        values.put("accesstoken", AccessToken);
        values.put("tokentime", time);
        values.put("refreshtoken", RefreshToken);

        // Rows are matched by name, so every row with that title receives these values.
        return mDB.update("sfingermanager", values, "name=?", new String[]{String.valueOf(PackageTitle)}) > 0;
    }

    // Leaves the cursor on the matching row, which the token getters below read from
    public boolean existPackage(String CLIENT_ID){
        mCursor.moveToPosition(-1);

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
        mCursor.moveToPosition(-1);
        while(mCursor.moveToNext()) {
            if (mCursor.getString(mCursor.getColumnIndex("accesstoken")).equals(act)) {
                return true;
            }
        }

        return false;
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

    public void close(){
        mDB.close();
    }

}
