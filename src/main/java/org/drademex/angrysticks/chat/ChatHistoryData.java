/*
 * Opens or creates the local SQLite file chathistory.db and defines its history table. The
 * framework calls onCreate on the first open and onUpgrade when DATABASE_VERSION is raised.
 */
package org.drademex.angrysticks.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos local del historial del chat: tabla history (ID, RECORD, LEFT, ID_JUGADOR, FECHA).
 */
public class ChatHistoryData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "chathistory.db";
	private static final int DATABASE_VERSION = 1;

	public ChatHistoryData(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE history (ID INTEGER PRIMARY KEY AUTOINCREMENT, RECORD TEXT, LEFT INTEGER, ID_JUGADOR INTEGER, FECHA TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards all stored chat history and starts again from an empty table.
		db.execSQL("DROP TABLE IF EXISTS history");
		onCreate(db);
	}
}
