/*
 * Static helpers for chat: two server requests and a local SQLite history. envia and limpia post
 * form fields, plus the user's token and email from GlobalBean, to the game servlet. Each returns
 * the response text, or "" when ConnectionException is thrown. The history helpers open a database
 * through ChatHistoryData, use the "history" table and close it again before returning. LEFT is
 * stored as 1 or 0 and read back with ==1 to rebuild ChatComment flags.
 */
package org.drademex.angrysticks.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.apache.http.message.BasicNameValuePair;

public class ChatUtils {

	private static int ID = 0;
	
	public static int getID() {
		return ID;
	}

	public static void setID(int iD) {
		ID = iD;
	}

	public static String envia(Activity activity, String msj, String partida) {
		// Stays "" if postData throws ConnectionException; ChatActivity treats any reply other
		// than "OK" as not sent.
		String ret = "";
		ConnectionManager cm = new ConnectionManager(activity);
		BasicNameValuePair p_action = new BasicNameValuePair("ACTION", "20");
		// GlobalBean's user and opponent must be set; a null one throws NullPointerException,
		// which the catch below does not handle.
		BasicNameValuePair p_from = new BasicNameValuePair("FROM", Integer.toString(GlobalBean.getUsuario().getId()));
		BasicNameValuePair p_to = new BasicNameValuePair("TO", Integer.toString(GlobalBean.getOponente().getId()));
		BasicNameValuePair p_msj = new BasicNameValuePair("MSJ", msj);
		// The match id is sent as given, even when it is null.
		BasicNameValuePair p_partida = new BasicNameValuePair("PARTIDA", partida);
		List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
		nameValuePairList.add(p_action);
		nameValuePairList.add(p_from);
		nameValuePairList.add(p_to);
		nameValuePairList.add(p_msj);
		nameValuePairList.add(p_partida);
		nameValuePairList.add(new BasicNameValuePair("token",GlobalBean.getUsuario().getToken()));
		nameValuePairList.add(new BasicNameValuePair("email",GlobalBean.getUsuario().getEmail()));
		try {
			ret = cm.postData(GlobalBean.getUriGameServlet(), nameValuePairList);
		} catch (ConnectionException e) { }
		return ret;
	}
	
	public static String limpia(Activity activity, String partida) {
		String ret = "";
		ConnectionManager cm = new ConnectionManager(activity);
		BasicNameValuePair p_action = new BasicNameValuePair("ACTION", "21");
		// The user's id goes under "ID" here, but under "FROM" in envia.
		BasicNameValuePair p_from = new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId()));
		BasicNameValuePair p_partida = new BasicNameValuePair("PARTIDA", partida);
		List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
		nameValuePairList.add(p_action);
		nameValuePairList.add(p_from);
		nameValuePairList.add(p_partida);
		nameValuePairList.add(new BasicNameValuePair("token",GlobalBean.getUsuario().getToken()));
		nameValuePairList.add(new BasicNameValuePair("email",GlobalBean.getUsuario().getEmail()));
		try {
			ret = cm.postData(GlobalBean.getUriGameServlet(), nameValuePairList);
			// The reply is only logged; the task that calls this does nothing with it.
			GlobalBean.d("ChatUtils.limpia: "+ret);
		} catch (ConnectionException e) { }
		return ret;
	}
	
	public static void startChatHistoryDB(Activity activity) {
		ChatHistoryData chd = new ChatHistoryData(activity);
		SQLiteDatabase db = chd.getReadableDatabase();
		// Reads every row only to log the count.
		Cursor cursor = db.query("history", null, null, null, null, null, null);
		GlobalBean.d("startChatHistory(): "+Integer.toString(cursor.getCount()));
		cursor.close();
		db.close();
	}
	
	public static void insertRecordChatHistoryDB(Context ctx, String record, boolean left, int id_jugador) {
		ChatHistoryData chd = new ChatHistoryData(ctx);
		SQLiteDatabase db = chd.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("RECORD", record);
		// The boolean is stored as 1 or 0, which getsChatHistoryDB turns back into a flag with
		// getInt(1)==1.
		values.put("LEFT", left);
		values.put("ID_JUGADOR", id_jugador);
		// FECHA is always this fixed text, not the current date.
		values.put("FECHA", "hoy mismo");
		// insertOrThrow throws SQLException if the row cannot be inserted, and the exception goes
		// on to the caller.
		db.insertOrThrow("history", null, values);
		db.close();
	}
	
	public static List<ChatComment> getsChatHistoryDB(Activity activity, int id_jugador) {
		List<ChatComment> retrievedComments = new ArrayList<ChatComment>();
		ChatHistoryData chd = new ChatHistoryData(activity);
		String[] FROM = {"RECORD","LEFT","FECHA"};
		SQLiteDatabase db = chd.getReadableDatabase();
		// The id is joined into the WHERE text; no orderBy is given, so the query does not fix the
		// row order.
		Cursor cursor = db.query("history", FROM, "ID_JUGADOR = " + Integer.toString(id_jugador), null,null, null,null);
		while (cursor.moveToNext()) {
			// Index 0 is RECORD and index 1 is LEFT, following the FROM array.
			retrievedComments.add(new ChatComment(cursor.getInt(1)==1, cursor.getString(0)));
		}
		cursor.close();
		db.close();
		// Empty when the opponent has no stored rows.
		return retrievedComments;
	}

}
