/*
 * Runs the app's Facebook screens under Robolectric against the test server (`servidor`). The
 * tests cover Facebook login, linking and unlinking an account, picking Facebook friends as
 * opponents, inviting them, sharing a move, the ranking and profile pictures. Most tests start
 * from `entra`, which logs in and opens the main screen, or from `conSesion`, which also links the
 * account so a valid Facebook session exists. Other helpers either wait for work the app does in
 * the background (`lista`, `pulsaYEspera`) or fill shared `GlobalBean` state before a screen reads
 * it (`dialogoConImagen`). Static state set by a test is cleared by `limpia` after each one.
 */
package org.drademex.angrysticks.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.PruebaBase;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.login.BuscarAmigosFacebookActivity;
import org.drademex.angrysticks.login.CrearPartidaActivity;
import org.drademex.angrysticks.login.InvitarAmigosFacebookActivity;
import org.drademex.angrysticks.login.LoginActivity;
import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.login.RankingActivity;
import org.drademex.angrysticks.login.UpdateUserActivity;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.tablero.TableroView;
import org.drademex.angrysticks.tablero.TransparentActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ParametrosActivityBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.FlagManager;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook login, linking, friends, invitations, sharing, the ranking and profile pictures. */
public class FacebookTest extends PruebaBase {

	/**
	 * Runs after every test. Without it, the parameters filled by `dialogoConImagen` and a forced
	 * authorization error would carry over, and the next Facebook login would fail the way
	 * `autorizacionFallidaYSinSesion` expects.
	 */
	@After
	public void limpia() {
		GlobalBean.getParametrosActivity().limpia();
		Facebook.errorAutorizacion = null;
	}

	@Test
	public void loginConFacebookMuestraSuNombre() {
		conSesion(); // the link's authorization is over: this login must not link again
		MenuLoginActivity menu = abre(MenuLoginActivity.class);
		pulsa(menu, R.id.txtfacebook);
		// Two outcomes are possible: the menu finishes on its own, or a dialog other than a
		// progress dialog appears. Progress dialogs are excluded because one shows while the login
		// is still working.
		espera(() -> menu.isFinishing() || ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// Only the dialog case needs an answer here. Its negative button lets the login go on to
		// the main screen checked below.
		if (!menu.isFinishing()) {
			pulsaDialogo(DialogInterface.BUTTON_NEGATIVE);
		}
		Activity principal = siguiente(menu);
		assertTrue(principal instanceof AngrySticksActivity);
		assertEquals("Marta Gómez", texto(principal, R.id.nomusuario));
		// The Facebook id comes from the server's profile answer, and the stored nick is the
		// profile's email.
		assertEquals("100009", GlobalBean.getUsuario().getIdFacebook());
		assertEquals("marta@ejemplo.test", new ConfiguracionManager(menu).getNick());
	}

	@Test
	public void loginConFacebookSinCumpleYConLaUbicacionApagada() {
		servidor.setFacebookMe("100009|Marta Gómez||||marta@ejemplo.test"); // no gender, locale nor birthday
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off, so the app has no source of location and asks the user instead.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MenuLoginActivity menu = abre(MenuLoginActivity.class);
		pulsa(menu, R.id.txtfacebook);
		// the location prompt, with no progress dialog left over the screen
		espera(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		pulsaDialogo(DialogInterface.BUTTON_POSITIVE);
		Intent ajustes = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
		// back from the settings the app starts again, logged in
		shadowOf(menu).receiveResult(ajustes, Activity.RESULT_CANCELED, null);
		// The menu finishes and the main screen follows, even though the settings screen returned
		// `RESULT_CANCELED`.
		assertTrue(menu.isFinishing());
		Activity principal = siguiente(menu);
		assertTrue(principal instanceof AngrySticksActivity);
		assertEquals("Marta Gómez", texto(principal, R.id.nomusuario));
	}

	/** Logs in with the login screen and opens the main screen. */
	private AngrySticksActivity entra(String email, String password) {
		// The main screen is opened directly rather than taken from the login screen's started
		// intents. It relies on the login data that `identifica` leaves stored.
		LoginActivity login = abre(LoginActivity.class);
		identifica(login, email, password);
		return abre(AngrySticksActivity.class);
	}

	/** Clicks a view and waits for the toast it leads to. */
	private static void pulsaYEspera(Activity a, int id, int toast) {
		pulsa(a, id);
		// `equals` is called on the expected text, so a `null` latest toast simply counts as not
		// there yet.
		espera(() -> cadena(toast).equals(toast()));
	}

	@Test
	public void vinculaYDesvinculaLaCuenta() {
		AngrySticksActivity principal = entra("carmen@ejemplo.test", "carmen123");
		// Before linking, only the link button shows. After it, the share button replaces it, and
		// the name shown becomes the Facebook name.
		assertEquals(View.VISIBLE, principal.findViewById(R.id.letrafacebook).getVisibility());
		pulsaYEspera(principal, R.id.letrafacebook, R.string.asa_vinculado);
		assertEquals(View.VISIBLE, principal.findViewById(R.id.letracompartir).getVisibility());
		assertEquals(View.GONE, principal.findViewById(R.id.letrafacebook).getVisibility());
		assertEquals("Marta Gómez", texto(principal, R.id.nomusuario));

		// the same Facebook account for another user is refused
		AngrySticksActivity otro = entra("luis@ejemplo.test", "luis123");
		// Luis tries to link the same Facebook account that Carmen has just linked.
		pulsaYEspera(otro, R.id.letrafacebook, R.string.asa_yavinculado);

		UpdateUserActivity datos = abre(UpdateUserActivity.class);
		assertEquals(View.VISIBLE, datos.findViewById(R.id.txtbtdesvincular).getVisibility());
		pulsaYEspera(datos, R.id.txtbtdesvincular, R.string.usuario_desvinculado);
		// Unlinking invalidates the shared connector's session.
		assertFalse(GlobalBean.getFacebookConnector().getFacebook().isSessionValid());
		// A fresh `Facebook` object finds no stored session to restore. The id passed to it only
		// builds the object.
		assertFalse(SessionStore.restore(new Facebook("x"), datos));
	}

	/** Carmen's main screen with her account linked to Facebook: a valid Facebook session. */
	private AngrySticksActivity conSesion() {
		AngrySticksActivity principal = entra("carmen@ejemplo.test", "carmen123");
		pulsaYEspera(principal, R.id.letrafacebook, R.string.asa_vinculado);
		return principal;
	}

	/** The list once its adapter is set. */
	private static ListView lista(Activity a, int id) {
		ListView lista = (ListView) a.findViewById(id);
		// The adapter is set after the list's data is loaded, so callers must not read it earlier.
		espera(() -> lista.getAdapter() != null);
		return lista;
	}

	@Test
	public void amigosDeFacebookComoOponentes() {
		AngrySticksActivity principal = conSesion();
		pulsa(principal, R.id.letracrearpartida);
		CrearPartidaActivity crear = (CrearPartidaActivity) siguiente(principal);
		pulsa(crear, R.id.letraamigosfacebook);
		Activity amigos = siguiente(crear);
		assertTrue(amigos instanceof BuscarAmigosFacebookActivity);
		ListView lista = lista(amigos, R.id.lista_buscaramigos);
		// The server's friend list has two players, Ana at position 0 and Luis at position 1.
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Ana", ((HashMap<?, ?>) lista.getAdapter().getItem(0)).get("nombre"));
		assertEquals("Luis", ((HashMap<?, ?>) lista.getAdapter().getItem(1)).get("nombre"));

		// Clicking position 1 picks Luis and finishes the picker with a result.
		lista.performItemClick(null, 1, 1);
		assertTrue(amigos.isFinishing());
		// Robolectric does not deliver results between activities, so the picker's result code and
		// intent are handed to `crear` here.
		shadowOf(crear).receiveResult(shadowOf(crear).getNextStartedActivityForResult().intent,
				shadowOf(amigos).getResultCode(), shadowOf(amigos).getResultIntent());
		assertEquals("Luis", texto(crear, R.id.buscar_name_edit).trim());
		assertEquals(View.VISIBLE, crear.findViewById(R.id.buscar_name_edit).getVisibility());
		// Luis has id 2 on the server.
		assertEquals(2, GlobalBean.getOponente().getId());
	}

	@Test
	public void invitaAmigos() {
		// no help tips: the last message is the one looked for
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ayuda", false).commit();
		AngrySticksActivity principal = conSesion();
		pulsa(principal, R.id.letracompartir);
		Activity invitar = siguiente(principal);
		assertTrue(invitar instanceof InvitarAmigosFacebookActivity);
		ListView lista = lista(invitar, R.id.lista_invitaramigos);
		// Carmen has four Facebook friends to invite.
		assertEquals(4, lista.getAdapter().getCount());
		assertEquals("Lucía Romero", ((HashMap<?, ?>) lista.getAdapter().getItem(1)).get("nombre"));
		ConfiguracionManager conf = new ConfiguracionManager(invitar);

		pulsa(invitar, R.id.btdeseleccionartodos);
		// Deselecting everything sets each row's `selected` to the string "false". The invitation
		// then ends with `text_invita3`, and nothing is recorded as invited.
		assertEquals("false", ((HashMap<?, ?>) lista.getAdapter().getItem(0)).get("selected"));
		pulsaYEspera(invitar, R.id.btinvitaramigos, R.string.text_invita3);
		assertFalse(conf.haInvitado());

		pulsa(invitar, R.id.btseleccionartodos);
		pulsa(invitar, R.id.btinvitaramigos);
		// Taken right after the click, while it is the latest dialog. Its message is checked only
		// after the end toast, so by then it holds the final count.
		ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The toast joins `text_invita1`, the count 4 and `text_invita2`.
		String invitados = cadena(R.string.text_invita1) + " 4 " + cadena(R.string.text_invita2);
		espera(() -> invitados.equals(toast()));
		assertEquals(cadena(R.string.envia_invita) + " 4 " + cadena(R.string.text_de) + " 4",
				shadowOf(progreso).getMessage().toString());
		assertTrue(conf.haInvitado());
		// Four invitations give four publications on the server.
		assertEquals(4, servidor.getPublicaciones());

		// without a connection: the invitation ends in its error, and the friends list in an empty one
		sinConexion();
		pulsa(invitar, R.id.btinvitaramigos);
		ProgressDialog otro = (ProgressDialog) ShadowDialog.getLatestDialog();
		// `String.valueOf` turns a missing toast into "null" so `startsWith` does not throw.
		// `startsWith` is used because more text may follow the error message. The wait also needs
		// the progress dialog closed.
		espera(() -> String.valueOf(toast()).startsWith(cadena(R.string.text_invita_error)) && !otro.isShowing());
		Activity vacia = abre(InvitarAmigosFacebookActivity.class);
		// The progress bar hides once loading has ended, so an empty list is then final rather
		// than still loading.
		espera(() -> vacia.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertEquals(0, lista(vacia, R.id.lista_invitaramigos).getAdapter().getCount());
	}

	/** The move dialog with a picture of the board, as the board fills it in. */
	private static TransparentActivity dialogoConImagen() {
		// `TransparentActivity` reads these shared parameters. `limpia` clears them after the
		// test.
		ParametrosActivityBean par = GlobalBean.getParametrosActivity();
		par.setTexto("Has hecho 3 puntos");
		par.setTextoCompartir("Mi jugada");
		par.setBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		return abre(TransparentActivity.class);
	}

	@Test
	public void compartirLaImagenDeLaJugada() {
		conSesion();
		TransparentActivity dialogo = dialogoConImagen();
		// With a Facebook session the move dialog offers sharing. One share means one publication,
		// and the dialog it showed is closed afterwards.
		assertEquals(View.VISIBLE, dialogo.findViewById(R.id.game_share_button).getVisibility());
		pulsaYEspera(dialogo, R.id.game_share_button, R.string.ta_compartido);
		assertEquals(1, servidor.getPublicaciones());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ranking() {
		AngrySticksActivity principal = entra("carmen@ejemplo.test", "carmen123");
		pulsa(principal, R.id.letraranking);
		Activity ranking = siguiente(principal);
		assertTrue(ranking instanceof RankingActivity);
		ListView lista = lista(ranking, R.id.content);
		// Three players are ranked. Row 1 is the second, Luis, with his points, place and country.
		assertEquals(3, lista.getAdapter().getCount());
		View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals("2", texto(fila, R.id.ranking_pos));
		assertEquals("Luis Pérez Martín", texto(fila, R.id.buscar_username));
		assertEquals(cadena(R.string.ranking_puntos) + ": 1000", texto(fila, R.id.buscar_puntos));
		assertEquals("Buenos Aires, La Plata, City Bell", texto(fila, R.id.buscar_ubicacion));
		// The flag is checked by the drawable resource that `FlagManager` gives for "AR".
		assertEquals(FlagManager.getFlag("AR"), shadowOf(((ImageView) fila.findViewById(R.id.buscar_imagenflag))
				.getDrawable()).getCreatedFromResId());
		assertEquals("Carmen Ruiz Sanz", texto(lista.getAdapter().getView(2, null, lista), R.id.buscar_username));

		// a tap picks the player as the opponent, with his picture and country
		lista.performItemClick(null, 1, 1);
		assertTrue(ranking.isFinishing());
		// Luis's Facebook id and country become the opponent's.
		assertEquals("100002", GlobalBean.getOponente().getIdFacebook());
		assertEquals("AR", GlobalBean.getOponente().getCodPais());
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	private static int centro(Bitmap b) {
		// Pictures are told apart by the colour of their centre pixel.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static int centro(ImageView v) {
		// Returns 0 while the view has no bitmap yet, so a wait for a picture's colour keeps
		// going.
		return v.getDrawable() instanceof BitmapDrawable ? centro(((BitmapDrawable) v.getDrawable()).getBitmap()) : 0;
	}

	/** The colour of the picture the stand-in serves for a Facebook id. */
	private static int colorDe(String idFacebook) throws Exception {
		// Downloads the "square" picture from the URL `FacebookUtil` builds for the id and takes
		// its centre colour, which is the value the app's views must end up showing.
		return centro(BitmapFactory.decodeStream(new URL(FacebookUtil.getUrlById(idFacebook, "square")).openStream()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagenesDePerfil() throws Exception {
		// Ana's and Luis's colours, read from the server before any screen loads them.
		int ana = colorDe("100001"), luis = colorDe("100002");
		AngrySticksActivity principal = entra("ana@ejemplo.test", "ana123");
		ImageView foto = (ImageView) principal.findViewById(R.id.imagenusu);
		espera(() -> centro(foto) == ana);

		pulsa(principal, R.id.letraranking);
		ListView lista = lista(siguiente(principal), R.id.content);
		ImageView fila = (ImageView) lista.getAdapter().getView(1, null, lista).findViewById(R.id.buscar_imagefacebook);
		espera(() -> centro(fila) == luis);

		// the board of a challenge of Ana to Luis shows both pictures
		ArrayList<BasicNameValuePair> reto = new ArrayList<BasicNameValuePair>();
		// Ana (ID 1) challenges Luis (OPO 2), with 86400 seconds per move, in a scored game, sent
		// straight to the game servlet with her token.
		for (String[] p : new String[][] { { "ACTION", "4" }, { "ID", "1" }, { "OPO", "2" }, { "TIMEMOVE", "86400" },
				{ "PUNTUA", "true" }, { "token", GlobalBean.getUsuario().getToken() } }) {
			reto.add(new BasicNameValuePair(p[0], p[1]));
		}
		assertEquals("OK", new ConnectionManager(principal).postData(GlobalBean.getUriGameServlet(), reto));
		// A blank 50x50 picture whose centre is 0. The last wait passes only once the board
		// replaces it with Ana's picture.
		GlobalBean.getDim().facebookImage_me = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		TableroActivity tablero = abre(TableroActivity.class,
				new Intent(principal, TableroActivity.class).putExtra(TableroActivity.ID_PARTIDA, "1"));
		ViewGroup contenedor = (ViewGroup) ((ViewGroup) tablero.findViewById(R.id.gamePanel)).getChildAt(0);
		TableroView vista = (TableroView) contenedor.getChildAt(0);
		// The opponent's picture is a private field of `TableroView`, so it is read by reflection.
		Field oponente = TableroView.class.getDeclaredField("facebookImage_oponent");
		oponente.setAccessible(true);
		espera(() -> {
			try {
				return centro((Bitmap) oponente.get(vista)) == luis;
			} catch (IllegalAccessException e) {
				// The lambda cannot throw a checked exception, so it is wrapped.
				throw new RuntimeException(e);
			}
		});
		espera(() -> centro(GlobalBean.getDim().facebookImage_me) == ana);
	}

	@Test
	public void autorizacionFallidaYSinSesion() {
		// Makes every Facebook authorization fail with this message until `limpia` resets it.
		Facebook.errorAutorizacion = "Acceso denegado";
		MenuLoginActivity menu = abre(MenuLoginActivity.class);
		pulsa(menu, R.id.txtfacebook);
		// From the menu, a failed authorization shows only "Error". The menu stays open and no
		// dialog is shown.
		assertEquals("Error", toast());
		assertFalse(menu.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		AngrySticksActivity principal = entra("carmen@ejemplo.test", "carmen123");
		pulsa(principal, R.id.letrafacebook);
		// When linking fails, the authorization message follows `login_error`, and the link button
		// stays visible.
		assertEquals(cadena(R.string.login_error) + " Acceso denegado", toast());
		assertEquals(View.VISIBLE, principal.findViewById(R.id.letrafacebook).getVisibility());

		// without a Facebook session: hints instead of the friends, the invitation and the share button
		pulsa(principal, R.id.letracompartir);
		assertEquals(cadena(R.string.facebook_invitar), toast());
		// Only the hint is shown; no screen is started.
		assertNull(shadowOf(principal).getNextStartedActivity());
		CrearPartidaActivity crear = abre(CrearPartidaActivity.class);
		pulsa(crear, R.id.letraamigosfacebook);
		assertEquals(cadena(R.string.facebook_invitar), toast());
		assertNull(shadowOf(crear).getNextStartedActivity());
		// Without a session the move dialog hides its share button.
		assertEquals(View.GONE, dialogoConImagen().findViewById(R.id.game_share_button).getVisibility());
	}
}
