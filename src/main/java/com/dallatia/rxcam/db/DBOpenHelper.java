/*
 * Creates and migrates the SQLite file that stores cameras with their login and push settings,
 * per-channel names, and snapshot and recording file names. SQLiteOpenHelper calls onCreate for a
 * new file, which builds the current schema in one step. It calls onUpgrade when the stored
 * version is below dbVersion, which replays each schema change made since that version.
 */
package com.dallatia.rxcam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Manage database.
 */

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DBOpenHelper.class.getSimpleName();

    /**
     * Computed once when the class loads; if the directory is still null then, string
     * concatenation gives "nullequipment.db".
     */
    public static String DATABASE_NAME = ApplicationAttr.getEyehomedbdir() + "equipment.db";
    /**
     * Raising this triggers onUpgrade on existing files, so a schema change needs both a new
     * branch there and the same change in onCreate.
     */
    private static final int dbVersion = 7;

    /**
     * 上下文，数据库文件名称，游标工厂，版本号
     * @param context
     * @param name
     * @param factory
     * @param version
     */
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, dbVersion);
    }

    /**
     * 创建数据库
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "SQLiteOpenHelper create");
        // Column order matters: DBhelper.getAllDevices reads most of these columns by position,
        // deviceip at 2 through usedpush at 10.
        db.execSQL("create table dvr_usr(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT ," +
                "deviceip varchar(100),deviceport int DEFAULT 9000,usrname varchar(20) DEFAULT 'admin'," +
                "usrpwd varchar(20) DEFAULT '',chnum int DEFAULT 4 ,ddnsid int ,useddnsid int DEFAULT 0 ," +
                "pushid varchar(20) DEFAULT '',usedpush int default 0);");
        // Rows link to a device by devicename text, not by dvr_usr id, which is why deleting a
        // device removes them by name.
        db.execSQL("create table channelinfo(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT," +
                "channelno int,channelname TEXT,reserve1 TEXT,reserve2 TEXT,reserve3 TEXT,reserve4 TEXT," +
                "reserve5 TEXT,reserve6 TEXT);");
        db.execSQL("create table images(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT,channel int,filename TEXT);");
        db.execSQL("create table videos(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT,channel int,filename TEXT);");

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.i(TAG, "SQLiteOpenHelper onOpen");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch runs for databases older than the version that brought its change, so an old
        // database passes through every later step in order.
        if (oldVersion < 4) {
            db.execSQL("alter table dvr_usr add column ddnsid int;");
            db.execSQL("alter table dvr_usr add column useddnsid int default 0;");
        }
        if (oldVersion < 5) {
            // Rebuilds dvr_usr as it stood before the push columns: rename, recreate, copy the
            // rows back, then drop the old copy.
            db.execSQL(" alter table dvr_usr rename to temp ;");

            db.execSQL("create  table dvr_usr(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT ," +
                    "deviceip varchar(100),deviceport int DEFAULT 9000,usrname varchar(20) DEFAULT 'admin'," +
                    "usrpwd varchar(20) DEFAULT '',chnum int DEFAULT 4 ,ddnsid int ,useddnsid int DEFAULT 0 );");

            Cursor cursor = db.rawQuery("select * from temp ", null);
            // An empty temp skips the copy but is still dropped.
            if (cursor != null && cursor.getCount() >= 1) {
                while (cursor.moveToNext()) {
                    // Columns are copied by position from temp, as parameters, so a NULL ddnsid
                    // stays NULL. Passing null for id lets AUTOINCREMENT assign a fresh one.
                    db.execSQL("insert into dvr_usr values(null,?,?,?,?,?,?,?,?); ", new Object[]{
                            cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                            cursor.getString(4), cursor.getString(5),
                            cursor.getInt(6), cursor.getString(7), cursor.getInt(8)});
                }

            }

            db.execSQL("drop table temp ;");
        }
        // Adding these after the rebuild puts them at positions 9 and 10, where getAllDevices
        // expects them.
        if (oldVersion < 6) {
            db.execSQL("alter table dvr_usr add column pushid varchar(20) DEFAULT '';");
            db.execSQL("alter table dvr_usr add column usedpush int default 0;");
        }
    }
}
