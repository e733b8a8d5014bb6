/*
 * Runs the chat for one match against the current opponent held in GlobalBean. On creation it
 * restores the unsent draft, starts a background request that clears the user's server inbox for
 * this match, and loads the locally stored history for the opponent. Sending adds the line to the
 * list at once, then posts it in an AsyncTask. If the server answers "OK" the line is written to
 * history; otherwise it is removed from the list. Incoming lines come through the public addItem,
 * which is displayed and stored at once. GCMIntentService.chat_activity points here while the
 * screen is resumed.
 */
package org.drademex.angrysticks.chat;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;

public class ChatActivity extends Activity {
	
	//Clave del extra con el id de partida
	public static final String PARTIDA = "org.drademex.angrysticks.chat.partida";
	/**
	 * Read from the PARTIDA extra; it is null if the caller did not set one, and it is passed
	 * unchanged to both server calls.
	 */
	private String id_partida;
	//Texto en el chat escrito en Edittext
	public static String texto = null;
	
	private ChatAdapter adapter;
	private ListView listview;
	private EditText editText;
	private Button sendButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		//Cojo el id de partida cuando me llaman
		id_partida = getIntent().getStringExtra(PARTIDA);
		Typeface font = 
				Typeface.createFromAsset(getAssets(),"GIGI.TTF");
		TextView txtCabChat = (TextView) this.findViewById(R.id.chat_cabecera);
		txtCabChat.setTypeface(font);
		
		listview = (ListView)findViewById(R.id.chatListView);
		adapter = new ChatAdapter(getApplicationContext(), R.layout.chat_listitem);
		listview.setAdapter(adapter);
		
		editText = (EditText)findViewById(R.id.chatEditText1);
			
		// Returning false lets the EditText still handle the touch (focus, cursor) after the list
		// is scrolled.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Puts the row that is currently last on screen at the top edge, which scrolls the
				// list toward its end.
				int last = listview.getLastVisiblePosition();
				listview.setSelectionFromTop(last,0);
				listview.invalidate();
				return false;
			}
		});

		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int last = listview.getLastVisiblePosition();
				listview.setSelectionFromTop(last,0);
				listview.invalidate();
				// Only the key-down of Enter sends; returning true stops that key-down from
				// reaching the EditText, and any other key returns false and types normally.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					String s = editText.getText().toString();
					// Only an exactly empty field is skipped; text made only of spaces is sent.
					if(s.equals("")) return true;

					//dar por enviado con un asynctask
					send(editText.getText().toString());
					
				    return true;
				}
				return false;
			}
		});
		
		sendButton = (Button)findViewById(R.id.chat_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.chat_send_button:
					String s = editText.getText().toString();
					if(s.equals("")) break;

					//dar por enviado con un asynctask
					send(editText.getText().toString());
					break;
				}
			}
		});
		
		//pegar el mensaje escrito
		editText.setText(texto);
		
		//Limpiar la bandeja de entrada de mensajes
		clean();
		
		addItems();
		
		//establecemos el focus
		editText.requestFocus();
	}

	/**
	 * Unlike send, this writes the line to history at once, keyed by the current opponent's id.
	 */
	public void addItem(boolean left, String txt) {
		adapter.add(new ChatComment(left, txt));
		ChatUtils.insertRecordChatHistoryDB(this, txt, left, GlobalBean.getOponente().getId());
		int last = listview.getLastVisiblePosition();
		listview.setSelectionFromTop(last,0);
	}
	
	private void addItems() {
		// History is filtered by opponent id, not by match id, so lines from earlier matches with
		// the same player appear too.
		List<ChatComment> retrievedComments = ChatUtils.getsChatHistoryDB(this, GlobalBean.getOponente().getId());
		if(retrievedComments.size() > 0) {
			for (ChatComment cc : retrievedComments) {
				 // Copies only the left flag and text into new entries for the adapter.
				 adapter.add(new ChatComment(cc.left, cc.comment));
				 }
		}
		listview.setSelectionFromTop(retrievedComments.size(), 0);
	}
	
	/**
	 * The line is shown before any network result; storing it in task.linea lets a failed send
	 * remove exactly this entry. The field is cleared at once, so a failed text is not put back.
	 */
	private void send(String txt) {
		ChatComment linea = new ChatComment(false, txt);
		adapter.add(linea);
		//Enviar mensaje
		EnviaMsjTask task = new EnviaMsjTask();
		task.linea = linea;
		task.execute(txt);
		editText.setText("");
		int last = listview.getLastVisiblePosition();
		listview.setSelectionFromTop(last,0);
	}
	
	public void clean() {
		LimpiaMsjTask task = new LimpiaMsjTask();
		task.execute(new String[] { "" });
	}
	
	private class EnviaMsjTask extends AsyncTask<String, Void, String[]> {
		// The entry that send() showed for this message.
		ChatComment linea;
		
		protected String[] doInBackground (String... cadenas ) {
			// The original text travels with the server reply, so onPostExecute can store it;
			// envia returns "" after a connection error, which counts as a failure below.
			String[] ret = {ChatUtils.envia(ChatActivity.this, cadenas[0], id_partida),cadenas[0]};
			return ret;
		}
		
		@Override
		protected void onPostExecute (String[] result) {
			// Only the exact reply "OK" counts as delivered; the history write runs on the UI
			// thread with whichever opponent is current at that moment.
			if ("OK".equals(result[0])) {
				//insertar en base de datos de history el mensaje enviado
				ChatUtils.insertRecordChatHistoryDB(ChatActivity.this, result[1], false, GlobalBean.getOponente().getId());
			} else {
				// Not delivered: the entry leaves the list, is not kept as sent, and the user is told.
				adapter.remove(linea);
				Toast.makeText(ChatActivity.this, getString(R.string.text_message_ko), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class LimpiaMsjTask extends AsyncTask<String, Void, String> {
	     /**
	      * The String argument is ignored; the match id comes from the enclosing activity.
	      */
	     protected String doInBackground (String... cadenas ) {
	    	//Limpiar la bandeja de entrada del oponente
	 		GlobalBean.d("Limpia mis mensajes: " + id_partida);
	         String ret = ChatUtils.limpia(ChatActivity.this, id_partida);
	         return ret;
	     }
	     
	     @Override
	     protected void onPostExecute (String result) {
	     
	     }
	 }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalBean.d("onDestroy(): ChatActivity");
		// Only if still this one: another chat may have resumed and registered already.
		if (GCMIntentService.chat_activity == this)
			GCMIntentService.chat_activity = null;
	}
	
	@Override
	protected void onPause() {
		GlobalBean.d("onPause(): ChatActivity");
		// The draft is saved before the base pause runs, so a new instance can restore it.
		texto = editText.getText().toString();
		super.onPause();
		// Cleared unconditionally, unlike the guarded clear in onDestroy.
		GCMIntentService.chat_activity = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalBean.d("onResume(): ChatActivity");
		GCMIntentService.chat_activity = this;
	}
    
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	 {
	     super.onConfigurationChanged(newConfig);
	     // Checks for keyboard
	     if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
	     {
	         //visible
	    	 Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
	     }
	     else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
	     {
	         //hidden
	    	 Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
	     }
	 }
}
