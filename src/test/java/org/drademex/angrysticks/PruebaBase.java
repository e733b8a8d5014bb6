package org.drademex.angrysticks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.listview.BadgeView;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Servidor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the server stand-in runs in-process on a free loopback port (one for the whole run,
 * its data reloaded before each test), the app's static state starts anew, and helpers drive the screens
 * as a person would and wait for the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

	protected static Servidor servidor;

	@Before
	public void arrancaServidor() throws Exception {
		if (servidor == null) {
			servidor = new Servidor(0);
			servidor.start();
		}
		servidor.reinicia();
		System.setProperty("angrysticks.servidor", servidor.getUrl());
		GlobalBean.setUsuario(new UsuarioBean());
		GlobalBean.setOponente(new UsuarioBean());
		GlobalBean.setOpenMaintenanceActivity(false);
		GlobalBean.muestraPassword(false);
		GCMIntentService.chat_activity = null;
		GCMIntentService.listar_activity = null;
		GCMIntentService.tablero_activity = null;
		GCMIntentService.other_activity = null;
		GCMIntentService.main_activity = null;
		GCMIntentService.post_activity = null;
	}

	/** Posts a form to the server stand-in as the app does (another player's logins and moves); answers its text. */
	protected static String post(String ruta, String... campos) {
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < campos.length; i += 2) {
			p.add(new BasicNameValuePair(campos[i], campos[i + 1]));
		}
		try {
			return new ConnectionManager(null).postData(ruta, p);
		} catch (ConnectionException e) {
			throw new RuntimeException(e);
		}
	}

	/** Points the app at a loopback port where nothing listens: every call fails as with no connection. */
	protected static void sinConexion() {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("angrysticks.servidor", "http://127.0.0.1:" + s.getLocalPort() + "/");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main thread's messages until the condition holds (the app's threads answer meanwhile). */
	protected static void espera(BooleanSupplier condicion) {
		long fin = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < fin);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the app's threads run for a while, for checks that something did not happen. */
	protected static void esperaUnRato() {
		long fin = System.currentTimeMillis() + 1000;
		espera(() -> System.currentTimeMillis() > fin);
	}

	protected static <T extends Activity> T abre(Class<T> clase) {
		return Robolectric.buildActivity(clase).setup().get();
	}

	protected static <T extends Activity> T abre(Class<T> clase, Intent intent) {
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** The screen the activity opened last, started as Android would start it. */
	protected static Activity siguiente(Activity desde) {
		Intent intent = shadowOf(desde).getNextStartedActivity();
		assertTrue("no screen was opened", intent != null);
		try {
			return abre(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected static void pulsa(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog shown last. */
	protected static void pulsaDialogo(int boton) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in on the login screen as a person would, and answers the location prompt with "No". */
	protected static void identifica(Activity login, String email, String password) {
		escribe(login, R.id.login_name_edit, email);
		escribe(login, R.id.login_password_edit, password);
		pulsa(login, R.id.txtbtlogin);
		espera(() -> login.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		if (!login.isFinishing()) {
			pulsaDialogo(DialogInterface.BUTTON_NEGATIVE);
		}
	}

	/** The first badge in a view's tree, or null. */
	protected static BadgeView insignia(View v) {
		if (v instanceof BadgeView) {
			return (BadgeView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BadgeView b = insignia(((ViewGroup) v).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	protected static void escribe(Activity a, int id, String texto) {
		((TextView) a.findViewById(id)).setText(texto);
	}

	protected static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String cadena(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
