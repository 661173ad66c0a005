/*
 * Wraps an ORMLite runtime DAO for ChannelItem rows keyed by string id, stored in the separate
 * database that ChannelOrmHelper opens. Each instance builds its own helper in the constructor and
 * takes the cached DAO from it. The methods then save, list, retime and delete rows through that
 * DAO.
 */
package com.bradeno.android.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.bradeno.android.item.ChannelItem;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public final class ChannelOrmDao {
	private ChannelOrmHelper helper;
    /**
     * RuntimeExceptionDao rethrows SQL errors as runtime exceptions, so most methods here declare
     * none.
     */
    protected RuntimeExceptionDao<ChannelItem, String> dao;
    private Context context;
    
    public ChannelOrmDao(Context context) {
    	this.context = context;
    	helper = new ChannelOrmHelper(context);
        dao = helper.getRuntimeDao();
    }
    
    public final void saveChannel(ChannelItem item) {
    	// Inserts a new row, or updates the row that has the same id.
    	dao.createOrUpdate(item);
    }
    
    public final List<ChannelItem> getAllChannels() {
    	QueryBuilder<ChannelItem, String> queryBuilder = dao.queryBuilder();
    	List<ChannelItem> list = null;
		try {
			// Lists the newest time first. On SQLException the error is dropped and null is
			// returned, so callers must handle null as well as an empty list.
			list = queryBuilder.orderBy("time", false).query();
			return list;
		} catch (SQLException e) {
		}
		return list;
    }
    
    public final void updateChannelTime(String channelId,long time) {
    	Date date = new Date(time);
    	UpdateBuilder<ChannelItem, String> updateB = dao.updateBuilder();
    	try {
			updateB.where().eq("id", channelId);
			// time is stored as a Date built from epoch milliseconds; no rows change when the id
			// is absent.
			updateB.updateColumnValue("time", date);
			updateB.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public final boolean existsChannel(String id) {
    	return dao.idExists(id);
    }
    
    public final void deleteChannel(String id) {
    	dao.deleteById(id);
    }
    
    public final void clearChannels() {
    	// Loads every row first and then deletes them as one collection.
    	List<ChannelItem> list = dao.queryForAll();
    	dao.delete(list);
    }
}
