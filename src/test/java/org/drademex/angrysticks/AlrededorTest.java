/*
 * Exercises the app's secondary screens under Robolectric against the in-process server from
 * PruebaBase: settings, help pages, suggestions, user updates, the maintenance screen in its
 * modes, rating and update prompts, the ad banner and help tips. Before each test, limpia resets
 * the server parameters, the sound manager and the paid-market URI. Most tests then store a login
 * with guardaLogin, and principal opens the start screen and waits until the server parameters
 * have arrived. A test follows each screen by reading the intent an activity started and opening
 * it with siguiente or abre, then presses views and uses espera to wait for background answers.
 * Tips stay off unless a test sets the "ayuda" preference, because they appear with a delay and
 * could land in a later test.
 */
package org.drademex.angrysticks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.drademex.angrysticks.ayuda.AyudaActivity;
import org.drademex.angrysticks.ayuda.ConfiguracionActivity;
import org.drademex.angrysticks.ayuda.SugessActivity;
import org.drademex.angrysticks.login.CrearPartidaActivity;
import org.drademex.angrysticks.login.LoginActivity;
import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.login.PartidasAbiertasActivity;
import org.drademex.angrysticks.login.UpdateUserActivity;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.AdManager;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help, suggestions, update user, maintenance screen, prompts, ads and help tips. */
public class AlrededorTest extends PruebaBase {

	/**
	 * Every market-opening button in these tests is checked against this URI; the text for
	 * removing ads expects its own URI ending in .noads.
	 */
	private static final String MARKET = "market://details?id=org.drademex.angrysticks";

	/**
	 * Rebuilt for each test on the application context; the tests use it to seed and read the
	 * stored login, the rating counter, the help counter and the logged-in flag that the screens
	 * also change.
	 */
	private ConfiguracionManager conf;

	@Before
	public void limpia() {
		// GlobalBean holds these through static setters, so values left by an earlier test in the
		// same run are cleared here.
		GlobalBean.setParamServer(new HashMap<String, String>());
		GlobalBean.setSoundManager(null);
		AdManager.setUriMarketPago("");
		conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		// no tips where a test does not look at them: they show 3 s later, perhaps in another test
		ayuda(false);
	}

	/**
	 * commit writes synchronously, so the next screen opened already sees the flag; the settings
	 * screen's checkbox with key "ayuda" toggles the same value.
	 */
	private static void ayuda(boolean si) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ayuda", si).commit();
	}

	/** Stores a login as LoginActivity does after the server's answer. */
	private String guardaLogin(String email, String pass) throws Exception {
		// The server's whole answer is stored as the login; its first '|' field is the token that
		// consejosEnCadaPantalla splits out.
		String datos = post(GlobalBean.getUriLogin(), "email", email, "password", pass, "aplicacion", "ANGRYSTICKS");
		conf.setDatosLogin(datos);
		conf.setLogado(true);
		return datos;
	}

	/** Opens the app's start and waits for the server parameters. */
	private AngrySticksActivity principal() {
		// Emptied here as well, so that a map filled by an earlier principal call in the same test
		// cannot end the wait at once.
		GlobalBean.setParamServer(new HashMap<String, String>());
		AngrySticksActivity a = abre(AngrySticksActivity.class);
		espera(() -> !GlobalBean.getParamServer().isEmpty());
		return a;
	}

	/** The intent of the maintenance screen that a opened, with its mode checked. */
	private static Intent mantenimiento(Activity a, int modo) {
		// Skips other for-result launches until it reaches the maintenance screen's intent; if the
		// queue runs out, the loop fails on the null result.
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivityForResult().intent;
		} while (!i.getComponent().getClassName().equals(MaintenanceActivity.class.getName()));
		assertEquals(modo, i.getIntExtra(MaintenanceActivity.MODO, -1));
		return i;
	}

	/**
	 * Each call consumes the next started activity, so successive calls check successive launches
	 * in order.
	 */
	private static Intent abierta(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertTrue("nothing opened", i != null);
		return i;
	}

	/**
	 * The VIEW intent's data must equal the URL exactly, as a string.
	 */
	private static void abreUrl(Activity a, String url) {
		Intent i = abierta(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both give false.
	 */
	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * This needs no stored login: the start screen then forwards to the login menu, whose help
	 * entry opens the help screen.
	 */
	private AyudaActivity ayudaDesdeElMenu() {
		AngrySticksActivity inicio = principal();
		Activity menu = siguiente(inicio);
		assertTrue(menu instanceof MenuLoginActivity);
		pulsa(menu, R.id.txtayuda);
		return (AyudaActivity) siguiente(menu);
	}

	/**
	 * All five boxes start checked. The first pass of the outer loop clicks each box off and the
	 * second pass clicks it back on. After each pass the test checks the button sound, the
	 * notification's sound, vibration and lights, and whether opening the open-games screen counts
	 * a tip and shows it.
	 */
	@Test
	public void ajustesSilencianYApaganAvisosYConsejos() throws Exception {
		guardaLogin("luis@ejemplo.test", "luis123");
		// With this parameter at 1 and the flag on, opening the open-games screen with tips
		// enabled does count and show a tip, which the end of each pass relies on.
		servidor.setParametro("PROB_PUBLI_AYUDA", "1");
		ayuda(true);
		AngrySticksActivity p = principal();
		pulsa(p, R.id.btnajustes);
		PreferenceActivity ajustes = (PreferenceActivity) siguiente(p);
		assertTrue(ajustes instanceof ConfiguracionActivity);
		// The SoundPool is read by reflection from the private mSoundPool field, so its shadow can
		// report which resources were played.
		Field f = GlobalBean.getSoundManager().getClass().getDeclaredField("mSoundPool");
		f.setAccessible(true);
		SoundPool sonidos = (SoundPool) f.get(GlobalBean.getSoundManager());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (boolean activo : new boolean[] { false, true }) {
			// each box is clicked as a person would: it turns from its current state to activo
			for (String clave : new String[] { "music", "ayuda", "notif_sound", "notif_vibrator", "notif_lights" }) {
				CheckBoxPreference caja = (CheckBoxPreference) ajustes.findPreference(clave);
				// Before each click a box holds the opposite of activo: true on the first pass,
				// and false on the second because the first pass turned it off.
				assertEquals(!activo, caja.isChecked());
				caja.performClick(ajustes.getPreferenceScreen());
			}
			// Clearing the played list makes the next check see only the sound of the refresh
			// button.
			shadowOf(sonidos).clearPlayed();
			pulsa(p, R.id.btnrefrescar);
			assertEquals(activo, shadowOf(sonidos).wasResourcePlayed(R.raw.pulsaboton));

			// Cancelling everything first means a count of exactly one is this push's
			// notification.
			nm.cancelAll();
			GCMIntentService.listar_activity = null; // the app in the background when the push comes
			GCMIntentService.other_activity = null;
			// The intent is built as the service would receive it; the notification it posts shows
			// whether the three notification boxes took effect.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "AS|0|Ana");
			Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
			espera(() -> shadowOf(nm).size() == 1);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals(activo, n.sound != null);
			assertEquals(activo, (n.defaults & Notification.DEFAULT_VIBRATE) != 0);
			assertEquals(activo, (n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

			// The help counter must grow by one only when tips are on; the toast itself shows
			// after a delay, so the test waits for it.
			int consejos = conf.getHelp(), avisos = ShadowToast.shownToastCount();
			abre(PartidasAbiertasActivity.class);
			assertEquals(consejos + (activo ? 1 : 0), conf.getHelp());
			if (activo) {
				espera(() -> ShadowToast.shownToastCount() > avisos);
			}
		}
	}

	/**
	 * Four help entries open server pages named as prefix, language code and ".html", checked in
	 * order; three entries open app screens, checked by class name.
	 */
	@Test
	public void ayudaAbrePaginasYPantallas() throws Exception {
		AyudaActivity ayuda = ayudaDesdeElMenu();
		// Only the language code of the default locale is used, so "es" yields for example
		// terminos_es.html.
		String idioma = Locale.getDefault().getLanguage();
		int[] ids = { R.id.txtinstrucciones, R.id.letraterminos, R.id.txtpoliticas, R.id.letraotros };
		String[] paginas = { "instrucciones_", "terminos_", "privacidad_", "otrosjuegos_" };
		for (int i = 0; i < ids.length; i++) {
			pulsa(ayuda, ids[i]);
			abreUrl(ayuda, servidor.getUrl() + paginas[i] + idioma + ".html");
		}
		int[] pantallas = { R.id.txtmodificarusuarios, R.id.letraconfiguracion, R.id.txtsugerencias };
		Class<?>[] clases = { UpdateUserActivity.class, ConfiguracionActivity.class, SugessActivity.class };
		for (int i = 0; i < pantallas.length; i++) {
			pulsa(ayuda, pantallas[i]);
			assertEquals(clases[i].getName(), abierta(ayuda).getComponent().getClassName());
		}

		// also from the main screen
		guardaLogin("carmen@ejemplo.test", "carmen123");
		// With a stored login the start screen stays open and offers its own help button.
		AngrySticksActivity p = principal();
		pulsa(p, R.id.letraayuda);
		assertTrue(siguiente(p) instanceof AyudaActivity);
	}

	@Test
	public void sugerenciaEnviaUnCorreo() {
		AyudaActivity ayuda = ayudaDesdeElMenu();
		pulsa(ayuda, R.id.letrasugerencias);
		SugessActivity sug = (SugessActivity) siguiente(ayuda);
		((Spinner) sug.findViewById(R.id.sugess_subject_spinner)).setSelection(2);
		escribe(sug, R.id.sugess_content_text, "Falta un boton");
		// Sending starts an ACTION_SEND for result, checked for the configured address, the
		// subject from entry 2 of the sugestion array (the spinner position chosen above) and the
		// typed body.
		pulsa(sug, R.id.sugess_send_button);
		Intent correo = shadowOf(sug).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals(Arrays.asList(cadena(R.string.sugess_mail)), Arrays.asList(correo.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(sug.getResources().getStringArray(R.array.sugestion)[2], correo.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Falta un boton", correo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Even a cancelled result from the mail app leads to the success toast.
		shadowOf(sug).receiveResult(correo, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowToast.showedToast(cadena(R.string.text_message_ok)));
	}

	@Test
	public void actualizaUsuario() throws Exception {
		guardaLogin("carmen@ejemplo.test", "carmen123");
		AngrySticksActivity p = principal();
		pulsa(p, R.id.letraayuda);
		Activity ayuda = siguiente(p);
		pulsa(ayuda, R.id.txtmodificarusuarios);
		Activity up = siguiente(ayuda);
		// The form is prefilled from the stored login.
		assertEquals("Carmen", texto(up, R.id.user_name_edit));

		// refusals: an invalid email, a name longer than 15
		escribe(up, R.id.user_mail_edit, "carmen.ejemplo.test");
		pulsa(up, R.id.txtbtupdate);
		// A refusal toast joins the validation prefix, " INFO: " and the specific reason, and the
		// screen stays open.
		assertTrue(ShadowToast.showedToast(cadena(R.string.text_user_val) + " INFO: " + cadena(R.string.val_email)));
		escribe(up, R.id.user_mail_edit, "carmela@ejemplo.test");
		escribe(up, R.id.user_name_edit, "Carmela Josefina");
		pulsa(up, R.id.txtbtupdate);
		assertTrue(ShadowToast.showedToast(cadena(R.string.text_user_val) + " INFO: " + cadena(R.string.val_nombre)));
		assertFalse(up.isFinishing());

		escribe(up, R.id.user_name_edit, "Carmela");
		escribe(up, R.id.user_subname2_edit, "Sol");
		escribe(up, R.id.user_password_edit, "nueva1");
		// Toggling the auto-login box shows at the end as "n" in field 13 of the stored login.
		pulsa(up, R.id.login_games_auto_check);

		// the server refuses an email already in use: the stored login stays as it was
		String antes = conf.getDatosLogin();
		escribe(up, R.id.user_mail_edit, "ana@ejemplo.test");
		pulsa(up, R.id.txtbtupdate);
		// The error toast is the prefix string followed by the server's raw answer.
		espera(() -> ShadowToast.showedToast(cadena(R.string.usuario_actualizado_error) + "-1|Email no válido o ya usado"));
		assertEquals(antes, conf.getDatosLogin());
		assertFalse(up.isFinishing());

		escribe(up, R.id.user_mail_edit, "carmela@ejemplo.test");
		pulsa(up, R.id.txtbtupdate);
		espera(up::isFinishing);
		assertTrue(ShadowToast.showedToast(cadena(R.string.usuario_actualizado)));
		String guardado = conf.getDatosLogin();
		String servidorDice = post(GlobalBean.getUriLogin(), "email", "carmela@ejemplo.test", "password", "nueva1",
				"aplicacion", "ANGRYSTICKS");
		// The second surname was never typed; it is kept from the stored login.
		assertTrue(guardado.contains("|Carmela|Ruiz|Sol|carmela@ejemplo.test|nueva1|"));
		// all but the token (a new login gives a new one) as the server has them
		assertEquals(servidorDice.substring(servidorDice.indexOf('|')), guardado.substring(guardado.indexOf('|')));
		// Index 13 of the '|' split is the fourteenth field, the auto-login flag toggled above.
		assertEquals("n", guardado.split("\\|")[13]);
	}

	@Test
	public void mantenimientoYVersion() throws Exception {
		// MAINTENANCE=YES: mode 0, no retry, back does nothing, exit answers 10 and the screens behind close
		guardaLogin("ana@ejemplo.test", "ana123");
		servidor.setParametro("MAINTENANCE", "YES");
		AngrySticksActivity p = principal();
		Intent i = mantenimiento(p, MaintenanceActivity.MODOMANTENIMIENTO);
		MaintenanceActivity m = abre(MaintenanceActivity.class, i);
		// Mode 0 hides both the retry button and its label.
		assertFalse(visible(m, R.id.maintenance_reintentar) || visible(m, R.id.maintenance_letra_reintentar));
		m.onBackPressed();
		assertFalse(m.isFinishing());
		pulsa(m, R.id.maintenance_salir);
		assertTrue(m.isFinishing());
		// 10 is the exit code. When the start screen receives it as the result, it finishes, which
		// the next line checks.
		assertEquals(10, shadowOf(m).getResultCode());
		shadowOf(p).receiveResult(i, 10, null);
		assertTrue(p.isFinishing());

		LoginActivity login = abre(LoginActivity.class);
		escribe(login, R.id.login_name_edit, "ana@ejemplo.test");
		escribe(login, R.id.login_password_edit, "ana123");
		pulsa(login, R.id.txtbtlogin);
		// The login call runs in the background, so the test waits until the maintenance screen
		// has been requested.
		espera(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		i = mantenimiento(login, MaintenanceActivity.MODOMANTENIMIENTO);
		pulsa(abre(MaintenanceActivity.class, i), R.id.maintenance_salir);
		shadowOf(login).receiveResult(i, 10, null);
		assertTrue(login.isFinishing());
		assertEquals(10, shadowOf(login).getResultCode()); // the login menu then ends the app

		// MIN_VER above the versionCode: mode 2, its button opens the market
		servidor.setParametro("MAINTENANCE", "NO");
		servidor.setParametro("MIN_VER", "2");
		p = principal();
		m = abre(MaintenanceActivity.class, mantenimiento(p, MaintenanceActivity.MODOVERSION));
		// In version mode the retry button carries the update text and opens the market instead of
		// retrying, and the screen stays open.
		assertEquals(cadena(R.string.resto_actualizar), texto(m, R.id.maintenance_reintentar));
		pulsa(m, R.id.maintenance_reintentar);
		abreUrl(m, MARKET);
		assertFalse(m.isFinishing());
	}

	@Test
	public void sinRedYTokenCaducado() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each network's state is saved before it is marked disconnected, so the exact prior
		// states can be restored afterwards.
		NetworkInfo[] redes = cm.getAllNetworkInfo();
		NetworkInfo.State[] estados = new NetworkInfo.State[redes.length];
		for (int i = 0; i < redes.length; i++) {
			estados[i] = redes[i].getState();
			shadowOf(redes[i]).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		guardaLogin("ana@ejemplo.test", "ana123");
		// abre rather than principal: with no network the parameters never arrive, so principal's
		// wait would time out.
		AngrySticksActivity p = abre(AngrySticksActivity.class);
		MaintenanceActivity m = abre(MaintenanceActivity.class, mantenimiento(p, MaintenanceActivity.MODONOINTERNET));
		pulsa(m, R.id.maintenance_reintentar);
		// Retrying while still offline keeps the screen open.
		assertFalse(m.isFinishing());
		for (int i = 0; i < redes.length; i++) {
			shadowOf(redes[i]).setConnectionStatus(estados[i]);
		}
		pulsa(m, R.id.maintenance_reintentar);
		assertTrue(m.isFinishing());
		// Once the networks are restored, retrying closes the screen with result code 1.
		assertEquals(1, shadowOf(m).getResultCode());

		// another login elsewhere makes the stored token inactive: the next call gives mode 4
		post(GlobalBean.getUriLogin(), "email", "ana@ejemplo.test", "password", "ana123", "aplicacion", "ANGRYSTICKS");
		// Refreshing makes a server call with the stored token, which the fresh login above has
		// made inactive.
		pulsa(p, R.id.btnrefrescar);
		espera(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
		m = abre(MaintenanceActivity.class, mantenimiento(p, MaintenanceActivity.MODOTOKEN));
		pulsa(m, R.id.maintenance_reintentar);
		assertTrue(m.isFinishing());
		// In token mode, retrying forgets the stored login and opens the login menu.
		assertEquals(MenuLoginActivity.class.getName(), abierta(m).getComponent().getClassName());
		assertFalse(conf.getLogado());
		assertEquals("", conf.getDatosLogin());
	}

	@Test
	public void avisosDeValorarYActualizar() throws Exception {
		guardaLogin("carmen@ejemplo.test", "carmen123");
		// the counter past EVALUA shows the rating dialog; its first two choices open the market
		for (int eleccion = 0; eleccion < 3; eleccion++) {
			// The counter is set to 21 before every start so the rating dialog shows each round;
			// whichever of the three choices is taken, it ends at -999999999.
			conf.setEvaluado(21);
			AngrySticksActivity p = principal();
			ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// performItemClick needs a row view, so the adapter's own view for that position is
			// passed, with position and id both the index.
			lista.performItemClick(lista.getAdapter().getView(eleccion, null, lista), eleccion, eleccion);
			if (eleccion < 2) {
				abreUrl(p, MARKET);
			} else {
				assertNull(shadowOf(p).getNextStartedActivity());
			}
			assertEquals(-999999999, conf.getEvaluado());
		}

		// APP_VER unlike the versionName: the update notice once, again after the versions matched
		conf.setEvaluado(0);
		// Traced by row: the first 2.0 gives the notice, the repeated 2.0 gives none, 1.0 gives
		// none, and the 2.0 after it gives the notice again.
		String[] versiones = { "2.0", "2.0", "1.0", "2.0" };
		boolean[] aviso = { true, false, false, true };
		for (int i = 0; i < versiones.length; i++) {
			servidor.setParametro("APP_VER", versiones[i]);
			// The comparison is by reference: a different latest dialog object means a notice was
			// shown.
			Object antes = ShadowDialog.getLatestDialog();
			AngrySticksActivity p = principal();
			assertEquals(aviso[i], ShadowDialog.getLatestDialog() != antes);
			if (aviso[i]) {
				assertEquals(cadena(R.string.update_now), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
				pulsaDialogo(DialogInterface.BUTTON_POSITIVE);
				abreUrl(p, MARKET);
			}
		}

		// a confirmation with a third choice labels it apart from "yes"
		DialogInterface.OnClickListener nada = (d, w) -> { };
		new MensajesManager(principal()).showConfirm("?", "?", nada, nada, nada);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// With three listeners, the neutral button's label must differ from the positive button's.
		assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().equals(d.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
	}

	@Test
	public void anuncioYTextoParaQuitarlos() throws Exception {
		// Set to 1 so that the start screen requests the banner in this test.
		servidor.setParametro("PROB_PUBLI_PPAL", "1");
		guardaLogin("carmen@ejemplo.test", "carmen123");
		AngrySticksActivity p;
		synchronized (servidor) { // the server answers once the screen is up
			p = abre(AngrySticksActivity.class);
		}
		LinearLayout banner = (LinearLayout) p.findViewById(R.id.internLayout2);
		// the main thread's tasks one by one, until the banner is requested (before the ad's answer)
		long fin = System.currentTimeMillis() + 10000;
		// The loop runs main-thread tasks one at a time instead of idling, so it stops as soon as
		// the banner is added, before the ad's answer is handled. While the queue is empty it
		// sleeps to let background threads post, and it fails after 10 seconds.
		while (banner.getChildCount() == 0) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < fin);
		}
		// The banner holds an AdView, and the text for removing ads shows beside it; pressing the
		// text opens the ad-free app's market page.
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertTrue(visible(p, R.id.internLayout2) && visible(p, R.id.publipago));
		pulsa(p, R.id.publipago);
		abreUrl(p, "market://details?id=org.drademex.angrysticks.noads");
		// the stand-in has no ad: the listener hides the banner and the text
		assertFalse(visible(p, R.id.internLayout2) || visible(p, R.id.publipago));
	}

	@Test
	public void consejosEnCadaPantalla() throws Exception {
		// The second user's login is posted only to get a token; it is not stored as the app's
		// login.
		String luis = post(GlobalBean.getUriLogin(), "email", "luis@ejemplo.test", "password", "luis123", "aplicacion", "ANGRYSTICKS");
		String ana = guardaLogin("ana@ejemplo.test", "ana123");
		// Luis challenges Ana, she accepts: game 1 on her turn
		post(GlobalBean.getUriGameServlet(), "ACTION", "4", "ID", "2", "OPO", "1", "TIMEMOVE", "3600", "PUNTUA", "false",
				"showAds", "NO", "token", luis.split("\\|")[0], "email", "luis@ejemplo.test");
		// Each action sends the token from the first '|' field of that user's login answer, with
		// the matching email.
		post(GlobalBean.getUriGameServlet(), "ACTION", "5", "ID", "1", "PARTIDA", "1", "ACEPTA", "true",
				"token", ana.split("\\|")[0], "email", "ana@ejemplo.test");
		servidor.setParametro("PROB_PUBLI_AYUDA", "1");
		ayuda(true);
		principal();
		abre(CrearPartidaActivity.class);
		abre(PartidasAbiertasActivity.class);
		abre(TableroActivity.class, new Intent(RuntimeEnvironment.getApplication(), TableroActivity.class)
				.putExtra("org.drademex.angrysticks.tablero.id_partida", "1"));
		// Each of the four screens adds one to the help counter, so the wait ends once all four
		// have picked their tip.
		espera(() -> conf.getHelp() == 4);
		// each tip is chosen by the counter: 0 % 3, 1 % 5, 2 % 2, 3 % 6 (tips of earlier tests may show too)
		List<String> textos = new ArrayList<String>();
		espera(() -> {
			// The list is rebuilt on each poll because delayed tips may still be arriving.
			textos.clear();
			for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				// Only toasts whose view is a group are tips, and their text is read from the
				// group's second child.
				if (t.getView() instanceof ViewGroup) {
					textos.add(((TextView) ((ViewGroup) t.getView()).getChildAt(1)).getText().toString());
				}
			}
			// Worked from the counter: start screen 0 % 3 = 0 gives hm_asa_0, new game 1 % 5 = 1
			// gives hm_cpa_1, open games 2 % 2 = 0 gives hm_paa_0, board 3 % 6 = 3 gives hm_ta_3.
			return textos.containsAll(Arrays.asList(cadena(R.string.hm_asa_0), cadena(R.string.hm_cpa_1),
					cadena(R.string.hm_paa_0), cadena(R.string.hm_ta_3)));
		});
	}
}
