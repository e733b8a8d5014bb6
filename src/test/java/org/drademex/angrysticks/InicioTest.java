/*
 * Tests the app's entry path under Robolectric: a start with no stored login, logging in through
 * the login menu, rejected and offline logins, a truncated server answer, creating a user,
 * password reminders and logging out. Screens are followed as PruebaBase does it: a started intent
 * is opened with siguiente, and background server answers are awaited with espera. The helper
 * entra chains the login menu, the login screen and the result code 4 to reach the main screen,
 * and three tests reuse it.
 */
package org.drademex.angrysticks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import org.drademex.angrysticks.login.CreateUserActivity;
import org.drademex.angrysticks.login.LoginActivity;
import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.thread.HiloUbicacion;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, create a user, remember the password and log out. */
public class InicioTest extends PruebaBase {

	private static final String ANA = "ana@ejemplo.test";

	@Test
	public void arranqueSinLoginAbreElMenuDeLogin() throws Exception {
		AngrySticksActivity inicio = abre(AngrySticksActivity.class);
		// With no stored login, the start screen has finished and opened the login menu by the
		// time the parameters report maintenance off.
		espera(() -> "NO".equals(GlobalBean.getParamServer().get("MAINTENANCE")));
		assertTrue(inicio.isFinishing());
		Activity menu = siguiente(inicio);
		assertTrue(menu instanceof MenuLoginActivity);
		assertTrue(menu.findViewById(R.id.txtlogin) != null);

		// the menu's location thread lets its listener go once it has read the last fix
		Thread ubicacion = new HiloUbicacion(menu);
		ubicacion.start();
		// join ensures the thread has ended, and so has released its listener, before the check.
		ubicacion.join();
		LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** Logs in from the login menu as a person would. */
	private Activity entra(String email, String password) {
		MenuLoginActivity menu = abre(MenuLoginActivity.class);
		pulsa(menu, R.id.txtlogin);
		Activity login = siguiente(menu);
		identifica(login, email, password);
		// Code 4 is the login screen's success result. Robolectric does not pass results between
		// activities, so the test delivers it to the menu by hand.
		assertEquals(4, shadowOf(login).getResultCode());
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, 4, null);
		return siguiente(menu);
	}

	@Test
	public void loginMuestraLaPantallaPrincipal() {
		Activity principal = entra("carmen@ejemplo.test", "carmen123");
		assertTrue(principal instanceof AngrySticksActivity);
		ListView pendientes = (ListView) principal.findViewById(R.id.lista_movimientospendientes);
		// A background call fills the pending-moves list; the wait lasts until an adapter is set.
		espera(() -> pendientes.getAdapter() != null);
		assertEquals("Carmen Ruiz Sanz", texto(principal, R.id.nomusuario));
		assertEquals(cadena(R.string.text_points) + " 850", texto(principal, R.id.punusuario));
		assertEquals(1, pendientes.getAdapter().getCount());
		// An account with no pending moves gets one placeholder row whose ID_PARTIDA is "EMPTY".
		assertEquals("EMPTY", ((java.util.HashMap<?, ?>) pendientes.getAdapter().getItem(0)).get("ID_PARTIDA"));
	}

	@Test
	public void loginRechazado() {
		LoginActivity login = abre(LoginActivity.class);
		escribe(login, R.id.login_name_edit, ANA);
		escribe(login, R.id.login_password_edit, "mala");
		pulsa(login, R.id.txtbtlogin);
		espera(() -> login.findViewById(R.id.login_password_edit).getVisibility() == View.VISIBLE);
		assertTrue(toast().startsWith("Error "));
		assertFalse(login.isFinishing());

		// a malformed or empty email is refused before any call
		for (String mal : new String[] { "ana.ejemplo.test", "" }) {
			escribe(login, R.id.login_name_edit, mal);
			pulsa(login, R.id.txtbtlogin);
			assertEquals(cadena(R.string.login_remember_error4), toast());
		}

		// with no connection the problems screen opens and the progress dialog closes
		sinConexion();
		escribe(login, R.id.login_name_edit, ANA);
		pulsa(login, R.id.txtbtlogin);
		// The progress dialog is captured right after the press, so the wait can check that this
		// same dialog was dismissed.
		Dialog progreso = ShadowDialog.getLatestDialog();
		espera(() -> shadowOf(login).peekNextStartedActivityForResult() != null && !progreso.isShowing());
		assertEquals(MaintenanceActivity.MODOPROBLEMAS,
				shadowOf(login).getNextStartedActivityForResult().intent.getIntExtra(MaintenanceActivity.MODO, -1));
	}

	@Test
	public void respuestaCortadaEsUnFallo() throws Exception {
		// a server whose answer stops short of the length it announced
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket ss = s; Socket c = s.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
				long largo = 0;
				// Reads header lines up to the blank line that ends them, keeping the body length
				// so the body can be skipped before answering.
				for (String l = in.readLine(); !l.isEmpty(); l = in.readLine()) {
					if (l.toLowerCase().startsWith("content-length:")) {
						// "content-length:" is 15 characters long, so "Content-Length: 42" leaves
						// " 42", which trims to 42.
						largo = Long.parseLong(l.substring(15).trim());
					}
				}
				in.skip(largo);
				// The response announces 100 bytes but sends 7 before the socket closes, so the
				// client meets the end of the stream early.
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0|1|Ana".getBytes("ISO-8859-1"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
		// The app takes its server address from this system property, so this test points it at
		// the one-shot socket.
		System.setProperty("angrysticks.servidor", "http://127.0.0.1:" + s.getLocalPort() + "/");
		LoginActivity login = abre(LoginActivity.class);
		try {
			new ConnectionManager(login).postData(GlobalBean.getUriLogin(), List.of(new BasicNameValuePair("email", ANA),
					new BasicNameValuePair("password", "ana123")));
			fail("a cut answer was taken as whole");
		} catch (ConnectionException e) {
			assertEquals(MaintenanceActivity.MODOPROBLEMAS,
					shadowOf(login).getNextStartedActivityForResult().intent.getIntExtra(MaintenanceActivity.MODO, -1));
		}
	}

	@Test
	public void creaUsuarioYEntraConEl() {
		CreateUserActivity alta = abre(CreateUserActivity.class);
		// Pressing create on an empty form fails the name check first.
		pulsa(alta, R.id.txtbtcreate);
		assertTrue(toast().contains(cadena(R.string.val_nombre)));
		escribe(alta, R.id.user_name_edit, "Pepe");
		escribe(alta, R.id.user_subname1_edit, "Gil");
		escribe(alta, R.id.user_subname2_edit, "Paz");
		escribe(alta, R.id.user_mail_edit, "pepe@ejemplo.test");
		escribe(alta, R.id.user_password_edit, "pepe1");
		pulsa(alta, R.id.txtbtcreate);
		espera(alta::isFinishing);
		// After a successful creation, the stored nick is the new email.
		assertEquals("pepe@ejemplo.test", new ConfiguracionManager(alta).getNick());

		Activity principal = entra("pepe@ejemplo.test", "pepe1");
		assertEquals("Pepe Gil Paz", texto(principal, R.id.nomusuario));
	}

	@Test
	public void recuerdaPassword() {
		LoginActivity login = abre(LoginActivity.class);
		escribe(login, R.id.login_name_edit, ANA);
		pulsa(login, R.id.txtbtremember);
		// A known email gets the success toast; an unknown one gets error 1.
		espera(() -> cadena(R.string.login_remember_ok).equals(toast()));
		escribe(login, R.id.login_name_edit, "nadie@ejemplo.test");
		pulsa(login, R.id.txtbtremember);
		espera(() -> cadena(R.string.login_remember_error1).equals(toast()));
	}

	@Test
	public void logoutVuelveAlMenuYOlvidaElLogin() {
		Activity principal = entra(ANA, "ana123");
		ConfiguracionManager conf = new ConfiguracionManager(principal);
		assertTrue(conf.getLogado());

		// a start with the stored login goes straight to the main screen
		AngrySticksActivity otra = abre(AngrySticksActivity.class);
		assertFalse(otra.isFinishing());
		assertNull(shadowOf(otra).getNextStartedActivity());

		pulsa(principal, R.id.btnsalir);
		// Leaving asks for confirmation; "yes" forgets the login and opens the login menu.
		pulsaDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(principal.isFinishing());
		assertTrue(siguiente(principal) instanceof MenuLoginActivity);
		assertFalse(conf.getLogado());
		assertEquals("", conf.getDatosLogin());

		// Without a stored login, a later start again forwards to the login menu.
		AngrySticksActivity despues = abre(AngrySticksActivity.class);
		assertTrue(despues.isFinishing());
		assertTrue(siguiente(despues) instanceof MenuLoginActivity);
	}
}
