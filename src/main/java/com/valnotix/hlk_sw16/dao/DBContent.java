/*
 * Holds the table names and CREATE TABLE statements the DAOs use, with each table's column name
 * constants nested beside them.
 */
package com.valnotix.hlk_sw16.dao;

public class DBContent {
	public static class DeviceInfo {
		public static final String TABLE_NAME = "DeviceInfo";
		public static final String LOG_NAME = "LogInfo";
		public static final String COM_NAME ="CommandInfo";
		public static final String CMD_LISTENER ="CmdListenerInfo";
		public static final String BUTTON_INFO = "ButtonInfo";
		public static String getCreateSQL() {
			// Builds CREATE TABLE DeviceInfo('ID' INTEGER PRIMARY KEY AUTOINCREMENT ,'deviceName'
			// TEXT NOT NULL ,... so SQLite assigns ID whenever an insert leaves it out.
			return "CREATE TABLE " + TABLE_NAME + "('" + Columns.id
					+ "' INTEGER PRIMARY KEY AUTOINCREMENT" + " ,'"
					+ Columns.deviceName + "' TEXT NOT NULL" + " ,'"
					+ Columns.deviceUid + "' TEXT NOT NULL" + " ,'"
					+ Columns.devicePwd + "' TEXT NOT NULL " + ")";
		}
		public static String getCreateButtonSQL() {
			// Here ID is a plain INTEGER with no key or uniqueness, so inserts must supply it and
			// duplicate IDs are accepted.
			return "CREATE TABLE " + BUTTON_INFO + "('" + ButtonColumns.id
					+ "' INTEGER " + " ,'"
					+ ButtonColumns.buttonName + "' TEXT NOT NULL, '"
					+ ButtonColumns.deviceID + "' TEXT NOT NULL "+")";
		}
		public static class Columns {
			public static final String id = "ID";
			public static final String deviceName = "deviceName";
			public static final String deviceUid = "deviceUid";
			public static final String devicePwd = "devicePwd";

		}

		public static class ButtonColumns {
			public static final String id = "ID";
			public static final String buttonName = "buttonName";
			public static final String deviceID = "deviceID";

		}
	}

	
}
