package com.valnotix.hlk_sw16.dao;

import android.database.Cursor;

public class SQLiteTemplate {

    /**
     * Turns the cursor's current row into an object.
     */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int rowNum);
    }
}
