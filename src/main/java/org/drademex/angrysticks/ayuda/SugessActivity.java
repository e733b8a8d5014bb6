/*
 * Builds a suggestion e-mail and hands it to whatever app handles ACTION_SEND. The subject comes
 * from a spinner filled from a string-array resource, and the body comes from a text field. The
 * send button starts the chooser for a result, and onActivityResult shows a success or failure
 * message based on the returned code. Any exception while the intent is built or started is caught
 * and shown with its message. Like the help screen, it registers itself in
 * GCMIntentService.other_activity only while resumed.
 */
package org.drademex.angrysticks.ayuda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.SoundManager;

public class SugessActivity extends Activity implements View.OnClickListener{
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugess);
        //Configuramos la composición del layout
		Typeface font = 
				Typeface.createFromAsset(getAssets(),"GIGI.TTF");
		TextView txtCabecera = (TextView) findViewById(R.id.cabecerasugerencias);
		TextView txtSubject = (TextView) findViewById(R.id.sugess_subject);
		TextView txtContent = (TextView) findViewById(R.id.sugess_content);
		txtCabecera.setTypeface(font);
		txtSubject.setTypeface(font);
		txtContent.setTypeface(font);
        
        // The items come from R.array.sugestion; the closed spinner and its open dropdown use two
        // separate platform layouts.
        ArrayAdapter<CharSequence> adapter = 
        				ArrayAdapter.createFromResource(
            					this, R.array.sugestion, android.R.layout.simple_spinner_item);
         
        	// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           
        // The item selected here becomes the e-mail subject in onClick.
        Spinner suggestionSpiner = (Spinner) findViewById(R.id.sugess_subject_spinner);
        suggestionSpiner.setAdapter(adapter);
        
        View sendButton = this.findViewById(R.id.sugess_send_button);
		sendButton.setOnClickListener(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	MensajesManager msg = new MensajesManager(getBaseContext());
    	// ACTION_SEND returns no output, so the code does not report delivery; RESULT_CANCELED
    	// shows the success text, any other code shows the failure text, and requestCode is not
    	// checked.
    	if(resultCode == RESULT_CANCELED) {
    		msg.showText(getString(R.string.text_message_ok), Toast.LENGTH_LONG);
    	}
    	else {
    		msg.showText(getString(R.string.text_message_ko), Toast.LENGTH_LONG);
    	}
    }
    
	@Override
	public void onClick(View v) {
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
        switch (v.getId()) {   
            case R.id.sugess_send_button:
               	// error stays "" unless the try block throws; if the exception has no message,
               	// error becomes null and the failure message is still shown, ending in "INFO:
               	// null".
               	String error = "";
               	try {
	               	String email = getResources().getString(R.string.sugess_mail);
	               	Spinner etSubject = (Spinner) this.findViewById(R.id.sugess_subject_spinner);
	           		EditText etContent = (EditText) this.findViewById(R.id.sugess_content_text);
	           		Intent itSend = new Intent(android.content.Intent.ACTION_SEND);
	           		itSend.setType("plain/text");
	           		itSend.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
	           		// If the spinner has no items, getSelectedItem returns null, toString throws,
	           		// and the catch block reports it.
	           		itSend.putExtra(android.content.Intent.EXTRA_SUBJECT, etSubject.getSelectedItem().toString());
	           		// The Editable itself is put as the text extra, not a String copy.
	           		itSend.putExtra(android.content.Intent.EXTRA_TEXT, etContent.getText());
	        			// Request code 0 leads back to onActivityResult above.
	        			startActivityForResult(itSend, 0);
               	} catch (Exception e) {
               		error = e.getMessage();
				}
               	Context context = getApplicationContext();
            	// The failure text appears only when the try block failed; a successful start
            	// shows its message later, in onActivityResult.
            	if(!"".equals(error)) {
            		MensajesManager msg = new MensajesManager(context);
               		msg.showText(getString(R.string.text_message_ko) + " INFO: "+error, 2);
            	}
               	break; 
        }
	}
	
	/**
	 * Metodo llamado en la pausa de la actividad
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// As in the help screen, the static reference is held only between onResume and onPause.
		GCMIntentService.other_activity = null;
	}
	
	
	/**
	 * Metodo llamado cuando se resume la actividad
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
	
	
	
}
