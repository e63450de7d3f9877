/*
 * Runs read queries on the SQLiteDatabase it is given. One method checks sqlite_master for a table
 * by name; the other runs any SQL and maps each row into a list through a RowMapper.
 */
package com.valnotix.hlk_sw16.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Queries shared by the DAOs.
 */
public class DBBaseDao {
    private SQLiteDatabase mDB;

    public DBBaseDao(SQLiteDatabase db) {
        mDB = db;
    }

    public boolean tabIsExist(String tableName) {
        Cursor cursor = mDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
                new String[]{tableName});
        try {
            // True only when the count row exists and is above zero. The name is bound as an
            // argument rather than spliced into the SQL.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public <T> ArrayList<T> queryForListBySql(String sql, SQLiteTemplate.RowMapper<T> rowMapper, String[] args) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = mDB.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // Row numbers start at 0. The cursor is closed even if mapRow throws, and a query
                // with no rows yields an empty list.
                list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
