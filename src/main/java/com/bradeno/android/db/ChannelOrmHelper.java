/*
 * Opens the "favorite_channel" SQLite database at schema version 1 through ORMLite and creates its
 * single table from the ChannelItem class mapping. getRuntimeDao builds one runtime DAO on first
 * use and caches it. close discards the cached DAOs, so a later call builds a fresh one.
 */
package com.bradeno.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bradeno.android.item.ChannelItem;

import java.sql.SQLException;

public final class ChannelOrmHelper extends OrmLiteSqliteOpenHelper {
	protected Dao<ChannelItem, String> dao = null;
	private Context context;
	
	protected RuntimeExceptionDao<ChannelItem, String> runtimeDao = null;
	
	public ChannelOrmHelper(Context context) {
		// The null cursor factory selects the default one.
		super(context, "favorite_channel", null, 1);
		this.context = context;
	}
	
	public final RuntimeExceptionDao<ChannelItem, String> getRuntimeDao() {
		if (runtimeDao == null) {
			runtimeDao = getRuntimeExceptionDao(ChannelItem.class);
		}
		return runtimeDao;
	}

	@Override
	public final void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// The checked SQLException is wrapped, so a failed create surfaces as a
			// RuntimeException while the database is being opened.
			TableUtils.createTable(connectionSource, ChannelItem.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			// Any version change drops the table, ignoring errors from a missing table, and
			// recreates it empty, so stored favorites are lost.
			TableUtils.dropTable(connectionSource, ChannelItem.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
		    throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void close() {
		// The cached DAOs are cleared after closing so that none of them keeps using the closed
		// connection source.
		super.close();
		dao = null;
		runtimeDao = null;
	}

}
