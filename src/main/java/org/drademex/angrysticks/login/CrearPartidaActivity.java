/*
 * Lets the player create a game, either against one opponent chosen in another screen or as an
 * open offer bounded by a minimum and maximum rating. onCreate styles the screen, fills the
 * spinners and chooses the default rating range and move time. Buttons either open search
 * activities whose result comes back through onActivityResult, or call limpiarDatos and
 * crearPartida. The hayBuscaName and tiempoMovimiento fields carry state between the listeners and
 * crearPartida. crearPartida starts enviaCreaPartidaTask, which posts the request off the UI
 * thread and shows the server's answer.
 */
package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.AdManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.HelpManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.SoundManager;
import org.apache.http.message.BasicNameValuePair;

public class CrearPartidaActivity extends Activity  implements View.OnClickListener{
		
		/**
		 * Shared message helper; it is used only to tell the player that Facebook friends need a
		 * valid session.
		 */
		MensajesManager msg =  new MensajesManager(this);
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crearpartida);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");
		
		TextView txtCabCrearPartida = (TextView)findViewById(R.id.cabeceracrearpartida);
		TextView txtMin = (TextView)findViewById(R.id.game_min_rating_label);
		TextView txtMax = (TextView)findViewById(R.id.game_max_rating_label);
		TextView txtTime = (TextView)findViewById(R.id.game_time_per_move_label);
		TextView txtRated = (TextView)findViewById(R.id.game_rated_check);
		TextView letraCreateGame = (TextView)findViewById(R.id.game_letra_crearpartida);
		TextView restoCreateGame = (TextView)findViewById(R.id.game_resto_crearpartida);
		
		TextView letraLimpiar = (TextView)findViewById(R.id.game_letra_limpiardatos);
		TextView restoLimpiar = (TextView)findViewById(R.id.game_resto_limpiardatos);
		TextView txtNombre = (TextView)findViewById(R.id.game_name);		
		TextView letraBuscarOpo = (TextView)findViewById(R.id.letrabuscarusuarios);
		TextView letraOpoReci = (TextView)findViewById(R.id.letraoponentesrecientes);
		TextView letraAmigosF = (TextView)findViewById(R.id.letraamigosfacebook);
		TextView letraPartidasAbiertas = (TextView)findViewById(R.id.letrapartidasabiertas);
		
		letraBuscarOpo.setOnClickListener(this);
		letraAmigosF.setOnClickListener(this);
		letraCreateGame.setOnClickListener(this);
		restoCreateGame.setOnClickListener(this);
		letraLimpiar.setOnClickListener(this);
		restoLimpiar.setOnClickListener(this);
		letraOpoReci.setOnClickListener(this);
		letraPartidasAbiertas.setOnClickListener(this);
		
		txtCabCrearPartida.setTypeface(font);
		txtMin.setTypeface(font);
		txtMax.setTypeface(font);
		txtTime.setTypeface(font);
		txtRated.setTypeface(font);
		txtNombre.setTypeface(font);
		letraCreateGame.setTypeface(font);
		restoCreateGame.setTypeface(font);
		letraBuscarOpo.setTypeface(font);
		letraAmigosF.setTypeface(font);
		letraOpoReci.setTypeface(font);
		letraLimpiar.setTypeface(font);
		restoLimpiar.setTypeface(font);
		letraPartidasAbiertas.setTypeface(font);
		
		
		// One adapter feeds both rating spinners, so the two list the same values and an index
		// found by buscaPuntos is valid for either of them.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.puntos, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterTiempo = ArrayAdapter.createFromResource(this, R.array.tiempo, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
		final Spinner minSpiner = (Spinner) findViewById(R.id.game_min_rating_spinner);
		final Spinner maxSpiner = (Spinner) findViewById(R.id.game_max_rating_spinner);
		final Spinner timeSpiner = (Spinner) findViewById(R.id.game_time_per_move_spinner);
		
		minSpiner.setAdapter(adapter);		
		maxSpiner.setAdapter(adapter);	
		timeSpiner.setAdapter(adapterTiempo);
		// Position 6 maps to 1*24*60*60 = 86400 in the listener below, so it is the default time
		// per move.
		timeSpiner.setSelection(6);
		minSpiner.setSelection(1); //Tiene que estar antes que el MaxSpinner
		maxSpiner.setSelection(buscaPuntos(adapter, 500)); //Que sólo pueda ofrecer partidas entre +500 de sus puntos
		
		
		// The opponent name row stays hidden until onActivityResult receives a chosen opponent.
		EditText edNombre =  (EditText) findViewById(R.id.buscar_name_edit);
		edNombre.setVisibility(View.GONE);
		txtNombre.setVisibility(View.GONE);
		
		// Turns the selected position into tiempoMovimiento, which crearPartida sends as TIMEMOVE.
		// For example, position 2 gives 20*60 = 1200 and position 8 gives 5*24*60*60 = 432000. Any
		// position above 8 leaves the previous value unchanged.
		timeSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {            

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				switch(pos){
				case 0:
					tiempoMovimiento = 60;
					break;
				case 1:
					tiempoMovimiento = 120;
					break;
				case 2:
					tiempoMovimiento = 20 * 60;
					break;
				case 3:
					tiempoMovimiento = 60 * 60;
					break;
				case 4:
					tiempoMovimiento = 6 * 60 *60;
					break;
				case 5:
					tiempoMovimiento = 12*60*60;
					break;
				case 6:
					tiempoMovimiento = 1*24*60 * 60;
					break;
				case 7:
					tiempoMovimiento = 2*24*60 * 60;
					break;
				case 8:
					tiempoMovimiento = 5*24*60 * 60;
					break;
				default :
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Created once and reused by every enviaCreaPartidaTask: it is shown in onPreExecute and
		// dismissed when the answer arrives.
		pg = new ProgressDialog(this);
		pg.setMessage(getString(R.string.text_creating_game));
		
		//Indica si hay un oponente elegido en otra activity
		hayBuscaName = false;
		
		//Esto va al final del onCreate
		HelpManager hm = new HelpManager(this);	
		hm.show();
	}

	/**
	 * Every click first plays the button sound. The three search screens are opened for a result
	 * so that onActivityResult can fill in the chosen opponent. The create and clear actions each
	 * have two views, the initial letter and the rest of the word, so both are handled alike.
	 */
	public void onClick(View v) {
		
		//Reproducimos el sonido de botón que se esté pulsando
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);

		Intent in = null;
		switch(v.getId()){
		case R.id.letrapartidasabiertas:	
			in = new Intent(this, PartidasAbiertasActivity.class);
			startActivityForResult(in, requestCode);
			break;			
		case R.id.letrabuscarusuarios: 
			in = new Intent(this, BuscarOponenteActivity.class);
			startActivityForResult(in, requestCode);
			break;
		case R.id.letraoponentesrecientes:
			in = new Intent(this, BuscarOponenteRecientesActivity.class);
			startActivityForResult(in, requestCode);
			break;
		case R.id.letraamigosfacebook:
			// The Facebook friends screen opens only with a valid session; otherwise a message is
			// shown and nothing is started.
			if (GlobalBean.getFacebookConnector().getFacebook().isSessionValid()){				
				in = new Intent(this, BuscarAmigosFacebookActivity.class);
				startActivityForResult(in, requestCode);
			}else{
				 msg.showText(getString(R.string.facebook_invitar), 2);
			}
			break;
		case R.id.game_letra_limpiardatos: limpiarDatos();break;
		case R.id.game_resto_limpiardatos: limpiarDatos();break;
		case R.id.game_letra_crearpartida: crearPartida();break;
		case R.id.game_resto_crearpartida: crearPartida();break;
		default:break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = "+resultCode);
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    TextView labelBuscaName = (TextView)findViewById(R.id.game_name);
	    EditText txtBuscaName = (EditText)findViewById(R.id.buscar_name_edit);
		TextView labelMin = (TextView)findViewById(R.id.game_min_rating_label);
		TextView labelMax = (TextView)findViewById(R.id.game_max_rating_label);
		Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);
		
	    if (resultCode == Activity.RESULT_OK) {
	    	//este resultado significa que se ha seleccionado un oponente con el cual hay que rellenar los datos y que hay juagar
			txtBuscaName.setText(GlobalBean.getOponente().getNombre()+" "+GlobalBean.getOponente().getApellido1());			
			// Once this is true, crearPartida takes the direct-opponent branch and ignores the
			// rating spinners.
			hayBuscaName = true;
			txtBuscaName.setVisibility(View.VISIBLE);
			labelBuscaName.setVisibility(View.VISIBLE);
			labelMin.setVisibility(View.GONE);
			labelMax.setVisibility(View.GONE);
			spMin.setVisibility(View.GONE);
			spMax.setVisibility(View.GONE);
		}  else if (resultCode == 1) {
			//este resultado significa que se cancela la búsqueda y que hay que resetear todo
			limpiarDatos();
		}  else {
			//Cualquier otro significa un cancel o error y se cierra la activity
			finish();
		}
	    
	  } 
	
	/**
	 * Puts the form back into open-offer mode. It clears the opponent both here and in GlobalBean,
	 * hides the name row, shows the rating controls again and selects position 0 in both spinners.
	 */
	private void limpiarDatos(){
		TextView labelBuscaName = (TextView)findViewById(R.id.game_name);
	    EditText txtBuscaName = (EditText)findViewById(R.id.buscar_name_edit);
		TextView labelMin = (TextView)findViewById(R.id.game_min_rating_label);
		TextView labelMax = (TextView)findViewById(R.id.game_max_rating_label);
		Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);
		
		txtBuscaName.setText("");
		hayBuscaName = false;		
		GlobalBean.setOponente(null);
		
		txtBuscaName.setVisibility(View.GONE);
		labelBuscaName.setVisibility(View.GONE);
		labelMin.setVisibility(View.VISIBLE);
		labelMax.setVisibility(View.VISIBLE);
		spMin.setVisibility(View.VISIBLE);
		spMax.setVisibility(View.VISIBLE);
		
		spMin.setSelection(0);
		spMax.setSelection(0);
	}
	
	/**
	 * The branches are tested in order. With no opponent and min id < max id, both above 0, five
	 * arguments are sent; for example, min id 2 and max id 5 send the two selected labels as MIN
	 * and MAX. With an opponent, three arguments are sent. ArrayAdapter item ids equal positions,
	 * so min 0 and max 3 fail both tests and reach the last toast, while min 3 and max 3 show the
	 * "minimum" toast.
	 */
	public void crearPartida(){
		Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);		
		CheckBox cbGameRated = (CheckBox)findViewById(R.id.game_rated_check);
		//No puede estar el oponente vacío o el mínimo elegido mayor o igual que el máximo
		if ((spMin.getSelectedItemId() > 0) && (spMax.getSelectedItemId() > 0) && (!hayBuscaName)&&(spMin.getSelectedItemId() < spMax.getSelectedItemId()))
		{
			enviaCreaPartidaTask task2 = new enviaCreaPartidaTask();
			// The first argument is empty, a placeholder that keeps the rating values at indexes 3
			// and 4; doInBackground tells the two request types apart by argument count.
			task2.execute("", Integer.toString(tiempoMovimiento), Boolean.toString(cbGameRated.isChecked()), spMin.getSelectedItem().toString(), spMax.getSelectedItem().toString());
			GlobalBean.d("Opcion 1 " + spMin.getSelectedItemId() + " " + spMax.getSelectedItemId() + spMin.getSelectedItem());
		} else if (hayBuscaName){
			enviaCreaPartidaTask task2 = new enviaCreaPartidaTask();
			task2.execute(Integer.toString(GlobalBean.getOponente().getId()), Integer.toString(tiempoMovimiento), Boolean.toString(cbGameRated.isChecked()));
		} else if (spMin.getSelectedItemId() >= spMax.getSelectedItemId()){
			Toast.makeText(this, getString(R.string.creapartida_minimo), Toast.LENGTH_SHORT).show();
		
		} else {
			Toast.makeText(this, getString(R.string.creapartida_rellena), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Returns the index of the first spinner item whose value is at least the user's points plus
	 * plus, skipping "---" entries. Every other item must parse as an integer. For example, 1200
	 * points with plus 500 needs 1700, and the first item of 1700 or more is returned. A target of
	 * 3000 or more returns the last index. If no item qualifies, 0 is returned.
	 */
	private int buscaPuntos(ArrayAdapter<CharSequence> adapter, int plus)
	{
		int puntos = GlobalBean.getUsuario().getPuntos();
		int ret = 0;
		if (((puntos + plus) >= 3000))
			ret = adapter.getCount()-1;
		else {
			for (int i = 0; i < adapter.getCount(); i++)
			{
				if (!adapter.getItem(i).toString().equals("---"))
				{
					int aux = Integer.valueOf(adapter.getItem(i).toString());
					if (aux >=(puntos + plus)) {
						ret = i;
						break;
					}
				}
			}
		}
				
		return ret;
	}
	
	/**
	 * Passed to every startActivityForResult call and never assigned, so it keeps its default int
	 * value.
	 */
	int requestCode;
	boolean hayBuscaName;
	/**
	 * Stays 0 until the time spinner listener runs.
	 */
	int tiempoMovimiento;
	ProgressDialog pg;
	
	/**
	 * Its arguments are strings: opponent id, time per move, rated flag, and in the open-offer
	 * form also the minimum and maximum ratings. The result is the raw server response, or null if
	 * the connection failed.
	 */
	private class enviaCreaPartidaTask extends AsyncTask<String, Integer, String>{
		protected void onPreExecute (){
			pg.show();
		}
		@Override
		protected String doInBackground(String... datos) {
			ConnectionManager cm = new ConnectionManager(CrearPartidaActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Three or fewer arguments mean a direct challenge, sent with ACTION 4 and OPO. Five
			// arguments mean an open offer, sent with ACTION 9 and MIN/MAX and without OPO.
			if (datos.length <= 3){
				params.add(new BasicNameValuePair("ACTION", "4"));
				params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("OPO", datos[0]));
				params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
				params.add(new BasicNameValuePair("PUNTUA", datos[2]));
			}else
			{
				params.add(new BasicNameValuePair("ACTION", "9"));
				params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
				params.add(new BasicNameValuePair("PUNTUA", datos[2]));
				params.add(new BasicNameValuePair("MIN", datos[3]));
				params.add(new BasicNameValuePair("MAX", datos[4]));				
			}
			// Both request types carry the user's token and email and whether ads are being shown.
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			if (AdManager.isShowingAds()){				
				params.add(new BasicNameValuePair("showAds", "YES"));
			} else {
				params.add(new BasicNameValuePair("showAds", "NO"));
			}
			String response = null;
			GlobalBean.d("Solicitud de creacion de partida: "+datos[0]);
			// On ConnectionException the response stays null, so onPostExecute skips all result
			// handling.
			try {
				response = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
				pg.dismiss();
			}
			return response;
			   
		}
		@Override
		protected void onPostExecute(String resultados) {
			String[] ret;
			AlertDialog alertDialog;
			if (resultados!=null){	
				// The server answers with fields separated by "|", and only the first trimmed
				// field decides the outcome.
				ret = resultados.split("\\|");
				GlobalBean.d("El servidro devuelve:"+ret[0]);	
				pg.dismiss();
				// On success the dialog closes this activity only after its button is pressed, so
				// the player sees the confirmation first.
				if(ret[0].trim().equals("OK")){
					alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
					alertDialog.setMessage(getString(R.string.creapartida_exito));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {			
							finish();
						}
					});
					alertDialog.show();
				} else if (ret[0].trim().equals("MAX_PAR_X_USU"))
				{
					alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage(getString(R.string.creapartida_limite));
					alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {			
							//Abro la WEB de la versión sin anuncios (Market)
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_NO_ADS")));
							startActivity(i);
						}
					});
					alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {								
							finish();
						}
					});
					alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.show();
				} else {					
					// Any other code is shown as a raw error and the form stays open, so the
					// player can try again.
					Toast.makeText(CrearPartidaActivity.this, "ERROR: "+ret[0], Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// other_activity is cleared on pause and set again on resume, so it refers to this screen
		// only while it is in the foreground.
		GCMIntentService.other_activity = null;
	}



	@Override
	protected void onResume() {
		super.onResume();		
		GCMIntentService.other_activity = this;
	}
	
	@Override
	public void onRestart() {
		super.onRestart();		
		// The help is shown again each time the activity comes back from being stopped, as well as
		// in onCreate.
		HelpManager hm = new HelpManager(this);	
		hm.show();
	}
}
