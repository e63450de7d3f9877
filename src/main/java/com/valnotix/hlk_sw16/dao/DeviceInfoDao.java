/*
 * Keeps the known devices, each with a name, UID and password, in the DeviceInfo table of the same
 * device.db file the button DAO opens. The constructor opens the file and creates the table if
 * needed. Lookups go through DBBaseDao with the row mapper below, and writes build their values
 * through makeValues. Single rows are found by deviceUid rather than by the auto-assigned ID. The
 * static handle is shared by all instances and replaced by each new one.
 */
package com.valnotix.hlk_sw16.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDao {
    static SQLiteDatabase mDB;
    DBBaseDao mBaseDao;
    public DeviceInfoDao(Context context) {
        // 创建或打开数据库
        mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().getAbsolutePath()
                + "/device.db", null);
        if (mDB != null) {
            mBaseDao = new DBBaseDao(mDB);
        }
        // Creating the table only when it is missing keeps stored devices across app starts.
        boolean blExistTable = mBaseDao.tabIsExist("DeviceInfo");
        if(!blExistTable){
            mDB.execSQL(DBContent.DeviceInfo.getCreateSQL());
        }
    }

    /***
     * 查询数据库中是否存在 uid
     * 如果存在则 返回true
     * 如果不存在 返回false
     * */
    public Boolean isDeviceExist(String uid){
         // Existence is decided by a full fetch, so the answer is true whenever at least one row
         // carries this UID.
         DeviceInfoCache deviceInfoCache= fetchDeviceByID(uid);
         if(deviceInfoCache==null){
            return false;
         }else {
             return true;
         }
    }
    public DeviceInfoCache fetchDeviceByID(String UID) {
        String execSql = "select * from DeviceInfo where deviceUid = ?";
        List<DeviceInfoCache> capCaches = mBaseDao.queryForListBySql(execSql, mRowMapper_DeviceInfo, new String[]{String.valueOf(UID)});
        // When several rows share a UID, only the first one returned is used; an empty result
        // gives null.
        if(capCaches.size()>0){
            return capCaches.get(0);
        }else {
            return null;
        }
    }
    private final static SQLiteTemplate.RowMapper<DeviceInfoCache> mRowMapper_DeviceInfo = new SQLiteTemplate.RowMapper<DeviceInfoCache>() {
        @Override
        public DeviceInfoCache mapRow(Cursor cursor, int rowNum) {
            // ID is read as text, so DeviceInfoCache carries it as a String.
            String id = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.Columns.id));
            String deviceUID = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.Columns.deviceUid));
            String deviceName = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.Columns.deviceName));
            String devicePwd = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.Columns.devicePwd));
            // Unrenamed devices get their ID appended to the default name; for example, ID 2 shows
            // the literal followed by 2.
            if(deviceName.equals("设备")){
                deviceName= deviceName+id;
            }
            return new DeviceInfoCache(id,deviceUID,deviceName,devicePwd);
        }
    };


    /**
     * 获取所有数据
     *
     * */
   public ArrayList<DeviceInfoCache> queryAllDevice() {
        // Descending autoincrement ID lists the most recently added devices first.
        String execSql = "select * from DeviceInfo ORDER BY ID DESC";
        return mBaseDao.queryForListBySql(execSql, mRowMapper_DeviceInfo, null);
    }
    /***
     * 往数据库中插入一条数据
     * */
    public int insertSingleData(DeviceInfoCache capCache) {
        try{
            mDB.insert(DBContent.DeviceInfo.TABLE_NAME, null, makeValues(capCache));
            return 0;
        }catch (Exception e){
           e.printStackTrace();
        }
        return -1;
    }
    /**
     * ID is left out, so SQLite assigns it on insert and an update leaves it unchanged.
     */
    private ContentValues makeValues(DeviceInfoCache capCache) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DBContent.DeviceInfo.Columns.deviceUid,capCache.getUid());
        initialValues.put(DBContent.DeviceInfo.Columns.deviceName, capCache.getName());
        initialValues.put(DBContent.DeviceInfo.Columns.devicePwd, capCache.getPwd());
        return initialValues;
    }

    public void closeDb(){
        mDB.close();
    }
    /***
     * 删除数据库中的一条数据
     */
    public int deleteData(DeviceInfoCache bean) {
        try {
            // Removes every row with the bean's UID and returns how many went, or -1 if the call
            // throws.
            return mDB.delete(DBContent.DeviceInfo.TABLE_NAME,
                    DBContent.DeviceInfo.Columns.deviceUid + " = ? ",
                    new String[]{bean.getUid()});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * 删除所有数据
     */
    public void deleteAllData() {
        // Clears all device rows with no condition; ButtonInfo rows are not touched.
        mDB.delete(DBContent.DeviceInfo.TABLE_NAME, "", null);
    }

    /***
     * 更新数据库中的数据
     */
    public int updateData(DeviceInfoCache capCache) {
        ContentValues initialValues = makeValues(capCache);
        // Rows are matched on UID, and name and password are rewritten while UID is set to its own
        // value. Returns the number of rows changed, which is 0 for an unknown UID.
        return mDB.update(DBContent.DeviceInfo.TABLE_NAME, initialValues, DBContent.DeviceInfo.Columns.deviceUid +" = ?", new String[]{String.valueOf(capCache.getUid())});
    }

}
