/*
 * Stores channels, per-episode viewing positions and programme-guide entries in three SQLite
 * tables, and loads them back into the shared application state. Callers pass in an open
 * SQLiteDatabase. Most public methods copy it into the field sdb, which the private helpers then
 * read, so a public method must run before any helper. Channel and guide lists are replaced whole,
 * while viewing positions are upserted one episode at a time.
 */
package com.jp.iptv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Channel;
import com.jp.iptv.bean.Epg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DB extends SQLiteOpenHelper {

	//channel字段
	public static final String CH_icon="_ICON",
			CH_no = "_NO",
			CH_path = "_SRC",
			CH_title = "_TITLE",
			CH_type = "_TYPE",
			CH_sort = "_SORT",
			CH_favorite = "_FAVORITE",
			CH_free = "_FREE";
	
	//Vod字段
	public static final String vod_id = "VIDEO_ID",
			vod_eps_no = "EPISODE_NO",
			vod_look_time = "LOOK_TIME";
	
	//db名字
	private static final String DATABASE_NAME = "_db";
	//channel-table数据库操作
	public static final String Channel_TABLE = "channel_table";
	/**
	 * The channel table is keyed by channel number; the favorite and free flags are integers that
	 * default to 0.
	 */
	private static final String _create = "CREATE TABLE IF NOT EXISTS "+ Channel_TABLE 
	+ "("+CH_no+" INTEGER PRIMARY KEY,"
	+CH_title+" STRING NOT NULL,"
	+CH_path+" STRING NOT NULL,"
	+CH_icon+" STRING NOT NULL,"
	+CH_type+" STRING NOT NULL,"
	+CH_sort+" INTEGER NOT NULL DEFAULT 0,"
	+CH_favorite+" INTEGER NULL DEFAULT 0,"
	+CH_free+" INTEGER NULL DEFAULT 0)";
	
	//检查更新时间
	public static final String update_time = "UPDATE_TIME";
	
	//点播历史时间
	public static final String Vod_TABLE = "vod_table";
	/**
	 * The viewing-position table is keyed by episode number alone, so each episode has one row
	 * whatever its video id. UPDATE_TIME receives epoch milliseconds.
	 */
	private static final String vod_create = "CREATE TABLE IF NOT EXISTS "+ Vod_TABLE 
	+ "("+vod_eps_no+" INTEGER PRIMARY KEY,"
	+vod_id+" INTEGER NOT NULL DEFAULT 0,"
	+vod_look_time+" INTEGER NULL DEFAULT 0,"
	+update_time+" STRING NOT NULL)";
	
	//epg字段
	public static final String Epg_TABLE = "epg_table";
	public static final String epg_ch="EPG_CHID",
			epg_start_time = "EPG_START_TIME",
			epg_end_time = "EPG_END_TIME",
			epg_dure = "EPG_DURE",
			epg_pnname = "EPG_PGNAME";
	/**
	 * Guide entries are keyed by the pair of channel and start time. Inserting a second entry with
	 * the same pair fails and is counted as 0.
	 */
	private static final String epg_create = "CREATE TABLE IF NOT EXISTS "+ Epg_TABLE 
	+ "("+epg_ch+" INTEGER,"
	+epg_start_time+" INTEGER,"
	+epg_end_time+" INTEGER,"
	+epg_dure+" INTEGER NULL DEFAULT 30,"
	+epg_pnname +" STRING NOT NULL"+ ", PRIMARY KEY ("
	+epg_ch +", "+epg_start_time
	+"))";
	
	/**
	 * Holds the database most recently handed to a public method; the private helpers use it
	 * instead of taking a parameter.
	 */
	SQLiteDatabase sdb;
	/**
	 * Raising this value makes onUpgrade run with the stored older version.
	 */
	private static final int DATABASE_VERSION = 3;
	
	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install creates all three tables at once.
		db.execSQL(_create);
		db.execSQL(vod_create);
		db.execSQL(epg_create);
		sdb = db;
	}
	
	//删除数据库内容
	public void deleteChannel(SQLiteDatabase dbc){
		sdb = dbc;
		dbc.execSQL("delete from "+ Channel_TABLE);
	}

	//插入数据库内容，如果曾经有，先删除之前，再插入
	public int insertChannel(SQLiteDatabase dbc, ArrayList<Channel> chlist) {
		// Clears the table, then inserts every channel in one transaction and returns how many
		// inserts succeeded. If an insert throws, the loop stops and endTransaction rolls back the
		// inserts, because setTransactionSuccessful was never reached. The earlier delete ran
		// outside the transaction, so it stays.
		sdb = dbc;
		deleteChannel(dbc);
		int row = 0;
		sdb.beginTransaction();
		try {
			for (int i=0;i<chlist.size();i++) {
				row += insertChannelDetail(chlist.get(i));
			}
			sdb.setTransactionSuccessful();
		} catch( Exception ex)
	    {
	        ex.getMessage();
	    } finally {
	        sdb.endTransaction();
	    }
		return row;
	}
	
	//插入数据字段
	private int insertChannelDetail(Channel ch) {
		ContentValues cv = new ContentValues();
		cv.put(CH_no, ch.chID);
		cv.put(CH_title, ch.chname);
		cv.put(CH_path, ch.uri);
		cv.put(CH_icon, ch.icon);
		cv.put(CH_type, ch.type);
		cv.put(CH_sort, ch.sort);
		cv.put(CH_favorite, ch.favorite);
		// The boolean is stored as 1 or 0, which matches the getInt(7)==1 test used when reading
		// back.
		cv.put(CH_free, ch.isFree);
		// insert returns -1 on failure, so this returns 0 or 1, and the results add up to the
		// count of stored rows.
		return sdb.insert(Channel_TABLE, null, cv) ==-1?0:1;
	}
	
    // 查询返回所有数据	
	public void getChannelListAll(SQLiteDatabase dbc) {
		String[] columns = new String[] {CH_no, CH_title, CH_path,CH_icon, 
				 CH_type,
				 CH_sort,
				 CH_favorite,
				 CH_free				 
				 };
		Cursor cus = dbc.query(Channel_TABLE, columns, null, null, null, null, CH_no);
		int rows_num = cus.getCount();
		if(rows_num == 0)
		{}
		else{
			cus.moveToFirst();			
			Channel temp;
			ArrayList<Channel> chTempList = new ArrayList<Channel>() ;
			ArrayList<Channel> mychTempList = new ArrayList<Channel>() ;
			ArrayList<Channel> faTempList = new ArrayList<Channel>() ;
			// Reads the channel id chosen last time from the app settings. When it matches a row,
			// ChannelIndex becomes that row's sort minus one; for example, sort 5 gives index 4.
			int lastid = GlobalApplication.getInstance().getSettings().getInt("last_time_choose", 0);
			for(int i =0;i<rows_num;i++)
			{
				temp = new Channel();
				temp.chID = cus.getInt(0);
				temp.chname = cus.getString(1);
				temp.uri = cus.getString(2);
				temp.icon = cus.getString(3);
				temp.type = cus.getString(4);
				temp.sort = cus.getInt(5);
				if(lastid == temp.chID)
					GlobalApplication.getInstance().ChannelIndex= temp.sort-1;
				// Any positive favorite value marks the channel as a favourite and is kept as is.
				if(cus.getInt(6)>0)	{
					temp.favorite = cus.getInt(6);
					temp.isFavorires = true;
				}
				if(cus.getInt(7)==1)	{
					temp.isFree = true;
				}
				// The same Channel object goes into both full lists, and into the favourite list
				// if it is a favourite, so a change made through one list shows in all of them.
				chTempList.add(temp);
				mychTempList.add(temp);
				if(temp.isFavorires)
					faTempList.add(temp);
				cus.moveToNext();
			}
			// This is reached only when there is at least one row; an empty table leaves the lists
			// in GlobalApplication unchanged.
			GlobalApplication.getInstance().setListData(
							chTempList,
							mychTempList,
							faTempList
							);
		}	
		cus.close();
	}
	
	// 查询返回所有数据	
		public void getAllChannelSort(SQLiteDatabase dbc, Map map) {
			// Fills the caller's map with channel number mapped to a two-int array {sort,
			// favorite}. Existing keys are overwritten, and an empty table adds nothing.
			String[] columns = new String[] {CH_no, CH_sort, CH_favorite};
			Cursor cus = dbc.query(Channel_TABLE, columns, null, null, null, null, CH_no);
			int rows_num = cus.getCount();
			if(rows_num == 0)
			{}
			else{
				cus.moveToFirst();			
				int cid,csort,favorite;
				for(int i =0;i<rows_num;i++)
				{
					cid = cus.getInt(0);
					csort = cus.getInt(1);
					favorite = cus.getInt(2);
					int [] values = new int[2];	//0 is sort, 1 is favorite
					values[0] =csort;
					values[1] = favorite;
					map.put(cid, values);
					cus.moveToNext();
				}
			}	
			cus.close();
		}

	//更新信息
	public int updateChannelDetail(SQLiteDatabase dbs, Channel ch) {
		// Writes every field except the number into the row whose number equals ch.chID. Returns
		// the number of rows changed, which is 0 when no such channel exists.
		ContentValues cv = new ContentValues();
		sdb = dbs;
		cv.put(CH_title, ch.chname);
		cv.put(CH_path, ch.uri);
		cv.put(CH_icon, ch.icon);
		cv.put(CH_type, ch.type);
		cv.put(CH_sort, ch.sort);
		cv.put(CH_favorite, ch.favorite);
		cv.put(CH_free, ch.isFree);
		String where = CH_no + "=" + ch.chID;
		int row = dbs.update(Channel_TABLE, cv, where, null);
		return row;
	}

	/**
	 * Uses where exactly as given and binds value as a string into the one named column; returns
	 * the number of rows changed.
	 */
	public int updateChannelDetailColumn(SQLiteDatabase dbs, String where ,String column, String value) {
		ContentValues cv = new ContentValues();
		sdb = dbs;
		cv.put(column, value);
		int row = dbs.update(Channel_TABLE, cv, where, null);
		return row;
	}
	
	//获取上次历史时间
	public int getlastVodTime(SQLiteDatabase dbc,int vid, int vodEpsNo){
		// Looks up the position by episode number only, and returns 0 when the episode has no row.
		sdb = dbc;
		int time=0;
		String[] columns = new String[] {vod_look_time};		
		Cursor cus = sdb.query(Vod_TABLE, 
				columns, 
				vod_eps_no + "=" + vodEpsNo, 
				null, null, null, null);
		int rows_num = cus.getCount();

		if(rows_num != 0){			
			cus.moveToFirst();
			time = cus.getInt(0);
		}
		cus.close();
		return time;
	}
	
	/**
	 * Reports whether a row exists for the episode, using sdb, so a public method must have set it
	 * first.
	 */
	private boolean getVod(int vodEpsNo) {
		String[] columns = new String[] {vod_id, vod_eps_no, vod_look_time};
		Cursor cus = sdb.query(Vod_TABLE, 
						columns, 
						vod_eps_no + "=" + vodEpsNo, 
						null, null, null, null);
		int rows_num = cus.getCount();
		
		cus.close();
		return (rows_num != 0);
	}

	//initiate by click a new Vod
	public int insertVod(SQLiteDatabase dbc,int vid, int vodEpsNo, int lookTime) {
		// Inserts a new position row for an episode not yet stored; otherwise it updates the
		// existing row's video id, position and timestamp.
		sdb = dbc;
		long row;
		if(!getVod(vodEpsNo)){		
			ContentValues cv = new ContentValues();
			cv.put(vod_id, vid);
			cv.put(vod_eps_no, vodEpsNo);
			cv.put(vod_look_time, lookTime);
			cv.put(update_time, System.currentTimeMillis());	//表明时间
			row=sdb.insert(Vod_TABLE, null, cv);
			}
		else
			row = updateVod(vid, vodEpsNo, lookTime);
		return row ==-1?0:1;
	}

	//update a exist Vod
	private int updateVod(int vid, int vodEpsNo, int lookTime) {
		// Leaves the episode-number key untouched and refreshes the video id, position and
		// timestamp.
		ContentValues cv = new ContentValues();
		cv.put(vod_id, vid);
		cv.put(vod_look_time, lookTime);
		cv.put(update_time, System.currentTimeMillis());	//表明时间
		String where = vod_eps_no + "=" + vodEpsNo;
		int row = sdb.update(Vod_TABLE, cv, where, null);	
		return row;
	}
		
	
	

	//删除数据库内容
	public void deleteEpg(SQLiteDatabase dbc){
		sdb = dbc;
		dbc.execSQL("delete from "+ Epg_TABLE);
				
	}

	//插入数据库内容，如果曾经有，先删除之前，再插入
	public int insertEpg(SQLiteDatabase dbc,ArrayList<Epg> epglist) {
		// Follows the same replace-all pattern as insertChannel, for guide entries: it clears the
		// table, inserts inside one transaction and returns the count of successful inserts.
		sdb = dbc;
		deleteEpg(dbc);
		int row = 0;
		sdb.beginTransaction();
		try {
			for (Epg pg:epglist) {
				row += insertEpgDetail(pg);
			}
			sdb.setTransactionSuccessful();
		} catch( Exception ex)
	    {
	        ex.getMessage();
	    } finally {
	        sdb.endTransaction();
	    }
		return row;
	}
	
	//插入数据字段
	private int insertEpgDetail(Epg pg) {
		ContentValues cv = new ContentValues();
		cv.put(epg_ch, pg.chID);
		cv.put(epg_start_time, pg.startTime);
		cv.put(epg_end_time, pg.endTime);
		cv.put(epg_dure, pg.dura);
		cv.put(epg_pnname, pg.pgname);
		return sdb.insert(Epg_TABLE, null, cv) ==-1?0:1;
	}
	
    // 查询返回所有数据	
	public HashMap<Integer, ArrayList<Epg>> getEpgListAll(SQLiteDatabase dbc) {
		// Groups entries into one list per channel id, creating the list on each channel's first
		// entry. Rows are ordered by channel only, so the order inside a list follows the cursor.
		HashMap<Integer, ArrayList<Epg>> epgMap = new HashMap<Integer, ArrayList<Epg>>();
		String[] columns = new String[] {epg_ch,epg_start_time,epg_end_time,epg_dure, epg_pnname};
		Cursor cus = dbc.query(Epg_TABLE, columns, null, null, null, null, epg_ch);
		int rows_num = cus.getCount();
		if(rows_num != 0){
			cus.moveToFirst();			
			Epg temp;
			for(int i =0;i<rows_num;i++)
			{
				temp = new Epg();
				temp.chID = cus.getInt(0);
				temp.startTime = cus.getLong(1);
				temp.endTime = cus.getLong(2);
				temp.dura = cus.getInt(3);				
				temp.pgname = cus.getString(4);
				if(epgMap.get(temp.chID)!=null){
					epgMap.get(temp.chID).add(temp);					
				}
				else{
					ArrayList<Epg> tempArr = new ArrayList<Epg>();
					tempArr.add(temp);
					epgMap.put(temp.chID, tempArr);
				}
				cus.moveToNext();
			}
		}	
		cus.close();
		return epgMap;
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases fall through. Starting from version 1, both the vod and guide tables are
		// created; starting from version 2, only the guide table is. CREATE IF NOT EXISTS skips
		// any table that already exists.
		switch(oldVersion){
		case 1:
			db.execSQL(vod_create);
			
		case 2:
			db.execSQL(epg_create);
		default:
			break;		
		}
		
	}
}
