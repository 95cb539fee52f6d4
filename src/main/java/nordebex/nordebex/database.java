/*
 * Opens or creates the SQLite file "uma.db" holding one news table whose columns match those
 * NewsRepo reads and writes. When DATABASE_VERSION is raised above the stored version, onUpgrade
 * drops the table and rebuilds it through onCreate, so every stored row is lost.
 */
package nordebex.nordebex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class database extends SQLiteOpenHelper  {
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "uma.db";


	public database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Script to create table.
		String CREATE_TABLE_NEWS = "CREATE TABLE news ("
				+ "id INTEGER PRIMARY KEY ,"
				+ "body TEXT, "
				+ "title VARCHAR(255), "
				+ "sid INTEGER, "
				+ "pgid INTEGER,"
				+ " cdate CHAR(11),"
				+"image1 BLOB,"
                +"read INTEGER)";


		// Execute Script.
		db.execSQL(CREATE_TABLE_NEWS);
	}




	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS news");
		onCreate(db);
	}

}
