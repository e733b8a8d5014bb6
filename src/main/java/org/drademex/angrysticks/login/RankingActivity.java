/*
 * Requests the ranking from GlobalBean.getUriRanking on a HiloHtml thread, sending the logged
 * user's id, email and token and the app name, with a progress bar showing meanwhile. The reply
 * reaches handler tagged RANKINGGENERAL and is split into rows on "<br/>". Each row is parsed by
 * ParametrosManager into a map with keys pos, id, nombre and so on. The list goes to a
 * RankingAdapter that also receives row clicks.
 */
package org.drademex.angrysticks.login;

import android.app.Activity;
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

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.listview.RankingAdapter;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Clase que muestra el ranking de jugadores que devuelve el servidor, una fila por jugador
 * separadas por "<br/>".
 */
public class RankingActivity extends Activity {

	ListView lista_ranking;
	ProgressBar progressbar;

	/**
	 * Metodo onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);

		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");

		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraranking);
		txtCabecera.setTypeface(font);

		lista_ranking = (ListView) findViewById(R.id.content);
		// Null divider removes the separator lines between ranking rows.
		lista_ranking.setDivider(null);

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		// The bar stays visible until the handler fills the list. It is hidden only in the
		// RANKINGGENERAL branch.
		progressbar.setVisibility(View.VISIBLE);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));

		String url = GlobalBean.getUriRanking();
		GlobalBean.d("Ranking en " + url);

		// No dialog is passed (null) because the in-layout progress bar is the loading indicator.
		// The action tag selects the handler branch.
		HiloHtml hh = new HiloHtml(null, this, handler, url, params, MensajeHilo.RANKINGGENERAL);
		hh.start();
	}

	/**
	 * Handler de Mensajes
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			String ver = mh.getHtml();

			switch (mh.getAccion()) {

				case MensajeHilo.RANKINGGENERAL:
					// String.split drops trailing empty strings. So "1|...<br/>2|...<br/>" yields
					// two rows, not three.
					String[] arrRes = ver.split("<br/>");

					ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < arrRes.length; i++) {
						GlobalBean.d(arrRes[i]);
						// Only rows whose parsed map is non-empty are added to the list.
						ParametrosManager par = new ParametrosManager("pos|id|nombre|apellido1|apellido2|puntos|cod_pais|com_aut|ciudad|pueblo|id_facebook", arrRes[i].trim());
						if (!par.getDato().isEmpty())
							usuarios.add(par.getDato());
					}

					// The adapter serves both as the data source and as the row-click listener.
					RankingAdapter adapterT = new RankingAdapter(RankingActivity.this, usuarios);
					lista_ranking.setAdapter(adapterT);
					lista_ranking.setOnItemClickListener(adapterT);

					progressbar.setVisibility(View.GONE);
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
		// Clearing the static field leaves GCMIntentService without a reference to this activity
		// once it leaves the foreground.
		GCMIntentService.other_activity = null;
	}

	/**
	 * Cuando estoy en la actividad, ponemos el other_activity a esta actividad.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set on each resume, so returning from another screen makes this activity the registered
		// one again.
		GCMIntentService.other_activity = this;
	}
}
