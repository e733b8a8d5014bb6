/*
 * Main game-list screen of the app. It sorts the user's games into three lists: moves pending for
 * the user, moves done or waiting on others, and finished games. The lists come from the game
 * servlet through RefrescaListaTask, and the screen also links to the other activities. onCreate
 * publishes screen dimensions, sounds and the user to GlobalBean and restores the user from the
 * saved login string, or opens the login screen. It also starts CargaParametrosTask, whose server
 * parameters decide between the maintenance or version screens and the rating or update prompts.
 * Background threads and tasks report to the UI through handler using the MensajeHilo actions
 * PUNTOS, CARGAIMAGENFACEBOOK and VINCULARUSER. The Facebook session state decides whether the
 * share label or the link label is shown.
 */
package org.drademex.angrysticks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.drademex.angrysticks.ayuda.AyudaActivity;
import org.drademex.angrysticks.ayuda.ConfiguracionActivity;
import org.drademex.angrysticks.chat.ChatUtils;
import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.facebook.SessionEvents;
import org.drademex.angrysticks.facebook.SessionStore;
import org.drademex.angrysticks.login.CrearPartidaActivity;
import org.drademex.angrysticks.login.InvitarAmigosFacebookActivity;
import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.login.PartidasAbiertasActivity;
import org.drademex.angrysticks.login.RankingActivity;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ImageUtil;
import org.drademex.angrysticks.util.OutlineTextView;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.listview.LazyAdapter;
import org.drademex.angrysticks.util.listview.Utility;
import org.drademex.angrysticks.util.manager.AdManager;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.FlagManager;
import org.drademex.angrysticks.util.manager.GCMManager;
import org.drademex.angrysticks.util.manager.HelpManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.manager.SoundManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.ImageHilo;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class AngrySticksActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Screen size and resources, shared through GlobalBean; it also keeps the user's Facebook
	 * bitmap so the picture can be restored when the session is not valid.
	 */
	private Dimension dim;
	ListView movimientosPendientes;
	ListView movimientosRealizados;
	ListView partidasTerminadas;
	/**
	 * Progress dialog for Facebook linking. The handler dismisses it on VINCULARUSER and
	 * CargaParametrosTask dismisses it on a connection error; enviaBorrarPartidasTask keeps its
	 * own dialog in a field of the same name.
	 */
	ProgressDialog pg;
	ConnectionManager cm;
	/**
	 * Created at field initialisation with this activity; it holds the logged flag, the saved
	 * login string, the rating counter and the update-notice flag.
	 */
	ConfiguracionManager conf = new ConfiguracionManager(this);
	Context cont = this;
	/**
	 * Never assigned here, so every startActivityForResult and openMaintenanceActivity call passes
	 * its default of 0.
	 */
	int requestCode;

	ProgressBar progressbar;

	String FACEBOOK_ANGRYSTICKS_APPID = GlobalBean.getFacebookAppID();

	String FACEBOOK_APPID = FACEBOOK_ANGRYSTICKS_APPID;               // Application ID

	String FACEBOOK_PERMISSION = GlobalBean.getFacebookPermissions();

	/**
	 * Replaced each time the user taps the Facebook link label; each replacement is also published
	 * to GlobalBean so other screens share the same connector.
	 */
	FacebookConnector fc;

	private SoundManager soundManager;

	/**
	 * These four labels are toggled in pairs: share is shown only with a valid Facebook session,
	 * and link only without one.
	 */
	TextView letraCompartir;
	TextView txtCompartir;
	TextView letraFacebook;
	TextView txtFacebook;
	ImageView userpicture;

	/**
	 * Re-checks the Facebook session on every focus change, so returning from the Facebook login
	 * updates the labels. Without a session it puts back the bitmap kept in dim. fc must already
	 * be set, which onCreate does before the window can gain focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!fc.getFacebook().isSessionValid()) {
			letraCompartir.setVisibility(View.GONE);
			txtCompartir.setVisibility(View.GONE);
			letraFacebook.setVisibility(View.VISIBLE);
			txtFacebook.setVisibility(View.VISIBLE);
			userpicture.setImageBitmap(dim.facebookImage_me);
		} else {
			letraCompartir.setVisibility(View.VISIBLE);
			txtCompartir.setVisibility(View.VISIBLE);
			letraFacebook.setVisibility(View.GONE);
			txtFacebook.setVisibility(View.GONE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listarpartidas);
		Display display = this.getWindowManager().getDefaultDisplay();
		// Width and height come from the default display and are published through GlobalBean so
		// other screens size themselves the same way.
		dim = new Dimension(display.getWidth(), display.getHeight(),
				this.getResources());
		GlobalBean.setDim(dim);

		soundManager = new SoundManager();
		// The sound pool must be initialised before sounds are added, and all keys are registered
		// before the manager is shared globally and used by onClick.
		soundManager.initSounds(this);

		soundManager.addSound(SoundManager.PULSABOTON, R.raw.pulsaboton);
		soundManager.addSound(SoundManager.GANAR, R.raw.gana);
		soundManager.addSound(SoundManager.PERDER, R.raw.perder);
		soundManager.addSound(SoundManager.INICIO, R.raw.inicio);
		soundManager.addSound(SoundManager.MOVIMIENTO, R.raw.perder);
		soundManager.addSound(SoundManager.FIN, R.raw.fin);
		soundManager.addSound(SoundManager.PULSABOTONERA, R.raw.pulsabotonera);

		GlobalBean.setSoundManager(soundManager);

		// Starts the chat history database with this activity as context.
		ChatUtils.startChatHistoryDB(this);

		cm = new ConnectionManager(this);

		try {
			// Version name and code are stored for comparison with the server's APP_VER and
			// MIN_VER in CargaParametrosTask; if the package is not found, GlobalBean keeps
			// whatever values it had.
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			GlobalBean.setVersion(info.versionName);
			GlobalBean.setVersionCode(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Server parameters are needed before revisaEvaluado and the version checks can run.
		// Without a connection the maintenance screen opens in MODONOINTERNET.
		if (cm.verificaConexion(this)) {
			// Obtengo los parámetros del servidor
			CargaParametrosTask task = new CargaParametrosTask();
			// The task runs asynchronously, so the login restore below goes ahead before the
			// server parameters arrive.
			task.execute(new String[] { "" });
		} else {
			GlobalBean
					.openMaintenanceActivity(this, requestCode, MaintenanceActivity.MODONOINTERNET, 1);
		}

		// The saved login string is pipe-separated. With 15 fields it is the layout without
		// partauto: the user is built with partauto "y" and saved back through getDatosLogin, so
		// later starts take the other branch. Any other field count is read as the 16-field
		// layout, with partauto placed before puntos.
		if (conf.getLogado()) {
			String strDatosLogin = conf.getDatosLogin();
			String[] arrDatosLogin = strDatosLogin.split("\\|");
			UsuarioBean usu;
			if (arrDatosLogin.length == 15) {
				String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|puntos|idfacebook";
				ParametrosManager parMgr = new ParametrosManager(params, strDatosLogin);
				// Integer.parseInt throws NumberFormatException for a non-numeric id or points
				// value, and nothing here catches it.
				int id = Integer.parseInt(parMgr.get("id"));
				int puntos = Integer.parseInt(parMgr.get("puntos"));
				usu = new UsuarioBean(id,
						parMgr.get("nombre"),
						parMgr.get("ap1"),
						parMgr.get("ap2"),
						parMgr.get("email"),
						parMgr.get("pass"),
						parMgr.get("pais"),
						parMgr.get("codpais"),
						parMgr.get("comaut"),
						parMgr.get("ciudad"),
						parMgr.get("pueblo"),
						parMgr.get("cp"),
						GlobalBean.getAplicacion(),
						parMgr.get("token"),
						puntos,
						parMgr.get("idfacebook"),
						"y");
				conf.setDatosLogin(usu.getDatosLogin());
			} else {
				String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|idfacebook";
				ParametrosManager parMgr = new ParametrosManager(params, strDatosLogin);
				int id = Integer.parseInt(parMgr.get("id"));
				int puntos = Integer.parseInt(parMgr.get("puntos"));
				usu = new UsuarioBean(id,
						parMgr.get("nombre"),
						parMgr.get("ap1"),
						parMgr.get("ap2"),
						parMgr.get("email"),
						parMgr.get("pass"),
						parMgr.get("pais"),
						parMgr.get("codpais"),
						parMgr.get("comaut"),
						parMgr.get("ciudad"),
						parMgr.get("pueblo"),
						parMgr.get("cp"),
						GlobalBean.getAplicacion(),
						parMgr.get("token"),
						puntos,
						parMgr.get("idfacebook"),
						parMgr.get("partauto"));
			}
			GlobalBean.setUsuario(usu);

			// Static reference through which GCMIntentService reaches this screen; onPause and
			// onStop clear it and onResume sets it again.
			GCMIntentService.listar_activity = this;

			// Comprueba si el dispositivo puede trabajar con GCM
			GCMRegistrar.checkDevice(this);
			// GCMRegistrar.checkDevice and checkManifest throw when the device lacks GCM support
			// or the manifest is incomplete, and both calls sit outside the try below.
			GCMRegistrar.checkManifest(this);

			try {
				// Registration failures are caught and only logged, so the screen still loads
				// without push messages.
				GCMManager gcm = new GCMManager();
				GCMManager.setActivity(this);
				gcm.registrarGCM();
			} catch (Exception e) {
				GlobalBean.d("No se puede hacer el Registro");
			}

		} else {
			// Tenemos que hacer login
			Intent intent = new Intent(this, MenuLoginActivity.class);
			// finish() does not return from onCreate; the view setup below still runs with
			// whatever user GlobalBean holds.
			startActivityForResult(intent, requestCode);
			finish();
		}

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		// The progress bar takes the place of the refresh button while a refresh runs. It is
		// registered for clicks, but onClick has no case for it, so a tap only plays the button
		// sound.
		progressbar.setOnClickListener(this);

		// Establecemos la fuente de nuestro TextView
		Typeface font = Typeface.createFromAsset(getAssets(), "GIGI.TTF");
		TextView letraCrear = (TextView) findViewById(R.id.letracrearpartida);
		TextView letraRanking = (TextView) findViewById(R.id.letraranking);
		TextView letraAyuda = (TextView) findViewById(R.id.letraayuda);
		letraCompartir = (TextView) findViewById(R.id.letracompartir);
		txtCompartir = (TextView) findViewById(R.id.txtcompartir);
		letraFacebook = (TextView) findViewById(R.id.letrafacebook);
		txtFacebook = (TextView) findViewById(R.id.txtfacebook);
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceralistarpartidas);
		ImageView imgAct = (ImageView) findViewById(R.id.btnrefrescar);
		ImageView imgAju = (ImageView) findViewById(R.id.btnajustes);
		ImageView imgSal = (ImageView) findViewById(R.id.btnsalir);
		ImageView imgBorrar = (ImageView) findViewById(R.id.btnborrar);
		ImageView imgFoto = (ImageView)findViewById(R.id.imagenusu);
		// The placeholder drawable in the layout is redrawn with rounded corners of radius 8
		// before any Facebook picture arrives.
		Bitmap bp = ImageUtil.getRoundedCornerBitmap(imgFoto.getDrawable(), 8, true);
		imgFoto.setImageBitmap(bp);

		txtCabecera.setTypeface(font);
		letraCrear.setTypeface(font);
		letraRanking.setTypeface(font);
		letraAyuda.setTypeface(font);
		letraCompartir.setTypeface(font);
		letraFacebook.setTypeface(font);

		letraCrear.setOnClickListener(this);
		letraAyuda.setOnClickListener(this);
		letraRanking.setOnClickListener(this);
		letraCompartir.setOnClickListener(this);
		letraFacebook.setOnClickListener(this);
		imgAct.setOnClickListener(this);
		imgAju.setOnClickListener(this);
		imgSal.setOnClickListener(this);
		imgBorrar.setOnClickListener(this);

		// Recogemos nuestros 3 ListView:
		movimientosPendientes = (ListView) findViewById(R.id.lista_movimientospendientes);
		movimientosRealizados = (ListView) findViewById(R.id.lista_movimientosrealizados);
		partidasTerminadas = (ListView) findViewById(R.id.lista_partidasterminadas);

		// The connector gets a one-element permission array built from the global permission
		// string.
		fc = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(), new String[] { FACEBOOK_PERMISSION });
		GlobalBean.setFacebookConnector(fc);

		// Same label switching as onWindowFocusChanged, so the first layout is right before any
		// focus event.
		if (!fc.getFacebook().isSessionValid()) {
			letraCompartir.setVisibility(View.GONE);
			txtCompartir.setVisibility(View.GONE);
			letraFacebook.setVisibility(View.VISIBLE);
			txtFacebook.setVisibility(View.VISIBLE);
		} else {
			letraCompartir.setVisibility(View.VISIBLE);
			txtCompartir.setVisibility(View.VISIBLE);
			letraFacebook.setVisibility(View.GONE);
			txtFacebook.setVisibility(View.GONE);
		}

		TextView txtNombreUsu = (TextView)findViewById(R.id.nomusuario);
		TextView txtPuntosUsu = (TextView)findViewById(R.id.punusuario);
		userpicture = (ImageView)findViewById(R.id.imagenusu);
		ImageView flagpicture = (ImageView)findViewById(R.id.imagenflag);

		UsuarioBean usu = GlobalBean.getUsuario();

		txtPuntosUsu.setText(getString(R.string.text_points) + " " + usu.getPuntos());

		// A user with a Facebook id other than null or "0" shows only the first name; any other
		// user shows the first name followed by both surnames, separated by spaces.
		if (usu.getIdFacebook() != null && !"0".equals(usu.getIdFacebook())) {
			txtNombreUsu.setText("" + usu.getNombre());
		} else {
			txtNombreUsu.setText("" + usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2());
		}
		// The flag comes from the country code; with an empty code the background is also removed,
		// so no frame is left around an empty flag.
		flagpicture.setImageResource(FlagManager.getFlag(usu.getCodPais()));

		if ("".equals(usu.getCodPais())) {
			flagpicture.setBackgroundDrawable(null);
		}

		// The user's Facebook picture loads on a separate thread; the handler receives it as
		// action CARGAIMAGENFACEBOOK.
		ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(),
				GlobalBean.getUsuario().getIdFacebook(), "square");
		ih.start();

		// The help overlay is shown on create and again in onRestart.
		HelpManager hm = new HelpManager(this);
		hm.show();
	}

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread. Every message sent to it must carry a MensajeHilo in obj, because obj is cast to
	 * that type before the switch.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			String ver;
			// The HTML reply is used only by VINCULARUSER; the other actions carry an empty string
			// or a bitmap.
			ver = mh.getHtml();

			switch (mh.getAccion()) {
			case MensajeHilo.PUNTOS:
				// Actualiza puntos (del proceso de la lista)
				TextView txtPuntosUsu = (TextView)findViewById(R.id.punusuario);

				// Both the view and the global user are checked, since the message can arrive
				// after logout has replaced the user or after the layout is gone.
				if (txtPuntosUsu != null && GlobalBean.getUsuario() != null) {

					txtPuntosUsu.setText(getString(R.string.text_points) + " " + GlobalBean.getUsuario().getPuntos());
				}
				break;
			case MensajeHilo.CARGAIMAGENFACEBOOK: {
				// Actualiza imagen del usuario
				dim.facebookImage_me = mh.getBitmap();
				userpicture.setImageBitmap(dim.facebookImage_me);
			}
			break;
			case MensajeHilo.VINCULARUSER:
				// Id = 26 ==> VINCULAR USUARIO
				GlobalBean.d("VINCULARUSER" + ver);
				MensajesManager msg = new MensajesManager(AngrySticksActivity.this);
				if (pg != null) {
					pg.dismiss();
				}
				// A reply starting with "OK" means the account was linked. Any other reply,
				// including null, shows the already-linked message.
				if (ver != null && ver.startsWith("OK")) {
					TextView letraCompartir = (TextView) findViewById(R.id.letracompartir);
					TextView txtCompartir = (TextView) findViewById(R.id.txtcompartir);
					TextView letraFacebook = (TextView) findViewById(R.id.letrafacebook);
					TextView txtFacebook = (TextView) findViewById(R.id.txtfacebook);
					// Read back from GlobalBean because onAuthSucceed published the connector
					// created for this link.
					fc = GlobalBean.getFacebookConnector();
					if (!fc.getFacebook().isSessionValid()) {
						GlobalBean.d("ISSESSIONVALID" + ver);
						letraCompartir.setVisibility(View.GONE);
						txtCompartir.setVisibility(View.GONE);
						letraFacebook.setVisibility(View.VISIBLE);
						txtFacebook.setVisibility(View.VISIBLE);
					} else {
						// With a valid session, the picture is reloaded for the now-linked
						// Facebook id, and the name label switches to first name only, matching
						// the rule in onCreate.
						ImageHilo ih = new ImageHilo(handler,
								GlobalBean.getUriFacebookImage(),
								GlobalBean.getUsuario().getIdFacebook(),
								"square");
						ih.start();

						TextView txtNombreUsu = (TextView) findViewById(R.id.nomusuario);
						txtNombreUsu.setText(GlobalBean.getUsuario().getNombre());
						letraCompartir.setVisibility(View.VISIBLE);
						txtCompartir.setVisibility(View.VISIBLE);
						letraFacebook.setVisibility(View.GONE);
						txtFacebook.setVisibility(View.GONE);
					}
					// Saves the updated user to the login string, so the next onCreate restores
					// the linked account.
					ConfiguracionManager conf = new ConfiguracionManager(AngrySticksActivity.this);
					UsuarioBean usu = GlobalBean.getUsuario();
					conf.setDatosLogin(usu.getDatosLogin());
					msg.showText(dim.getRes().getString(R.string.asa_vinculado),
							Toast.LENGTH_LONG);
				} else {
					msg.showText(dim.getRes()
									.getString(R.string.asa_yavinculado),
							Toast.LENGTH_LONG);
				}
				break;
			}
		}
	};

	/**
	 * Each call starts a new RefrescaListaTask, so repeated taps can run several refreshes at
	 * once. vibra adds haptic feedback on the decor view.
	 */
	public void refrescaLista(boolean vibra) {
		// Cuando se pulsa el botón "Actualizar" se llama a esta función y se
		// busca si hay nuevas partidas
		// entre los movimientos pendientes y las partidas en turno
		if (vibra) {
			GlobalBean.vibra(getWindow().getDecorView());
		}
		RefrescaListaTask task = new RefrescaListaTask();
		task.execute(new String[] { "" });
	}

	/**
	 * Returns three lists in the order pending, done and finished. It returns null on a connection
	 * error, and an empty outer list when there is no user or the reply does not start with OK.
	 */
	private class RefrescaListaTask
			extends
				AsyncTask<String, Integer, ArrayList<ArrayList<HashMap<String, String>>>> {

		@Override
		protected void onPreExecute() {
			// The refresh button stays hidden until onPostExecute shows it again.
			progressbar.setVisibility(View.VISIBLE);
			ImageView imgAct = (ImageView) findViewById(R.id.btnrefrescar);
			imgAct.setVisibility(View.GONE);
		}

		/*
		 * Devuelve null si hay error
		 */
		@Override
		protected ArrayList<ArrayList<HashMap<String, String>>> doInBackground(
				String... urls) {
			if (GlobalBean.getUsuario() != null) {
				ConnectionManager cm = new ConnectionManager(
						AngrySticksActivity.this);
				ArrayList<ArrayList<HashMap<String, String>>> list = new ArrayList<ArrayList<HashMap<String, String>>>();
				boolean itsok = false;
				ArrayList<HashMap<String, String>> partidasMP = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> partidasMR = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> partidasT = new ArrayList<HashMap<String, String>>();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// ACTION 2 asks the game servlet for the user's games, authenticated by id, token
				// and email.
				params.add(new BasicNameValuePair("ACTION", "2"));
				params.add(new BasicNameValuePair("ID", Integer
						.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("token", GlobalBean
						.getUsuario().getToken()));
				params.add(new BasicNameValuePair("email", GlobalBean
						.getUsuario().getEmail()));
				try {
					List<String> ls = cm
							.postDataList(GlobalBean.getUriGameServlet(),
									params);
					Iterator<String> it = ls.iterator();
					// If the reply has no lines or the first field is not "OK", itsok stays false,
					// the row loop is skipped, and an empty list comes back.
					if (it.hasNext()) {
						String fisrtline = it.next();
						String[] fisrtline_results = fisrtline.split("\\|");
						// The first line has the form "OK|points"; for example "OK|150" sets the
						// user's points to 150. The label is updated through the handler with
						// action PUNTOS because this runs off the UI thread.
						if (fisrtline_results[0].equals("OK")) {
							itsok = true;
							if (fisrtline_results != null
									&& fisrtline_results.length > 0
									&& GlobalBean.getUsuario() != null) {
								GlobalBean.getUsuario().setPuntos(
										Integer.valueOf(fisrtline_results[1]));

								Message msg = new Message();
								MensajeHilo mh = new MensajeHilo(MensajeHilo.PUNTOS, "");
								msg.obj = mh;
								handler.sendMessage(msg);
							}
						}
					}
					// Each further non-blank line is one game with pipe-separated fields. Field 14
					// holds the Facebook id, and fields 15 to 20 hold unread messages, move time
					// and scoring data.
					while (it.hasNext() && itsok) {
						String str = it.next();
						if (str.trim().length() == 0) {
							continue;
						}
						HashMap<String, String> dato = new HashMap<String, String>();
						String[] resultados = str.split("\\|");
						dato.put("ID_PARTIDA", resultados[0]);
						dato.put("IS_TURNO", resultados[1]);
						dato.put("JUGADA", resultados[2]);
						dato.put("LAST_UPDATE", resultados[3]);
						dato.put("ESTADO", resultados[4]);
						dato.put("NOMBRE", resultados[5]);
						dato.put("APELLIDO1", resultados[6]);
						dato.put("APELLIDO2", resultados[7]);
						dato.put("PAIS", resultados[8]);
						dato.put("PUNTOS", resultados[9]);
						dato.put("LASTPOINT", resultados[10]);
						dato.put("TIME", resultados[11]);
						dato.put("PUNTOS_USU", resultados[12]);
						dato.put("PUNTOS_OPO", resultados[13]);
						dato.put("NOREADMSJ", resultados[15]);
						dato.put("TIEMPOMOVIMIENTO", resultados[16]);
						dato.put("PUNTUA", resultados[17]);
						dato.put("MIN", resultados[18]);
						dato.put("MAX", resultados[19]);
						dato.put("PUNTOS_OBT", resultados[20]);
						if (resultados.length > 13) {
							dato.put("IDFACEBOOK", resultados[14]);
						} else {
							dato.put("IDFACEBOOK", "");
						}

						// Estados 1 y 2: según el turno, movimiento pendiente o
						// realizado; estado 7: realizado; el resto: terminada
						if (resultados[4].equals("2")) {
							if (resultados[1].equals("true")) {
								partidasMP.add(dato);
							} else {
								partidasMR.add(dato);
							}
						} else if (resultados[4].equals("1")) {
							if (!resultados[1].equals("true")) {
								partidasMP.add(dato);
							} else {
								partidasMR.add(dato);
							}
						} else if (resultados[4].equals("7")) {
							partidasMR.add(dato);
						} else {
							partidasT.add(dato);
						}

					}
					// The pending list always holds at least one row; when no game qualifies, it
					// gets a marker row whose ID_PARTIDA is EMPTY.
					if (partidasMP.isEmpty()) {
						GlobalBean.d("EMPTY");
						HashMap<String, String> dato = new HashMap<String, String>();
						dato.put("ID_PARTIDA", "EMPTY");
						dato.put("IS_TURNO", "true");
						partidasMP.add(dato);
					}
					// Both branches return list; when the reply was not OK nothing was added, so
					// it is empty.
					if (itsok) {
						list.add(partidasMP);
						list.add(partidasMR);
						list.add(partidasT);
						return list;
					} else {
						return list;
					}
				} catch (ConnectionException e) {
					// null tells onPostExecute that the connection failed, as opposed to an empty
					// list.
					return null;
				}
			} else {
				// Without a user an empty list is returned, and onPostExecute leaves the current
				// lists untouched.
				return new ArrayList<ArrayList<HashMap<String, String>>>();
			}
		}

		@Override
		protected void onPostExecute(
				ArrayList<ArrayList<HashMap<String, String>>> values) {
			// "values" es null si ha habido un error de conexión y está vacío
			// si no hay datos que mostrar
			if (values != null) {
				OutlineTextView movimientosotros = (OutlineTextView) findViewById(R.id.movimientosotros);
				OutlineTextView partidasterminadas = (OutlineTextView) findViewById(R.id.partidasterminadas);
				ImageView borrarpartidas = (ImageView) findViewById(R.id.btnborrar);
				// An empty result keeps the previous adapters, so a bad reply does not clear what
				// is shown.
				if (!values.isEmpty()) {
					// Entonces hay datos para mostrar y
					// utiliza el LazyAdapter.
					ArrayList<HashMap<String, String>> partidasMP = values
							.get(0);
					ArrayList<HashMap<String, String>> partidasMR = values
							.get(1);
					ArrayList<HashMap<String, String>> partidasT = values
							.get(2);
					// Each list gets its own adapter, which also handles item clicks for that
					// list.
					LazyAdapter adapterMP = new LazyAdapter(
							AngrySticksActivity.this, partidasMP, dim);
					LazyAdapter adapterMR = new LazyAdapter(
							AngrySticksActivity.this, partidasMR, dim);
					LazyAdapter adapterT = new LazyAdapter(
							AngrySticksActivity.this, partidasT, dim);

					// Agregamos el adapter al ListView
					movimientosPendientes.setAdapter(adapterMP);
					movimientosPendientes.setOnItemClickListener(adapterMP);
					movimientosPendientes.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(movimientosPendientes);

					movimientosRealizados.setAdapter(adapterMR);
					movimientosRealizados.setOnItemClickListener(adapterMR);
					movimientosRealizados.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(movimientosRealizados);

					partidasTerminadas.setAdapter(adapterT);
					partidasTerminadas.setOnItemClickListener(adapterT);
					partidasTerminadas.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(partidasTerminadas);

					// Si no hay movimientos NO aparecera el TextView con el texto
					// "Movimientos por otros"
					if (adapterMR.getCount() == 0) {
						movimientosotros.setVisibility(OutlineTextView.INVISIBLE);
					} else {
						movimientosotros.setVisibility(OutlineTextView.VISIBLE);
					}

					// Si no hay movimientos NO aparecera el TextView con el texto
					// "Partidas terminadas"
					if (adapterT.getCount() == 0) {
						partidasterminadas.setVisibility(OutlineTextView.INVISIBLE);
						// The delete button appears only when there are finished games to delete.
						borrarpartidas.setVisibility(OutlineTextView.INVISIBLE);
					} else {
						partidasterminadas.setVisibility(OutlineTextView.VISIBLE);
						borrarpartidas.setVisibility(OutlineTextView.VISIBLE);
					}
				}
			}
			// Also after a connection error, so the user can refresh again.
			progressbar.setVisibility(View.INVISIBLE);
			ImageView imgAct = (ImageView) findViewById(R.id.btnrefrescar);
			imgAct.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The game id travels to the board screen as an extra under the key below.
	 */
	public void openTablero(String id_partida) {
		// Se abre el tablero de la partida indicada
		Intent intent = new Intent(this, TableroActivity.class);
		intent.putExtra("org.drademex.angrysticks.tablero.id_partida",id_partida);
		startActivity(intent);
	}

	/**
	 * Opens the list of open games, while the create label in onClick opens CrearPartidaActivity.
	 */
	public void openCrearPartida() {
		Intent intentC = new Intent(this, PartidasAbiertasActivity.class);
		startActivity(intentC);
		return;
	}


	/**
	 * The button sound plays for every click before dispatch on the view id.
	 */
	public void onClick(View v) {
		soundManager.playSound(SoundManager.PULSABOTON);
		switch (v.getId()) {
		case R.id.btnrefrescar: {
			refrescaLista(false);
		}
			break;
		case R.id.btnsalir: {
			final MensajesManager msg = new MensajesManager(this);
			final ConfiguracionManager conf = new ConfiguracionManager(this);
			// Confirming logout closes the Facebook session and replaces the global user with an
			// empty bean. It also clears the logged flag and the saved login, so the next start
			// goes to the login screen.
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Si se pulsa "Sí", se cierra la sesión y se borran
					// los datos de login
					fc.logout();

					GlobalBean.setUsuario(new UsuarioBean());
					conf.setLogado(false);
					conf.setDatosLogin("");

					// Luego se va a la activity menulogin
					Intent intent = new Intent(AngrySticksActivity.this,MenuLoginActivity.class);
					startActivityForResult(intent, requestCode);
					finish();

				}
			};
			// Declining does nothing beyond closing the dialog.
			DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
				}
			};
			msg.showConfirm(getString(R.string.exit_label),
					getString(R.string.exit_question), yes, no);
		}
			break;
		case R.id.btnajustes: {

			// Se va a la activity correspondiente
			Intent intent4 = new Intent(this, ConfiguracionActivity.class);
			startActivity(intent4);
		}
			break;
		case R.id.letracrearpartida: {
			Intent intentC2 = new Intent(this, CrearPartidaActivity.class);
			startActivity(intentC2);
		}
			break;
		case R.id.letraranking: {

			// Se abre el ranking de jugadores
			Intent intentR1 = new Intent(this, RankingActivity.class);
			startActivity(intentR1);
		}
			break;
		case R.id.letraayuda: {

			// Se abre una ventana de ayuda
			Intent intentA2 = new Intent(this, AyudaActivity.class);
			startActivity(intentA2);
		}
			break;
		case R.id.letracompartir: {
			// Inviting friends needs a valid Facebook session; without one, a message asks the
			// user to link first.
			if (fc.getFacebook().isSessionValid()) {
				// pulsando sobre le texto, se quiere hacer una invitación:
				Intent intentI1 = new Intent(this,InvitarAmigosFacebookActivity.class);
				startActivity(intentI1);
			} else {
				MensajesManager msg = new MensajesManager(this);
				msg.showText(getString(R.string.facebook_invitar),Toast.LENGTH_LONG);
			}
		}
			break;
		case R.id.letrafacebook: {

			// Pulsando sobre le texto, se quiere vincular una cuenta con
			// Facebook:

			String FACEBOOK_ANGRYSTICKS_APPID = GlobalBean.getFacebookAppID();

			String FACEBOOK_APPID = FACEBOOK_ANGRYSTICKS_APPID; 			                    // Application ID

			String FACEBOOK_PERMISSION = GlobalBean.getFacebookPermissions();

			// The stored session is cleared and the old connector logged out before the new one is
			// built, so loginForce asks for a fresh Facebook login.
			SessionStore.clear(this);

			if (fc != null) {
				fc.logout();
			}

			fc = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(),
							new String[] { FACEBOOK_PERMISSION });
			GlobalBean.setFacebookConnector(fc);

			SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
				// After Facebook login succeeds, the user's email and token are posted to the link
				// URL. The answer comes back to the handler as action VINCULARUSER.
				public void onAuthSucceed() {

					// VINCULARUSUARIO CON FACEBOOK
					try {
						// The dialog is shown from the auth callback and handed to HiloHtml
						// together with the handler.
						pg = ProgressDialog.show(AngrySticksActivity.this,"", getString(R.string.asa_vincular));
					} catch (Exception e) {
						e.printStackTrace();
					}

					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					UsuarioBean usu = GlobalBean.getUsuario();
					params.add(new BasicNameValuePair("email", usu.getEmail()));
					params.add(new BasicNameValuePair("token", usu.getToken()));
					String url = GlobalBean.getUriVincularUsuario();
					GlobalBean.setFacebookConnector(fc);
					HiloHtml hh = new HiloHtml(pg, AngrySticksActivity.this,
							handler, url, params, MensajeHilo.VINCULARUSER, false, fc);
					hh.start();
				}

				@Override
				public void onAuthFail(String error) {
					Toast.makeText(AngrySticksActivity.this, ""
							+ getString(R.string.login_error) + " " + error, 2)
							.show();
				}
			});

			// Solicitar sesión
			fc.loginForce();
		}
			break;
		case R.id.btnborrar: {

			// Mostramos un mensaje de confirmar para ver si se desea borrar las partidas
			final MensajesManager msg = new MensajesManager(this);
			// Confirming runs the delete task; declining only closes the dialog.
			DialogInterface.OnClickListener si = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					enviaBorrarPartidasTask task = new enviaBorrarPartidasTask();
					task.execute(new String[] { "" });
				}
			};
			DialogInterface.OnClickListener nos = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
				}
			};
			msg.showConfirm(getString(R.string.delete_label),
					getString(R.string.delete_question), si, nos);
		}
			break;
		}
	}

	/**
	 * Asks the server to delete the user's finished games, shows its own progress dialog
	 * meanwhile, and refreshes the list on success.
	 */
	private class enviaBorrarPartidasTask
			extends
				AsyncTask<String, Integer, String> {

		ProgressDialog pg;

		@Override
		protected void onPreExecute() {
			GlobalBean
					.d("enviaBorrarPartidasTask Lanza onPreExecute");
			pg = new ProgressDialog(AngrySticksActivity.this);
			pg.setMessage(getString(R.string.text_loading));
			pg.show();
		}

		/**
		 * Envía al servidor la petición de borrar las partidas terminadas.
		 */
		@Override
		protected String doInBackground(String... response) {
			GlobalBean
					.d("enviaBorrarPartidasTask Lanza doInBackground");
			ConnectionManager cm = new ConnectionManager(AngrySticksActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// ACTION 10 is the delete-finished-games request, with the same id, token and email as
			// the list request.
			params.add(new BasicNameValuePair("ACTION", "10"));
			params.add(new BasicNameValuePair("ID", Integer
					.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario()
					.getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario()
					.getEmail()));
			// On a ConnectionException ret stays empty, so onPostExecute finds no OK and shows the
			// error toast.
			String ret = "";
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
				pg.dismiss();
			}
			return ret;

		}

		/**
		 * Si la respuesta es OK refresca la lista; si no, muestra el error.
		 */
		@Override
		protected void onPostExecute(String ret)  {
			if (ret != null) {
				GlobalBean.d("enviaBorrarPartidasTask Lanza onPostExecute:" + ret);
				String[] resultados = ret.split("\\|");
				// Only the first field is checked, after trimming: a reply such as "OK|" refreshes
				// the lists, and anything else shows the whole reply in the toast.
				if (!resultados[0].trim().equals("OK")) {
					Toast.makeText(AngrySticksActivity.this.getBaseContext(),"ERROR: " + ret, Toast.LENGTH_LONG).show();
				} else {
					refrescaLista(false);
				}
				pg.dismiss();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// While the screen is hidden, GCMIntentService has no activity reference.
		GCMIntentService.listar_activity = null;
	}
	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.listar_activity = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registered on every resume. A logged user's lists are refreshed here, which also
		// covers the first display after onCreate.
		GCMIntentService.listar_activity = this;
		if (conf.getLogado()) {
			refrescaLista(false);
		}
		TextView txtNombreUsu = (TextView)findViewById(R.id.nomusuario);

		UsuarioBean usu = GlobalBean.getUsuario();
		// The name is recomputed because linking or the settings screen can change the user while
		// this screen is hidden.
		if (usu.getIdFacebook() != null && !"0".equals(usu.getIdFacebook())) {
			txtNombreUsu.setText("" + usu.getNombre());
		} else {
			txtNombreUsu.setText("" + usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After default back handling, the whole process ends.
		System.exit(0);
	}

	@Override
	public void onRestart() {
	    super.onRestart();
	    // Returning from another screen shows the help overlay again.
	    HelpManager hm = new HelpManager(this); 
		hm.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GlobalBean.d("onActivityResult and resultCode = "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any started activity that finishes with result code 10 also closes this screen;
        // requestCode is not checked.
        if (resultCode == 10) {
        	this.finish();
        }
	}

	private void revisaEvaluado() {
		// Needs the server parameters and a numeric EVALUA; it is reached only from
		// CargaParametrosTask after an OK reply. Example: with EVALUA "10" and a counter of 11,
		// the rating dialog appears.
		if (conf.getEvaluado() > Integer.valueOf(GlobalBean.getParamServer().get("EVALUA"))) {
			AlertDialog.Builder evaluaDialog = new AlertDialog.Builder(this);
			evaluaDialog.setTitle(getString(R.string.whatthink));
			evaluaDialog.setSingleChoiceItems(R.array.evalua, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The first two choices open the store page. Every choice closes the dialog
					// and sets the counter far below any threshold, so the prompt does not come
					// back.
					if (item == 0 || item == 1) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
						startActivity(intent);
					}
					dialog.cancel();
					conf.setEvaluado(-999999999);
				}
			});
			AlertDialog todalog = evaluaDialog.create();
			todalog.show();

		} else {
			// The update check runs only on starts where the rating dialog is not shown.
			conf.setEvaluado();
			GlobalBean.d("APP_VER:" + GlobalBean.getParamServer().get("APP_VER"));
			GlobalBean.d("VERSION:" + GlobalBean.getVersion());
			// APP_VER is compared as text with versionName. Example: server "1.5" and installed
			// "1.4" show the dialog once and set the flag. The flag blocks repeats until the
			// versions match again, which resets it.
			if (!GlobalBean.getParamServer().get("APP_VER").equals(GlobalBean.getVersion())) {
				if(!conf.getAvisadoActualiza()) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage(getString(R.string.update_now));
					alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
	  				      startActivity(intent);
	                  }
	               });
					alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                	  // Se cierra el diálogo
	                  }
	               });
					alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.show();
					conf.setAvisadoActualiza(true);
				}
			} else {
				conf.setAvisadoActualiza(false);
			}
		}
	}

	/**
	 * Fetches the server parameters with ACTION GET. doInBackground returns null on a connection
	 * error, and in that case onPostExecute does nothing.
	 */
	private class CargaParametrosTask
			extends
				AsyncTask<String, Void, List<String>> {

		@Override
		protected List<String> doInBackground(String... cadenas) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "GET"));
			List<String> ret = new ArrayList<String>();
			GlobalBean.d("url: " + GlobalBean.getUriParamServlet());
			try {
				ret = cm.postDataList(GlobalBean.getUriParamServlet(), params);
			} catch (ConnectionException e) {
				if (pg != null && pg.isShowing()) {
					pg.dismiss();
				}
				ret = null;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(List<String> result){
			if (result != null) {
				ParametrosManager parMgr;
				if (!result.isEmpty()){
					if (result.get(0).equals("OK")){
						// The second reply line names the parameters and the third holds their
						// values, paired the same way as the saved login string.
						parMgr = new ParametrosManager(result.get(1), result.get(2));
						GlobalBean.setParamServer(parMgr.getDato());
						HashMap<String, String> hsh = GlobalBean.getParamServer();
						// Defaults to 1 when PROB_PUBLI_PPAL is missing and parsing throws
						// NullPointerException. Ads are shown only when StringUtil.getAlea returns
						// 1 for this value.
						int probPubli = 1;
						try {
							probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_PPAL"));
						} catch (NullPointerException e) {
							// Valor ya iniciado a 1 arriba
						}
						// The ad-free store URL is set before any ad is shown.
						AdManager.setUriMarketPago(GlobalBean.getParamServer().get("MARKET_URL_NO_ADS"));
						if (StringUtil.getAlea(probPubli) == 1) {
							AdManager ad = new AdManager(AngrySticksActivity.this, hsh.get("TIPO_PUBLI"));
							ad.showAdsIfPossible();
						}
						GlobalBean.d("Parámetros: " + result.get(2));
						// Checks run in order: maintenance flag "YES" first (MODOMANTENIMIENTO), then an
						// installed version code below MIN_VER (MODOVERSION). The rating and update
						// prompts are reached only when both pass and the user is logged in.
						if (GlobalBean.getParamServer().get("MAINTENANCE").equals("YES")) {
							GlobalBean.openMaintenanceActivity(AngrySticksActivity.this, requestCode, MaintenanceActivity.MODOMANTENIMIENTO, Activity.RESULT_OK);
						} else if (Integer.valueOf(GlobalBean.getParamServer().get("MIN_VER")) > GlobalBean.getVersionCode()) {
							GlobalBean.openMaintenanceActivity(AngrySticksActivity.this, requestCode, MaintenanceActivity.MODOVERSION, Activity.RESULT_OK);
						} else {
							if (conf.getLogado()){
								revisaEvaluado();
							}
						}
					}
					else{
						// A reply whose first line is not "OK" opens maintenance mode.
						GlobalBean.openMaintenanceActivity(AngrySticksActivity.this, requestCode, MaintenanceActivity.MODOMANTENIMIENTO, Activity.RESULT_OK);
					}
				}
				else{
					// An empty reply also opens maintenance mode.
					GlobalBean.openMaintenanceActivity(AngrySticksActivity.this, requestCode, MaintenanceActivity.MODOMANTENIMIENTO, Activity.RESULT_OK);
				}
			}
		}
	}

}
