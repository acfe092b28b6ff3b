package com.dallatia.rxcam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallatia.rxcam.util.AppUtil;

public class DBhelper {
    private SQLiteDatabase db = null;
    private SQLiteOpenHelper dbOpenHelper = null;
    private static DBhelper dbHelper = null;
    private static Context context;

    private DBhelper(Context context) {
        DBhelper.context = context;
        try {

            if (DBOpenHelper.DATABASE_NAME == null) {
                DBOpenHelper.DATABASE_NAME = ApplicationAttr.getEyehomedbdir();
            }

            dbOpenHelper = new DBOpenHelper(DBhelper.context);

            // An SQLiteException is only printed and leaves db null; getInstance then tries again.
            db = dbOpenHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * A new instance is built when none exists, when destroy cleared the shared context, or when
     * the last one could not open the database. Otherwise the first caller's context is kept.
     */
    public static synchronized DBhelper getInstance(Context context) {

        if (dbHelper == null) {
            dbHelper = new DBhelper(context);
        } else if (DBhelper.context == null || dbHelper.db == null) {
            dbHelper = new DBhelper(context);
        }

        return dbHelper;
    }

    public void close() {

    }

    /**
     * Clearing the singleton makes the next getInstance reopen the database.
     */
    public void destroy() {
        if (db != null) {
            db.close();
            db = null;
        }

        if (dbOpenHelper != null) {
            dbOpenHelper.close();
            dbOpenHelper = null;
        }

        if (dbHelper != null) {
            dbHelper = null;
        }

        if (context != null) {
            context = null;
        }

    }

    public EyeHomeDevice[] getAllDevices() {
        if (db == null) {
            System.err.println("DB invalid status");
        }
        Cursor cursor = null;
        EyeHomeDevice[] devices = null;
        try {
            String sql = "select * from dvr_usr ";
            // With db null this throws inside the try, and like any other query failure it is
            // printed and gives null, as no rows do.
            cursor = db.rawQuery(sql, null);
            if (null == cursor) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // No rows yields null rather than an empty array, so callers must check for null.
        if (0 == cursor.getCount()) {
            cursor.close();
            cursor = null;
            return null;
        } else {

            devices = new EyeHomeDevice[cursor.getCount()];
            int i = 0;
            EyeHomeDevice eyeHomeDevice;
            int deviceNameIndex = cursor.getColumnIndex("devicename");
            int channelNumIndex = cursor.getColumnIndex("chnum");
            while (cursor.moveToNext()) {
                eyeHomeDevice = new EyeHomeDevice();
                // Fixed indexes follow the dvr_usr column order: the nine columns of the version 5
                // table, then pushid and usedpush appended by the version 6 upgrade. Only the name
                // and channel count are looked up by column name.
                eyeHomeDevice.setDevDBid(cursor.getInt(0));
                eyeHomeDevice.setDeviceName(cursor.getString(deviceNameIndex));
                eyeHomeDevice.setDeviceIP(cursor.getString(2));
                eyeHomeDevice.setDevicePort(cursor.getInt(3));
                eyeHomeDevice.setUsrName(cursor.getString(4));
                eyeHomeDevice.setUsrPassword(cursor.getString(5));
                eyeHomeDevice.setChannelNum(cursor.getInt(channelNumIndex));
                eyeHomeDevice.setDdnsid(cursor.getString(7));
                int ddnsidflag = cursor.getInt(8);
                eyeHomeDevice.setPushId(cursor.getString(9));
                // A device that logs in by its DDNS id takes that id's type, as deviceLogin sets
                // it; one that logs in by IP keeps its push id's type for the alarm push.
                eyeHomeDevice.setP2pType(AppUtil.checkDDNSIDType(ddnsidflag == 1
                        ? eyeHomeDevice.getDdnsid() : eyeHomeDevice.getPushId()));
                // Only the value 1 counts as set; 0 and any other value mean off.
                if (cursor.getInt(10) == 1) {
                    eyeHomeDevice.setUsedPush(true);
                } else {
                    eyeHomeDevice.setUsedPush(false);
                }
                if (ddnsidflag == 1) {
                    eyeHomeDevice.setUseDDNSid(true);
                } else {
                    eyeHomeDevice.setUseDDNSid(false);
                }
                devices[i] = eyeHomeDevice;
                i++;
            }
            cursor.close();
            cursor = null;
        }

        return devices;
    }



    public void delDevice(String deviceName) {
        // This removes every device that shares the name, along with its channelinfo rows.
        this.db.execSQL("delete from dvr_usr where devicename=?", new Object[]{deviceName});
        this.db.execSQL("delete from channelinfo where devicename=?", new Object[]{deviceName});

    }

    public SQLiteDatabase getSqlDB() {
        return db;
    }

}
