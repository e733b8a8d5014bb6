package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.listview.PartidasAbiertasAdapter;
import org.drademex.angrysticks.util.manager.HelpManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Clase que muestra las partidas abiertas de otros jugadores (ACTION 7 del servlet de juego) y
 * permite apuntarse a una (ACTION 8). Al apuntarse se cierra con el resultado RESULT_APUNTADO,
 * que también cierra CrearPartidaActivity; la fila "EMPTY" la cierra el adapter con 1.
 */
public class PartidasAbiertasActivity extends Activity {

	/** Resultado al apuntarse: ni RESULT_OK ni 1, así CrearPartidaActivity se cierra. */
	public static final int RESULT_APUNTADO = 2;

	ListView lista_partidasabiertas;
	ProgressBar progressbar;

	/**
	 * Metodo onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partidasabiertas);

		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");

		TextView txtCabecera = (TextView) findViewById(R.id.cabecerapartidasabiertas);
		txtCabecera.setTypeface(font);

		lista_partidasabiertas = (ListView) findViewById(R.id.lista_partidasabiertas);
		lista_partidasabiertas.setDivider(null);

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		progressbar.setVisibility(View.VISIBLE);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "7"));
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

		HiloHtml hh = new HiloHtml(null, this, handler, GlobalBean.getUriGameServlet(), params, 7);
		hh.start();

		//Esto va al final del onCreate
		HelpManager hm = new HelpManager(this);
		hm.show();
	}

	/**
	 * Se apunta a la partida id_partida. Lo llama PartidasAbiertasAdapter al pulsar una fila.
	 */
	public void apuntarsePartida(String id_partida) {
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.text_apuntando_game));

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "8"));
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("PARTIDA", id_partida));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

		HiloHtml hh = new HiloHtml(pg, this, handler, GlobalBean.getUriGameServlet(), params, 8);
		hh.start();
	}

	/**
	 * Handler de Mensajes. 7: la lista ("OK" y una partida por línea); 8: la respuesta al apuntarse.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			MensajesManager msg = new MensajesManager(PartidasAbiertasActivity.this);
			String ver = mh.getHtml();

			switch (mh.getAccion()) {

				case 7:
					String[] arrRes = ver.split("\n");
					ArrayList<HashMap<String, String>> partidas = new ArrayList<HashMap<String, String>>();

					if ("OK".equals(arrRes[0].trim())) {
						for (int i = 1; i < arrRes.length; i++) {
							GlobalBean.d(arrRes[i]);
							ParametrosManager par = new ParametrosManager("ID_PARTIDA|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|IDFACEBOOK|TIME|PUNTUA|TIEMPOMOVIMIENTO", arrRes[i].trim());
							if (!par.getDato().isEmpty())
								partidas.add(par.getDato());
						}
					} else {
						msg.showText(getString(R.string.text_server_ko) + " INFO: " + ver, 1);
					}

					// Sin partidas se muestra una fila "EMPTY" que invita a crear una.
					if (partidas.size() == 0) {
						HashMap<String, String> vacia = new HashMap<String, String>();
						vacia.put("ID_PARTIDA", "EMPTY");
						partidas.add(vacia);
					}

					Dimension dim = new Dimension(0, 0, getResources());
					PartidasAbiertasAdapter adapterT = new PartidasAbiertasAdapter(PartidasAbiertasActivity.this, partidas, dim);
					lista_partidasabiertas.setAdapter(adapterT);
					lista_partidasabiertas.setOnItemClickListener(adapterT);

					progressbar.setVisibility(View.GONE);
					break;

				case 8:
					if ("OK".equals(ver)) {
						msg.showText(getString(R.string.text_apuntado_game), 1);
						setResult(RESULT_APUNTADO, new Intent());
						finish();
					} else {
						msg.showText(getString(R.string.text_server_ko) + " INFO: " + ver, 2);
					}
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Cuando salgo de la actividad, siempre ponemos el other_activity en null.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.other_activity = null;
	}

	/**
	 * Cuando estoy en la actividad, ponemos el other_activity a esta actividad.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
