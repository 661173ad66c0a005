/*
 * Stores key-value settings in a local SQLite table and serves as a PrefsBackend. Each value is
 * wrapped as a JSON object {"value": ...} and kept in one row keyed by its key. Writes first check
 * for the key, then update or insert. Reads parse the data column of the matching row and fall
 * back to a default or sentinel when the row is missing or unreadable.
 */
package com.valravio.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravio.library.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigDbManager extends BaseDbManager<JSONObject> implements Prefs.PrefsBackend {

	/**
	 * Also used as the database file name when the helper is created.
	 */
	protected static String configTableName = "config";
	/**
	 * Static, so every instance shares one helper, built with the context of the first instance
	 * that asks for it.
	 */
	private static SQLiteOpenHelper helper;

	protected String configTag = "ConfigDbManager";

	/**
	 * Because key is the primary key, a key has at most one row, and writeItem's update-or-insert
	 * relies on that.
	 */
	public String createTableSql = "create table " + configTableName +
			" (key VARCHAR(255) PRIMARY KEY, data VARCHAR(1024));";

	public ConfigDbManager(Context context) {
		super(context);

		// These assignments make the inherited open helper create this table, and make query and
		// deleteAll target it.
		tag = configTag;
		tableName = configTableName;
		createSql = createTableSql;
	}

    /**
     * Failures are printed and swallowed, so the caller is not told and any earlier value stays.
     */
    private void writeItem(String key, JSONObject json) {
        try {
            if (hasKey(key)) {
                // Reopens for writing after hasKey opened the database for reading; the db field
                // now refers to the writable handle.
                openWritable("update");
                ContentValues values = new ContentValues();
				values.put("data", json.toString());
                db.update(configTableName, values, "key=?", new String[]{key});
            } else {
                openWritable("insert");
                ContentValues values = new ContentValues();
                values.put("key", key);
				values.put("data", json.toString());
				db.insert(configTableName, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns null when no row matches or the stored text is not valid JSON.
	 */
	private JSONObject getItem(String key) {
		JSONObject result = null;
		openReadable("getItem");
		// query reads the db field, so it must follow the open call above.
		Cursor cursor = query("key=?", new String[]{key});
		try {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					result = readRow(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private boolean hasKey(String key) {
		boolean isExist = false;
		openReadable("isKeyExists");
		Cursor cursor = query("key=?", new String[] { key });
		try {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					isExist = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	private static JSONObject readRow(Cursor cursor) {
		JSONObject result = null;
		try {
			// Column 1 is data, given the "*" projection and the column order (key, data) in the
			// create SQL.
			result = new JSONObject(cursor.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public final SQLiteOpenHelper createHelper() {
		// Built lazily on first use and reused after that.
		if (helper == null) {
			helper = new DbOpenHelper(context, configTableName);
		}
		return helper;
	}

	@Override
	public final void putBoolean(String key, boolean value) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", value);
			writeItem(key, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns defaultValue when the key is missing or its value cannot be read as a boolean.
	 */
	public final boolean getBoolean(String key, boolean defaultValue) {
		JSONObject json = getItem(key);

		if (json != null) {
			try {
				defaultValue = json.getBoolean("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}

	@Override
	public final void putString(String key, String value) {
		JSONObject json = new JSONObject();
		try {
			// With org.json, putting a null value removes the mapping, so a null string is stored
			// as "{}" and getString later returns null.
			json.put("value", value);
			writeItem(key, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final String getString(String key) {
		String result = null;
		JSONObject json = getItem(key);

		if (json != null) {
			try {
				// org.json coerces non-string values, so a stored long 5 comes back as "5".
				result = json.getString("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public final void putLong(String key, long value) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", value);
			writeItem(key, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final long getLong(String key) {
		// -1 marks a missing or unreadable value, so it cannot be told apart from a stored -1.
		long result = -1;
		JSONObject json = getItem(key);

		if (json != null) {
			try {
				result = json.getLong("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public final void putInt(String key, int value) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", value);
			writeItem(key, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns defaultValue when the key is missing or its value is not numeric.
	 */
	public final int getInt(String key, int defaultValue) {
		JSONObject json = getItem(key);

		if (json != null) {
			try {
				defaultValue = json.getInt("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}
}
