/*
 * Stores, updates and queries news rows in a local SQLite table through the database helper, and
 * converts Gregorian dates to Jalali strings. Each method opens its own connection from the
 * helper, reads the cursor into News objects or strings, then closes the cursor and connection
 * before returning, so calls share no open handle. The filtered and search queries catch
 * exceptions, show the message as a long Toast through the stored context, and return whatever was
 * collected before the failure.
 */
package nordebex.nordebex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class NewsRepo {

	private database dbHelper;

	/**
	 * Kept so the catching methods can show their error Toasts.
	 */
	Context context1;
	public NewsRepo(Context context) {
		dbHelper = new database(context);
		context1 = context;
	}




	/**
	 * Writes every News field as a new row, with the caller's id as primary key. Returns the row
	 * id from SQLiteDatabase.insert narrowed to int, which is -1 when the insert fails, for
	 * example on a duplicate id.
	 */
	public int insert(News news) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("id", news.id);
		values.put("body", news.body);
		values.put("title", news.title);
		values.put("sid", news.sid);
		values.put("pgid", news.pgid);
		values.put("cdate", news.cdate.toString());
		values.put("image1",news.image);
		values.put("read",news.read);
		long News_Id = db.insert("news", null, values);
		db.close(); // Closing database connection
		return (int)News_Id;
	}

	public void delete(int News_Id) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("news", "id" + "=" + News_Id, null);
		db.close(); // Closing database connection
	}

	/**
	 * Overwrites every column except id for the row whose id equals news.id; if no such row exists
	 * nothing changes and no row is added.
	 */
	public void update(News news) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("body", news.body);
		values.put("title", news.title);
		values.put("sid", news.sid);
		values.put("pgid", news.pgid);
		values.put("cdate", news.cdate.toString());
		values.put("image1",news.image);
		values.put("read",news.read);
		db.update("news", values, "id" + "=" + news.id, null);
		db.close(); // Closing database connection
	}

	/**
	 * Sets only the read column to 1, leaving the other columns of the matching row as they are.
	 */
	public void updateread(int id) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("read",1);
		db.update("news", values, "id" + "=" + id, null);
		db.close(); // Closing database connection
	}

	/**
	 * Returns every row as a News object, and an empty list for an empty table. Columns are looked
	 * up by name, so their order in the SELECT list does not matter.
	 */
	public ArrayList<News> getAll() {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT  id,body,title,sid,pgid,title,cdate,image1,read FROM news";
		ArrayList<News> NewsList = new ArrayList<News>();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				News news = new News();
				news.id = cursor.getInt(cursor.getColumnIndex("id"));
				news.title = cursor.getString(cursor.getColumnIndex("title"));
				news.body = cursor.getString(cursor.getColumnIndex("body"));
				news.sid = cursor.getInt(cursor.getColumnIndex("sid"));
				news.pgid =  cursor.getInt(cursor.getColumnIndex("pgid"));
				news.cdate =  cursor.getString(cursor.getColumnIndex("cdate"));
				news.image =cursor.getBlob(cursor.getColumnIndex("image1"));
				news.read =cursor.getInt(cursor.getColumnIndex("read"));
				NewsList.add(news);

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close(); // Closing database connection
		return NewsList;
	}

	/**
	 * Ids are read as strings. When the table is empty the list holds the single value "-1"
	 * instead of being empty, so callers always get at least one element.
	 */
	public List<String> getAllids() {
		List<String> ids = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT  id FROM news";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ids.add(cursor.getString(cursor.getColumnIndex("id")));

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close(); // Closing database connection
		if(ids.size()==0)
			ids.add("-1");
		return ids;
	}

	/**
	 * Rows of one sid and pgid pair, newest cdate first; cdate is stored as text, so the order
	 * follows the stored string.
	 */
	public ArrayList<News> getwithsidandpgid(int sid,int pgid) {
		ArrayList<News> NewsList = new ArrayList<News>();
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT  id,body,title,sid,pgid,title,cdate,image1,read FROM news WHERE sid="+sid+" AND pgid="+pgid
					+" order by cdate DESC";
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					News news = new News();
					news.id = cursor.getInt(cursor.getColumnIndex("id"));
					news.title = cursor.getString(cursor.getColumnIndex("title"));
					news.body = cursor.getString(cursor.getColumnIndex("body"));
					news.sid = cursor.getInt(cursor.getColumnIndex("sid"));
					news.pgid =  cursor.getInt(cursor.getColumnIndex("pgid"));
					news.cdate =  cursor.getString(cursor.getColumnIndex("cdate"));
					news.image =cursor.getBlob(cursor.getColumnIndex("image1"));
					news.read =cursor.getInt(cursor.getColumnIndex("read"));
					NewsList.add(news);

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close(); // Closing database connection
		}catch (Exception e){
			Toast.makeText(context1, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return NewsList;
	}


	/**
	 * Returns up to count image blobs for the pair, newest first, skipping rows whose image1 is
	 * null. With count 3 and five matching rows, "limit 0,3" yields the three latest.
	 */
	public List<byte[]> getimagewithsidandpgid(int sid,int pgid,int count) {
		List<byte[]> images = new ArrayList<byte[]>();

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT  image1 FROM news WHERE sid="+sid+" AND pgid="+pgid +" And (image1 is not null)"+
					"  order by cdate DESC limit 0,"+count;
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {

					images.add(cursor.getBlob(cursor.getColumnIndex("image1")));

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close(); // Closing database connection
		}catch (Exception e){
			Toast.makeText(context1, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return images;
	}

	/**
	 * Same as the two-argument form, but keeps only rows whose title or body contains txt. The
	 * pattern is bound as a parameter, so a % or _ inside txt still acts as a LIKE wildcard.
	 */
	public ArrayList<News> getwithsidandpgid(int sid,int pgid,String txt) {
		ArrayList<News> NewsList = new ArrayList<News>();
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT  id,body,title,sid,pgid,title,cdate,image1,read FROM news WHERE sid="+sid+" AND pgid="+pgid+" and (title like ? OR body like ?)"+
					" order by cdate DESC";
			String pattern = "%"+txt+"%";
			Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern});

			if (cursor.moveToFirst()) {
				do {
					News news = new News();
					news.id = cursor.getInt(cursor.getColumnIndex("id"));
					news.title = cursor.getString(cursor.getColumnIndex("title"));
					news.body = cursor.getString(cursor.getColumnIndex("body"));
					news.sid = cursor.getInt(cursor.getColumnIndex("sid"));
					news.pgid =  cursor.getInt(cursor.getColumnIndex("pgid"));
					news.cdate =  cursor.getString(cursor.getColumnIndex("cdate"));
					news.image =cursor.getBlob(cursor.getColumnIndex("image1"));
					news.read =cursor.getInt(cursor.getColumnIndex("read"));
					NewsList.add(news);

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close(); // Closing database connection
		}catch (Exception e){
			Toast.makeText(context1, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return NewsList;
	}

	/**
	 * Returns a fresh News with default fields when no row has this id; otherwise its fields come
	 * from the last row the cursor visits.
	 */
	public News getNewsById(int Id) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selectQuery = "SELECT  id,body,pgid,sid,title,cdate,image1,read FROM news WHERE id=" + Id;
		News news = new News();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				news.id = cursor.getInt(cursor.getColumnIndex("id"));
				news.title = cursor.getString(cursor.getColumnIndex("title"));
				news.body = cursor.getString(cursor.getColumnIndex("body"));
				news.sid = cursor.getInt(cursor.getColumnIndex("sid"));
				news.pgid =  cursor.getInt(cursor.getColumnIndex("pgid"));
				news.cdate =  cursor.getString(cursor.getColumnIndex("cdate"));
				news.image =cursor.getBlob(cursor.getColumnIndex("image1"));
				news.read =cursor.getInt(cursor.getColumnIndex("read"));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close(); // Closing database connection
		return news;
	}

	/**
	 * Returns the greatest cdate text, trimmed. An empty table, an exception or a blank value all
	 * give "0".
	 */
	public String getlastupdate() {
		String maxcdate="0";
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT cdate FROM news ORDER BY cdate desc LIMIT 1";

			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					maxcdate = cursor.getString(cursor.getColumnIndex("cdate")).trim();

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close(); // Closing database connection
		}catch (Exception e)
		{  e.printStackTrace();
			Toast.makeText(context1,e.getMessage(),Toast.LENGTH_LONG).show();
		}
		if(maxcdate.isEmpty())
			maxcdate ="0";
		return maxcdate;
	}

	/**
	 * True when at least one row has the given id; the cursor is only tested for a first row.
	 */
	public boolean getCheckNewsById(int Id) {
        boolean exists=false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectQuery = "SELECT id FROM news WHERE id=" + Id;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

				exists=true;

		}
		else {
			exists=false;
		}
		cursor.close();
		db.close(); // Closing database connection
		return exists;
	}
	/**
	 * Searches all rows regardless of sid and pgid, newest cdate first, matching txt anywhere in
	 * title or body.
	 */
	public ArrayList<News> getsearch( String txt) {
		ArrayList<News> NewsList = new ArrayList<News>();
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT  id,body,title,sid,pgid,title,cdate,image1,read FROM news WHERE title like ? OR body like ? ORDER BY cdate DESC";
			String pattern = "%"+txt+"%";
			Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern});

			if (cursor.moveToFirst()) {
				do {
					News news = new News();
					news.id = cursor.getInt(cursor.getColumnIndex("id"));
					news.title = cursor.getString(cursor.getColumnIndex("title"));
					news.body = cursor.getString(cursor.getColumnIndex("body"));
					news.sid = cursor.getInt(cursor.getColumnIndex("sid"));
					news.pgid =  cursor.getInt(cursor.getColumnIndex("pgid"));
					news.cdate =  cursor.getString(cursor.getColumnIndex("cdate"));
					news.image =cursor.getBlob(cursor.getColumnIndex("image1"));
					news.read =cursor.getInt(cursor.getColumnIndex("read"));
					NewsList.add(news);

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close(); // Closing database connection
		}catch (Exception e){
			Toast.makeText(context1, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return NewsList;
	}
	/**
	 * Converts a Gregorian date to an unpadded Jalali "year/month/day" string by counting days
	 * from a Gregorian starting point, then splitting them into 33-year and 4-year Jalali cycles.
	 * For 2000-01-01 the day count is 146097, the Jalali year comes out as 1378 with 286 days
	 * left, and the month loop yields "1378/10/11".
	 */
	public String GregorianToJalali(int g_y, int g_m, int g_d) {
		int gd, gm, gy;
		int g_days_in_month[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int j_days_in_month[] = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

        int g_day_no, j_day_no;
        int jy, jm, jd;
        int j_np;

        int i;

        // Year, month and day become zero-based offsets from 1600. Because 1600 is a multiple of
        // 400, the leap test on the offset year gives the same answer as on the real year.
        gy = g_y - 1600;
        gm = g_m - 1;
        gd = g_d - 1;

        // Days in the whole years before gy, adding one day for each leap year under the 4, 100
        // and 400 rules.
        g_day_no = 365 * gy + div(gy + 3, 4) - div(gy + 99, 100) + div(gy + 399, 400);

        for (i = 0; i < gm; i++)
            g_day_no += g_days_in_month[i];
        // One extra day for dates after February in a leap year, e.g. 1600-03-21 counts 31+28+1+20
        // = 80 days.
        if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0)))
        /* leap and after Feb */
            g_day_no++;
        g_day_no += gd;

        j_day_no = g_day_no - 79;

        j_np = div(j_day_no, 12053); /* 12053 = 365*33 + 32/4 */
        j_day_no = j_day_no % 12053;

        jy = 979 + 33 * j_np + 4 * div(j_day_no, 1461); /* 1461 = 365*4 + 4 / 4 */

        j_day_no %= 1461;

        // The first year of a 4-year group has 366 days and the rest have 365, e.g. 1382 remaining
        // days give 3 more years and day 286.
        if (j_day_no >= 366) {
            jy += div(j_day_no - 1, 365);
            j_day_no = (j_day_no - 1) % 365;
        }

        // Subtracts whole month lengths, six months of 31 days and then months of 30. Stopping at
        // i = 11 leaves any remainder in the last month.
        for (i = 0; i < 11 && j_day_no >= j_days_in_month[i]; i++) {
            j_day_no -= j_days_in_month[i];
        }
        jm = i + 1;
        jd = j_day_no + 1;

		return Integer.toString(jy) + "/" + Integer.toString(jm) + "/" + Integer.toString(jd);
	}
	
	  /**
	   * The float quotient cast to int truncates toward zero, so for non-negative inputs this is
	   * integer floor division.
	   */
	  private int div(float dividend,float divisor)
    {
      return (int) (dividend / divisor);
    }



}
