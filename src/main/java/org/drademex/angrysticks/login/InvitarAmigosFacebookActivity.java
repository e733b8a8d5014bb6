package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.UsuariosComparator;
import org.drademex.angrysticks.util.listview.InvitarAmigosAdapter;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.thread.HiloAmigosFacebook;
import org.drademex.angrysticks.util.thread.HiloInvitarAmigosFacebook;
import org.drademex.angrysticks.util.thread.MensajeHilo;

/**
 * Clase que muestra los amigos de Facebook para invitarlos al juego. Todos empiezan
 * seleccionados; se pueden marcar o desmarcar todos y se invita a los seleccionados.
 */
public class InvitarAmigosFacebookActivity extends Activity implements View.OnClickListener {

	ListView lista_invitaramigos;
	ProgressBar progressbar;
	ProgressDialog pg;
	InvitarAmigosAdapter adapterT;
	int total = 0;

	/**
	 * Metodo onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitaramigosfacebook);

		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");

		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraamigosfacebook);
		txtCabecera.setTypeface(font);

		lista_invitaramigos = (ListView) findViewById(R.id.lista_invitaramigos);
		lista_invitaramigos.setDivider(null);

		Button btTodos = (Button) findViewById(R.id.btseleccionartodos);
		Button btNinguno = (Button) findViewById(R.id.btdeseleccionartodos);
		Button btInvitar = (Button) findViewById(R.id.btinvitaramigos);
		btTodos.setOnClickListener(this);
		btNinguno.setOnClickListener(this);
		btInvitar.setOnClickListener(this);

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		progressbar.setVisibility(View.VISIBLE);

		// Sin filtrar: todos los amigos de Facebook, estén o no en el juego.
		HiloAmigosFacebook ha = new HiloAmigosFacebook(GlobalBean.getFacebookConnector().getFacebook(), this, handler, MensajeHilo.BUSCAUSUARIOFACEBOOK, false);
		ha.start();
	}

	/**
	 * Handler de Mensajes: la lista de amigos, el progreso "i|total" de las invitaciones y la
	 * respuesta final del servidor.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			MensajesManager msg = new MensajesManager(InvitarAmigosFacebookActivity.this);

			switch (mh.getAccion()) {

				case MensajeHilo.BUSCAUSUARIOFACEBOOK:
					ArrayList<HashMap<String, String>> usuarios = mh.getLista();
					Collections.sort(usuarios, new UsuariosComparator());

					adapterT = new InvitarAmigosAdapter(InvitarAmigosFacebookActivity.this, usuarios, new Dimension(0, 0, getResources()));
					lista_invitaramigos.setAdapter(adapterT);
					lista_invitaramigos.setOnItemClickListener(adapterT);

					progressbar.setVisibility(View.GONE);
					break;

				case MensajeHilo.INVITANDO:
					String[] prog = mh.getHtml().split("\\|");
					total = Integer.parseInt(prog[1]);
					if (pg != null)
						pg.setMessage(getString(R.string.envia_invita) + " " + (Integer.parseInt(prog[0]) + 1) + " " + getString(R.string.text_de) + " " + total);
					break;

				case MensajeHilo.INVITARAMIGOS:
					String res = mh.getHtml();
					GlobalBean.d("Invitados: " + res);
					if ("OK".equals(res)) {
						new ConfiguracionManager(InvitarAmigosFacebookActivity.this).invitar();
						msg.showText(getString(R.string.text_invita1) + " " + total + " " + getString(R.string.text_invita2), 1);
					} else if ("".equals(res)) {
						msg.showText(getString(R.string.text_invita3), 1);
					} else {
						msg.showText(getString(R.string.text_invita_error) + " " + res, 2);
					}
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Seleccionar todos, ninguno, o invitar a los seleccionados.
	 */
	@Override
	public void onClick(View v) {
		// Hasta que llega la lista no hay nada que seleccionar ni invitar.
		if (adapterT == null)
			return;

		switch (v.getId()) {
			case R.id.btseleccionartodos:
				marcaTodos(true);
				break;

			case R.id.btdeseleccionartodos:
				marcaTodos(false);
				break;

			case R.id.btinvitaramigos:
				total = 0;
				pg = ProgressDialog.show(this, "", getString(R.string.envia_invita));
				HiloInvitarAmigosFacebook hi = new HiloInvitarAmigosFacebook(pg, lista_invitaramigos, this, handler, GlobalBean.getUriInvitarAmigos(), MensajeHilo.INVITARAMIGOS);
				hi.start();
				break;

			default:
				break;
		}
	}

	/**
	 * Pone el "selected" de cada fila y repinta la lista.
	 */
	private void marcaTodos(boolean seleccionado) {
		ArrayList<HashMap<String, String>> datos = adapterT.getData();
		for (HashMap<String, String> amigo : datos)
			amigo.put("selected", "" + seleccionado);
		adapterT.notifyDataSetChanged();
	}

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
