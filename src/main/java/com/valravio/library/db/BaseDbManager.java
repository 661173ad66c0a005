package com.valravio.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Базовый класс для работы с локальной БД.
 * 
 * Содержит имя таблицы, SQL для её создания и методы для открытия базы и выборки из неё.
 * 
 * @param <Item> Тип объекта, описывающего одну запись
 */
public abstract class BaseDbManager<Item> {

	protected String tag = "BaseDbManager";

	public String tableName = "";
	protected Context context;
	
	public String createSql = "";

	public BaseDbManager(Context context) {
		this.context = context;
	}

	/**
	 * The version is fixed at 1, so onUpgrade runs only if that number is raised.
	 */
	public class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, so createSql must be set before
			// the first open.
			db.execSQL(createSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	protected SQLiteDatabase db;

	protected final void openReadable(String purpose) {
		// Each open replaces db with a database from createHelper().
		db = createHelper().getReadableDatabase();
	}

	protected final void openWritable(String purpose) {
		db = createHelper().getWritableDatabase();
	}

	public final void deleteAll() {
		openWritable("deleteDb");
		// A null where clause deletes every row.
		db.delete(tableName, null, null);
	}

	/**
	 * Получить хелпер для работы с базой
	 */
	public abstract SQLiteOpenHelper createHelper();

	protected final Cursor query(String selection, String[] selectionArgs) {
		// Selecting "*" returns columns in table order, so index 1 is the second column.
		return db.query(tableName, new String[]{"*"}, selection, selectionArgs, null, null, null);
	}
	protected final Cursor queryOrdered(String selection, String[] selectionArgs, String orderBy) {
		return db.query(tableName, new String[]{"*"}, selection, selectionArgs, null, null, orderBy);
	}
}
