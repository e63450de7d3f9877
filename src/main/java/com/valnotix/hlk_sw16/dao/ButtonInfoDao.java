/*
 * Stores each device's button entries in the ButtonInfo table of the app's device.db file. The
 * constructor opens the file and creates the table on first use. Queries turn rows into
 * ButtonInfoCache objects through the shared row mapper, and inserts and updates build their
 * columns through makeValues. The database handle is static, so a new instance replaces the handle
 * every instance uses, and closeDb closes whichever was opened last.
 */
package com.valnotix.hlk_sw16.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ButtonInfoDao {
    static SQLiteDatabase mDB;
    DBBaseDao mBaseDao;
    public ButtonInfoDao(Context context) {
        // 创建或打开数据库
        mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().getAbsolutePath()
                + "/device.db", null);
        if (mDB != null) {
            mBaseDao = new DBBaseDao(mDB);
        }
        // The table is created only when absent, so building the DAO again keeps existing rows.
        boolean blExistTable = mBaseDao.tabIsExist("ButtonInfo");
        if(!blExistTable){
            mDB.execSQL(DBContent.DeviceInfo.getCreateButtonSQL());
        }
    }


    private final static SQLiteTemplate.RowMapper<ButtonInfoCache> mRowMapper_ButtonInfo = new SQLiteTemplate.RowMapper<ButtonInfoCache>() {
        @Override
        public ButtonInfoCache mapRow(Cursor cursor, int rowNum) {
            int id = cursor.getInt(cursor.getColumnIndex(DBContent.DeviceInfo.ButtonColumns.id));
            String buttonName = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.ButtonColumns.buttonName));
            String deviceID = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.ButtonColumns.deviceID));
            // Rows still holding the literal default name get their ID appended so unrenamed
            // buttons differ: a row with ID 4 reads as that name followed by 4.
            if(buttonName.equals("设备")){
                buttonName= buttonName+id;
            }
            return new ButtonInfoCache(id,buttonName,deviceID);
        }
    };


    /**
     * 获取所有数据
     *
     * */
   public ArrayList<ButtonInfoCache> queryAllDevice(String deviceUid) {
        String execSql = "select * from ButtonInfo where deviceID = ? ORDER BY ID ASC";
        return mBaseDao.queryForListBySql(execSql, mRowMapper_ButtonInfo, new String[]{String.valueOf(deviceUid)});
    }
    /***
     * 往数据库中插入一条数据
     * */
    public int insertSingleData(ButtonInfoCache capCache) {
        try{
            // Reports 0 whenever insert returns without throwing, and -1 only when it throws.
            mDB.insert(DBContent.DeviceInfo.BUTTON_INFO, null, makeValues(capCache));
            return 0;
        }catch (Exception e){
           e.printStackTrace();
        }
        return -1;
    }
    private ContentValues makeValues(ButtonInfoCache capCache) {
        ContentValues initialValues = new ContentValues();
        // ID is written explicitly because the ButtonInfo ID column has no autoincrement, so the
        // caller supplies the button number.
        initialValues.put(DBContent.DeviceInfo.ButtonColumns.id,capCache.getId());
        initialValues.put(DBContent.DeviceInfo.ButtonColumns.buttonName, capCache.getName());
        initialValues.put(DBContent.DeviceInfo.ButtonColumns.deviceID, capCache.getDeviceID());
        return initialValues;
    }

    public void closeDb(){
        mDB.close();
    }
    /***
     * 更新数据库中的数据
     */
    public int updateData(ButtonInfoCache capCache) {
        ContentValues initialValues = makeValues(capCache);
        // The row is matched on both ID and device because the schema lets one ID appear under
        // several devices. The ID is concatenated into the clause while the device ID is bound.
        // Returns the number of rows changed.
        String arg=DBContent.DeviceInfo.ButtonColumns.id+" = "+capCache.getId()+" and "+DBContent.DeviceInfo.ButtonColumns.deviceID + " = ?";
        return mDB.update(DBContent.DeviceInfo.BUTTON_INFO, initialValues, arg, new String[]{String.valueOf(capCache.getDeviceID())});
    }

}
