package org.drademex.angrysticks.tablero;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.PruebaBase;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games: list, create, challenge, join, answer, play a move, surrender, end and countdown (issue 3). */
public class PartidasTest extends PruebaBase {

	private static final String ANA = "ana@ejemplo.test", LUIS = "luis@ejemplo.test";
	private static final Map<String, String> CLAVES = Map.of(ANA, "ana123", LUIS, "luis123");

	/** Login string of each player (one login per test: a new login changes the token). */
	private final Map<String, String[]> sesiones = new HashMap<>();
	private TableroView ultimo;

	@Before
	public void sinAyuda() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ayuda", false).commit();
	}

	@After
	public void paraCuentaAtras() {
		if (ultimo != null && ultimo.timethread != null) {
			ultimo.timethread.setRunning(false);
		}
	}

	private static String post(String ruta, String... campos) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < campos.length; i += 2) {
				sb.append(i == 0 ? "" : "&").append(campos[i]).append('=')
						.append(URLEncoder.encode(campos[i + 1], StandardCharsets.ISO_8859_1));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(servidor.getUrl() + ruta).openConnection();
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String[] sesion(String email) {
		return sesiones.computeIfAbsent(email,
				e -> post("LoginServlet", "email", e, "password", CLAVES.get(e)).split("\\|"));
	}

	/** What the other player does meanwhile, straight to the server stand-in (ACTION and fields). */
	private String juega(String email, String... campos) {
		String[] s = sesion(email);
		String[] todo = new String[campos.length + 6];
		System.arraycopy(new String[] { "ID", s[1], "token", s[0], "email", email }, 0, todo, 0, 6);
		System.arraycopy(campos, 0, todo, 6, campos.length);
		return post("GameServlet", todo);
	}

	/** Ana challenges Luis and Luis accepts: game id, Luis to move. */
	private String partidaEnJuego() {
		assertEquals("OK", juega(ANA, "ACTION", "4", "OPO", sesion(LUIS)[1], "TIMEMOVE", "86400", "PUNTUA", "true", "showAds", "NO"));
		assertEquals("OK", juega(LUIS, "ACTION", "5", "PARTIDA", "1", "ACEPTA", "true"));
		return "1";
	}

	/** The main screen of a player with a stored login, once its lists are loaded. */
	private AngrySticksActivity principal(String email) {
		ConfiguracionManager conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		conf.setLogado(true);
		conf.setDatosLogin(String.join("|", sesion(email)));
		AngrySticksActivity a = abre(AngrySticksActivity.class);
		ListView l = (ListView) a.findViewById(R.id.lista_movimientospendientes);
		espera(() -> l.getAdapter() != null && a.findViewById(R.id.btnrefrescar).isShown());
		return a;
	}

	/** The board of a game, opened as the main list opens it. */
	private TableroView tablero(String email, String partida) {
		AngrySticksActivity a = principal(email);
		a.openTablero(partida);
		return tablero(siguiente(a));
	}

	private TableroView tablero(Activity a) {
		TableroView v = ((TableroActivity) a).getTableroview();
		espera(() -> v.drawTurno && !v.pg.isShowing());
		ultimo = v;
		return v;
	}

	private static void toca(TableroView v, int accion, int x, int y) {
		MotionEvent e = MotionEvent.obtain(0, 0, accion, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the middle of a free hole: the first stick of the tray goes there. */
	private static void pulsaHueco(TableroView v, Hueco h) {
		toca(v, MotionEvent.ACTION_DOWN, h.getRect().centerX(), h.getRect().centerY());
		toca(v, MotionEvent.ACTION_UP, h.getRect().centerX(), h.getRect().centerY());
	}

	/** Drags a stick of the tray onto a hole (the stick is drawn above the finger). */
	private static void arrastra(TableroView v, Palillo p, Hueco h) {
		int sobre = v.dim.percentHeight(10.416667f);
		toca(v, MotionEvent.ACTION_DOWN, p.getX(), p.getY());
		toca(v, MotionEvent.ACTION_MOVE, h.getRect().centerX(), h.getRect().centerY() + sobre);
		toca(v, MotionEvent.ACTION_UP, h.getRect().centerX(), h.getRect().centerY() + sobre);
	}

	private static void pulsaBoton(TableroView v, int i) {
		toca(v, MotionEvent.ACTION_DOWN, v.botones[i].getX(), v.botones[i].getY());
		toca(v, MotionEvent.ACTION_UP, v.botones[i].getX(), v.botones[i].getY());
	}

	@Test
	public void jugadaDeCincoPalillos() {
		String id = partidaEnJuego();
		TableroView v = tablero(LUIS, id);
		Partida p = v.getPartida();
		assertEquals(0, p.getTurno());
		Hueco[] jugada = { p.huecos[0][2][0], p.huecos[1][2][0], p.huecos[0][3][0], p.huecos[1][2][1], p.huecos[0][2][1] };
		for (int i = 0; i < 4; i++) {
			pulsaHueco(v, jugada[i]);
			assertTrue(jugada[i].isOcupado());
		}
		Activity a = (Activity) v.getContext();
		pulsaBoton(v, 0);
		assertEquals(cadena(R.string.tablero_no_all_stick), toast());
		assertNull(shadowOf(a).getNextStartedActivity());

		arrastra(v, p.palillos[4], jugada[4]);
		assertTrue(jugada[4].isOcupado());
		pulsaBoton(v, 0);
		Activity t = siguiente(a);
		assertTrue(texto(t, R.id.game_juegas).startsWith(cadena(R.string.ta_juegasx) + " 4 "));
		pulsa(t, R.id.chat_send_button);
		assertEquals(TableroActivity.SENDEXIT, shadowOf(t).getResultCode());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(t).getResultCode(), null);
		espera(a::isFinishing);

		// both players see the move: five sticks of the last move, 4 points to Luis, Ana's turn
		for (String email : new String[] { ANA, LUIS }) {
			Partida q = tablero(email, id).getPartida();
			boolean luis = email.equals(LUIS);
			assertEquals(luis ? 1 : 0, q.getTurno());
			assertEquals(4, q.getPuntos(luis ? 0 : 1));
			assertEquals(2, q.getJugada());
			for (Hueco h : jugada) {
				Hueco mismo = q.huecos[h.isVertical() ? 0 : 1][h.getI()][h.getJ()];
				assertTrue(mismo.isOcupado() && mismo.getPalillo().isOjos());
			}
		}
	}
}
