/*
 * Runs Robolectric tests of the game screens against the server that the inherited PruebaBase
 * helpers reach through post. Each test sets up state by posting the other player's actions
 * straight to GameServlet through juega, which reuses one cached login per player from sesion. It
 * then opens the real activities through principal and tablero and waits on them with espera.
 * Board input is built as MotionEvents by toca and its tap, drag and button wrappers. The @Before
 * hook turns the help preference off, and each board returned by tablero is recorded so the @After
 * hook can stop its countdown thread.
 */
package org.drademex.angrysticks.tablero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.MaintenanceActivity;
import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.PruebaBase;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.login.CrearPartidaActivity;
import org.drademex.angrysticks.login.PartidasAbiertasActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games: list, create, challenge, join, answer, play a move, surrender, end and countdown. */
public class PartidasTest extends PruebaBase {

	/**
	 * The three player emails; each is a key of CLAVES, so sesion can log in only as one of these
	 * three, since any other email finds no password.
	 */
	private static final String ANA = "ana@ejemplo.test", LUIS = "luis@ejemplo.test", CARMEN = "carmen@ejemplo.test";
	private static final Map<String, String> CLAVES = Map.of(ANA, "ana123", LUIS, "luis123", CARMEN, "carmen123");

	/** Login string of each player (one login per test: a new login changes the token). */
	private final Map<String, String[]> sesiones = new HashMap<>();
	/**
	 * Every board opened through tablero(Activity), kept so paraCuentasAtras can stop its clock
	 * thread once the test ends.
	 */
	private final List<TableroView> tableros = new ArrayList<>();

	/**
	 * Runs before each test: commit writes "ayuda" as false to the default shared preferences
	 * synchronously, so the value is in place before any activity reads it.
	 */
	@Before
	public void sinAyuda() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ayuda", false).commit();
	}

	@After
	public void paraCuentasAtras() {
		// A board whose timethread is still null is skipped; setRunning(false) asks each thread to
		// end and does not wait for it.
		for (TableroView v : tableros) {
			if (v.timethread != null) {
				v.timethread.setRunning(false);
			}
		}
	}

	/**
	 * Logs in at most once per email: computeIfAbsent keeps the split login answer, and juega
	 * reads its first field as the token and its second as the ID.
	 */
	private String[] sesion(String email) {
		return sesiones.computeIfAbsent(email,
				e -> post("LoginServlet", "email", e, "password", CLAVES.get(e)).split("\\|"));
	}

	/** What the other player does meanwhile, straight to the server stand-in (ACTION and fields). */
	private String juega(String email, String... campos) {
		String[] s = sesion(email);
		// Six leading slots hold the ID, token and email pairs; with four fields in campos the
		// array has 10 entries, and the fields start at index 6.
		String[] todo = new String[campos.length + 6];
		System.arraycopy(new String[] { "ID", s[1], "token", s[0], "email", email }, 0, todo, 0, 6);
		System.arraycopy(campos, 0, todo, 6, campos.length);
		// Names and values alternate, as in the LoginServlet call, so campos is passed as name,
		// value pairs.
		return post("GameServlet", todo);
	}

	/** Ana challenges Luis and Luis accepts: game id, Luis to move. */
	private String partidaEnJuego() {
		// Both calls must answer OK; the accept step and the returned id assume the challenge
		// became game 1, the first game created in the test.
		assertEquals("OK", juega(ANA, "ACTION", "4", "OPO", sesion(LUIS)[1], "TIMEMOVE", "86400", "PUNTUA", "true", "showAds", "NO"));
		assertEquals("OK", juega(LUIS, "ACTION", "5", "PARTIDA", "1", "ACEPTA", "true"));
		return "1";
	}

	/** The main screen of a player with a stored login, once its lists are loaded. */
	private AngrySticksActivity principal(String email) {
		// Storing the logged-in flag and the joined login string before opening lets the main
		// screen start as that player; joining with "|" rebuilds the answer that sesion split.
		ConfiguracionManager conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		conf.setLogado(true);
		conf.setDatosLogin(String.join("|", sesion(email)));
		AngrySticksActivity a = abre(AngrySticksActivity.class);
		ListView l = (ListView) a.findViewById(R.id.lista_movimientospendientes);
		// Waits until the pending list has an adapter and the refresh button shows again, the
		// state in which the tests read the lists.
		espera(() -> l.getAdapter() != null && a.findViewById(R.id.btnrefrescar).isShown());
		return a;
	}

	/** The board of a game, opened as the main list opens it. */
	private TableroView tablero(String email, String partida) {
		// Goes through openTablero so the board gets the same intent the list would give it;
		// siguiente returns the started activity.
		AngrySticksActivity a = principal(email);
		a.openTablero(partida);
		return tablero(siguiente(a));
	}

	private TableroView tablero(Activity a) {
		TableroView v = ((TableroActivity) a).getTableroview();
		// Waits until the board has drawn the turn and its progress dialog is closed, that is,
		// until the game has loaded, before recording the view.
		espera(() -> v.drawTurno && !v.pg.isShowing());
		tableros.add(v);
		return v;
	}

	/** The rows of a list of the main screen, "ID_PARTIDA:second line of the row", sorted. */
	private static List<String> filas(Activity a, int lista) {
		return filas(a, lista, R.id.artist);
	}

	/** The rows of a list of the main screen, "ID_PARTIDA:text of the row's view campo", sorted. */
	private static List<String> filas(Activity a, int lista, int campo) {
		ListView l = (ListView) a.findViewById(lista);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so no earlier row's state
			// leaks into the text read.
			View fila = l.getAdapter().getView(i, null, l);
			// Each item is a Map; its ID_PARTIDA prefixes the row text, for example "3:" followed
			// by the text of the chosen view.
			r.add(((Map<?, ?>) l.getAdapter().getItem(i)).get("ID_PARTIDA") + ":" + ((TextView) fila.findViewById(campo)).getText());
		}
		// Sorting makes the result independent of adapter order, so expected lists are written in
		// string order.
		Collections.sort(r);
		return r;
	}

	/**
	 * Finds the adapter index of a game by ID_PARTIDA; a missing game fails the test with an
	 * AssertionError instead of returning -1.
	 */
	private static int posicion(ListView l, String partida) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (partida.equals(((Map<?, ?>) l.getAdapter().getItem(i)).get("ID_PARTIDA"))) {
				return i;
			}
		}
		throw new AssertionError("no game " + partida);
	}

	/** Waits for the answer's dialog (not the progress dialog, which is an AlertDialog too). */
	private static AlertDialog esperaAviso() {
		// ProgressDialog extends AlertDialog, so the second check is needed to skip the loading
		// dialog and wait for the answer.
		espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void pulsaFila(Activity a, int lista, int pos) {
		ListView l = (ListView) a.findViewById(lista);
		// getChildAt sees only laid-out rows, so the wait needs more than pos children; the
		// position also serves as the id passed to the click.
		espera(() -> l.getChildCount() > pos);
		l.performItemClick(l.getChildAt(pos), pos, pos);
		// Idling the main looper runs what the click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void toca(TableroView v, int accion, int x, int y) {
		// Down time, event time and meta state are all 0; only the action and the point vary
		// between calls.
		MotionEvent e = MotionEvent.obtain(0, 0, accion, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled once dispatched.
		e.recycle();
	}

	/** Taps the middle of a free hole: the first stick of the tray goes there. */
	private static void pulsaHueco(TableroView v, Hueco h) {
		// A down and an up at the same point, with no move between them, make a tap.
		toca(v, MotionEvent.ACTION_DOWN, h.getRect().centerX(), h.getRect().centerY());
		toca(v, MotionEvent.ACTION_UP, h.getRect().centerX(), h.getRect().centerY());
	}

	/** Drags a stick of the tray onto a hole (the stick is drawn above the finger). */
	private static void arrastra(TableroView v, Palillo p, Hueco h) {
		// The offset is added to the drop point's y so the stick, drawn above the finger, lands on
		// the hole; percentHeight scales it to the board height.
		int sobre = v.dim.percentHeight(10.416667f);
		toca(v, MotionEvent.ACTION_DOWN, p.getX(), p.getY());
		toca(v, MotionEvent.ACTION_MOVE, h.getRect().centerX(), h.getRect().centerY() + sobre);
		toca(v, MotionEvent.ACTION_UP, h.getRect().centerX(), h.getRect().centerY() + sobre);
	}

	private static void pulsaBoton(TableroView v, int i) {
		// The button's own x and y serve as its touch point.
		toca(v, MotionEvent.ACTION_DOWN, v.botones[i].getX(), v.botones[i].getY());
		toca(v, MotionEvent.ACTION_UP, v.botones[i].getX(), v.botones[i].getY());
	}

	@Test
	public void jugadaDeCincoPalillos() {
		String id = partidaEnJuego();
		TableroView v = tablero(LUIS, id);
		Partida p = v.getPartida();
		assertEquals(0, p.getTurno());
		// Each hole is indexed [orientation][i][j]; the check further down maps a hole back with
		// vertical as 0 and horizontal as 1.
		Hueco[] jugada = { p.huecos[0][2][0], p.huecos[1][2][0], p.huecos[0][3][0], p.huecos[1][2][1], p.huecos[0][2][1] };
		for (int i = 0; i < 4; i++) {
			pulsaHueco(v, jugada[i]);
			assertTrue(jugada[i].isOcupado());
		}
		Activity a = (Activity) v.getContext();
		// With four sticks placed, button 0 only shows the too-few toast and starts no activity.
		pulsaBoton(v, 0);
		assertEquals(cadena(R.string.tablero_no_all_stick), toast());
		assertNull(shadowOf(a).getNextStartedActivity());

		arrastra(v, p.palillos[4], jugada[4]);
		assertTrue(jugada[4].isOcupado());
		pulsaBoton(v, 0);
		Activity t = siguiente(a);
		assertTrue(texto(t, R.id.game_juegas).startsWith(cadena(R.string.ta_juegasx) + " 4 "));
		assertTrue(((ImageView) t.findViewById(R.id.imagenpartida)).getDrawable() instanceof BitmapDrawable);
		// no labels here: the buttons show the accept and cancel art
		assertEquals(R.drawable.botonaceptar, arte(t, R.id.chat_send_button));
		assertEquals(R.drawable.botoncancelar, arte(t, R.id.chat_cancel_button));
		pulsa(t, R.id.chat_send_button);
		// The confirmation screen finishes with SENDEXIT; Robolectric does not pass results back
		// by itself, so receiveResult hands it to the board, which then finishes.
		assertEquals(TableroActivity.SENDEXIT, shadowOf(t).getResultCode());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(t).getResultCode(), null);
		espera(a::isFinishing);
		// Reads the game back from the server; both expected strings are 132 characters, with 'M'
		// at indexes 22, 23 and 33 of field 6 and at 2 and 13 of field 7.
		String[] f = juega(ANA, "ACTION", "6", "PARTIDA", id).split("\\|");
		assertEquals("-".repeat(22) + "MM" + "-".repeat(9) + "M" + "-".repeat(98), f[6]);
		assertEquals("--M----------M" + "-".repeat(118), f[7]);

		// both players see the move: five sticks of the last move, 4 points to Luis, Ana's turn
		for (String email : new String[] { ANA, LUIS }) {
			Partida q = tablero(email, id).getPartida();
			boolean luis = email.equals(LUIS);
			// Turn and points indexes depend on who looks: LUIS sees turn 1 and ANA turn 0, and
			// each finds LUIS's 4 points at the other player's index.
			assertEquals(luis ? 1 : 0, q.getTurno());
			assertEquals(4, q.getPuntos(luis ? 0 : 1));
			assertEquals(2, q.getJugada());
			for (Hueco h : jugada) {
				Hueco mismo = q.huecos[h.isVertical() ? 0 : 1][h.getI()][h.getJ()];
				assertTrue(mismo.isOcupado() && mismo.getPalillo().isOjos());
			}
		}

		// Ana's move that cannot reach the server frees her board (the problems screen says why)
		TableroView w = tablero(ANA, id);
		// Places up to five sticks on free, uncoloured vertical holes in scan order, so the move
		// is full without picking holes by hand.
		int puestos = 0;
		for (Hueco[] fila : w.getPartida().huecos[0]) {
			for (Hueco libre : fila) {
				if (puestos < 5 && !libre.isOcupado() && !libre.isColor()) {
					puestos++;
					pulsaHueco(w, libre);
				}
			}
		}
		Activity b = (Activity) w.getContext();
		// The connection is cut only after the sticks are placed, so only the send fails.
		sinConexion();
		pulsaBoton(w, 0);
		Activity sinRed = siguiente(b);
		pulsa(sinRed, R.id.chat_send_button);
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, shadowOf(sinRed).getResultCode(), null);
		// Waits until an activity is queued and the progress dialog is down; that activity must be
		// the maintenance screen, while the board stays open.
		espera(() -> shadowOf(b).peekNextStartedActivity() != null && !w.pg.isShowing());
		assertEquals(MaintenanceActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertFalse(b.isFinishing());
	}

	@Test
	public void listaDePartidas() {
		String luis = sesion(LUIS)[1];
		juega(ANA, "ACTION", "4", "OPO", luis, "TIMEMOVE", "3600", "PUNTUA", "true", "showAds", "NO");
		juega(CARMEN, "ACTION", "4", "OPO", "1", "TIMEMOVE", "3600", "PUNTUA", "false", "showAds", "NO");
		juega(LUIS, "ACTION", "4", "OPO", "1", "TIMEMOVE", "3600", "PUNTUA", "true", "showAds", "NO");
		juega(ANA, "ACTION", "5", "PARTIDA", "3", "ACEPTA", "true");
		// Games 1 to 4 are set up on the server before the main screen loads; the checks then see
		// which list and status text each game lands in.
		juega(ANA, "ACTION", "9", "TIMEMOVE", "3600", "PUNTUA", "true", "MIN", "500", "MAX", "1500", "showAds", "NO");

		juega(LUIS, "ACTION", "20", "FROM", luis, "TO", "1", "MSJ", "hola", "PARTIDA", "3");

		AngrySticksActivity a = principal(ANA);
		assertEquals(List.of("2:" + cadena(R.string.la_esperandotu), "3:" + cadena(R.string.la_eljuego)),
				filas(a, R.id.lista_movimientospendientes));
		assertEquals(List.of("1:" + cadena(R.string.la_esperandosu), "4:" + cadena(R.string.la_esperandojugador)),
				filas(a, R.id.lista_movimientosrealizados));

		// a row drawn again for another game shows that game's flag, picture, points and badge only
		ListView pendientes = (ListView) a.findViewById(R.id.lista_movimientospendientes);
		ListView realizados = (ListView) a.findViewById(R.id.lista_movimientosrealizados);
		// Each getView below gets the previous row as convertView, so every check sees a row
		// reused from another game and shows whether each field is reset.
		View fila = realizados.getAdapter().getView(posicion(realizados, "4"), null, realizados);
		assertEquals(View.INVISIBLE, fila.findViewById(R.id.imagenflag).getVisibility());
		fila = pendientes.getAdapter().getView(posicion(pendientes, "3"), fila, pendientes);
		assertEquals(View.VISIBLE, fila.findViewById(R.id.imagenflag).getVisibility());
		assertEquals(View.VISIBLE, insignia(fila).getVisibility());
		assertEquals(View.INVISIBLE, fila.findViewById(R.id.puntos).getVisibility());
		ImageView foto = (ImageView) fila.findViewById(R.id.list_image);
		// The picture loads asynchronously, so the test waits for a non-default one before reusing
		// the row for game 2, which must fall back to no_user_image.
		espera(() -> shadowOf(foto.getDrawable()).getCreatedFromResId() != R.drawable.no_user_image);
		fila = pendientes.getAdapter().getView(posicion(pendientes, "2"), fila, pendientes);
		assertEquals(View.GONE, insignia(fila).getVisibility());
		assertEquals(View.VISIBLE, fila.findViewById(R.id.puntos).getVisibility());
		assertEquals(R.drawable.no_user_image, shadowOf(foto.getDrawable()).getCreatedFromResId());
		assertTrue(filas(a, R.id.lista_partidasterminadas).isEmpty());
		assertFalse(a.findViewById(R.id.btnborrar).isShown());

		// Luis surrenders game 3: a refresh moves it to the finished list
		juega(LUIS, "ACTION", "3", "PARTIDA", "3");
		// The wait polls filas until the finished list has one row, since the refresh answer
		// arrives later.
		pulsa(a, R.id.btnrefrescar);
		espera(() -> filas(a, R.id.lista_partidasterminadas).size() == 1);
		assertEquals(List.of("3:" + cadena(R.string.la_finalizada)), filas(a, R.id.lista_partidasterminadas));
		assertEquals(List.of("2:" + cadena(R.string.la_esperandotu)), filas(a, R.id.lista_movimientospendientes));

		pulsa(a, R.id.btnborrar);
		// Deleting asks first; the positive button empties the finished list and hides the delete
		// button, while the done list keeps its two rows.
		pulsaDialogo(DialogInterface.BUTTON_POSITIVE);
		espera(() -> filas(a, R.id.lista_partidasterminadas).isEmpty());
		assertFalse(a.findViewById(R.id.btnborrar).isShown());
		assertEquals(2, filas(a, R.id.lista_movimientosrealizados).size());

		// a refresh that cannot reach the server gives the refresh button back
		sinConexion();
		// Even with no connection the refresh must end with the button shown again and the
		// progress bar hidden.
		pulsa(a, R.id.btnrefrescar);
		espera(() -> a.findViewById(R.id.btnrefrescar).isShown());
		assertFalse(a.findViewById(R.id.progressbar).isShown());
	}

	@Test
	public void creaPartidaAbiertaYOtroSeApunta() {
		principal(ANA);
		CrearPartidaActivity c = abre(CrearPartidaActivity.class);
		Spinner min = (Spinner) c.findViewById(R.id.game_min_rating_spinner);
		Spinner max = (Spinner) c.findViewById(R.id.game_max_rating_spinner);
		// Equal min and max selections are refused with a toast; a range of 2 to 4 opens the
		// confirmation dialog.
		min.setSelection(3);
		max.setSelection(3);
		pulsa(c, R.id.game_letra_crearpartida);
		assertEquals(cadena(R.string.creapartida_minimo), toast());
		min.setSelection(2);
		max.setSelection(4);
		pulsa(c, R.id.game_letra_crearpartida);
		esperaAviso();
		pulsaDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(c.isFinishing());
		assertEquals(List.of("1:" + cadena(R.string.la_esperandojugador)), filas(principal(ANA), R.id.lista_movimientosrealizados));

		// Luis (1000) joins it from his list with no games
		AngrySticksActivity l = principal(LUIS);
		// With no games of his own, LUIS's first pending row opens the list of open games.
		pulsaFila(l, R.id.lista_movimientospendientes, 0);
		Activity abiertas = siguiente(l);
		ListView lista = (ListView) abiertas.findViewById(R.id.lista_partidasabiertas);
		espera(() -> lista.getAdapter() != null);
		assertEquals(1, lista.getAdapter().getCount());
		// Joining finishes that list and shows the joined toast; both players then see game 1 as
		// in play.
		pulsaFila(abiertas, R.id.lista_partidasabiertas, 0);
		espera(abiertas::isFinishing);
		assertEquals(cadena(R.string.text_apuntado_game), toast());
		assertEquals(List.of("1:" + cadena(R.string.la_eljuego)), filas(principal(LUIS), R.id.lista_movimientospendientes));
		assertEquals(List.of("1:" + cadena(R.string.la_eljuego)), filas(principal(ANA), R.id.lista_movimientosrealizados));

		// nothing left to join: the "EMPTY" row
		principal(LUIS);
		PartidasAbiertasActivity vacia = abre(PartidasAbiertasActivity.class);
		ListView l2 = (ListView) vacia.findViewById(R.id.lista_partidasabiertas);
		espera(() -> l2.getAdapter() != null);
		// With nothing to join, the adapter holds a single item whose ID_PARTIDA is "EMPTY".
		assertEquals("EMPTY", ((Map<?, ?>) l2.getAdapter().getItem(0)).get("ID_PARTIDA"));
	}

	@Test
	public void retaAUnOponenteElegido() {
		principal(ANA);
		CrearPartidaActivity c = abre(CrearPartidaActivity.class);
		pulsa(c, R.id.letrabuscarusuarios);
		Activity busca = siguiente(c);
		// The search for "ejemplo" finds the two other players, Carmen first; row 1 is then
		// picked.
		escribe(busca, R.id.buscar_nameonick_edit, "ejemplo");
		pulsa(busca, R.id.buscar_buscar);
		ListView encontrados = (ListView) busca.findViewById(R.id.lista_buscaroponentes);
		espera(() -> encontrados.getAdapter() != null);
		assertEquals(2, encontrados.getAdapter().getCount());
		assertEquals("Carmen", ((Map<?, ?>) encontrados.getAdapter().getItem(0)).get("nombre"));
		pulsaFila(busca, R.id.lista_buscaroponentes, 1);
		// The search screen returns RESULT_OK and stores the pick in GlobalBean; the result is
		// then handed back to the create screen by hand.
		assertEquals(Activity.RESULT_OK, shadowOf(busca).getResultCode());
		assertEquals("100002", GlobalBean.getOponente().getIdFacebook());
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("Luis Pérez", texto(c, R.id.buscar_name_edit));
		// With a chosen opponent the rating range spinners are hidden.
		assertFalse(c.findViewById(R.id.game_min_rating_spinner).isShown());
		pulsa(c, R.id.game_letra_crearpartida);
		esperaAviso();
		assertEquals(List.of("1:" + cadena(R.string.la_esperandosu)), filas(principal(ANA), R.id.lista_movimientosrealizados));

		// Luis is now a recent opponent; past the limit of active games the limit dialog shows
		for (int i = 0; i < 4; i++) {
			juega(ANA, "ACTION", "9", "TIMEMOVE", "3600", "PUNTUA", "true", "MIN", "0", "MAX", "500", "showAds", "NO");
		}
		CrearPartidaActivity c2 = abre(CrearPartidaActivity.class);
		pulsa(c2, R.id.letraoponentesrecientes);
		Activity recientes = siguiente(c2);
		ListView lr = (ListView) recientes.findViewById(R.id.lista_usuariosrecientes);
		espera(() -> lr.getAdapter() != null);
		assertEquals(1, lr.getAdapter().getCount());
		// a row without points, which the list shows without any, still picks the player
		((Map<?, ?>) lr.getAdapter().getItem(0)).remove("puntos");
		// The row's map no longer has "puntos", and picking it gives the opponent 0 points.
		pulsaFila(recientes, R.id.lista_usuariosrecientes, 0);
		assertEquals("100002", GlobalBean.getOponente().getIdFacebook());
		assertEquals(0, GlobalBean.getOponente().getPuntos());
		shadowOf(c2).receiveResult(shadowOf(c2).getNextStartedActivityForResult().intent, shadowOf(recientes).getResultCode(), null);
		assertEquals("Luis Pérez", texto(c2, R.id.buscar_name_edit));
		pulsa(c2, R.id.game_letra_crearpartida);
		// The dialog's message, read through its shadow, must be the limit text.
		assertEquals(cadena(R.string.creapartida_limite), shadowOf(esperaAviso()).getMessage());
	}

	@Test
	public void aceptaYRechazaUnReto() {
		// Two identical challenges give LUIS two pending rows, games 1 and 2.
		juega(ANA, "ACTION", "4", "OPO", sesion(LUIS)[1], "TIMEMOVE", "3600", "PUNTUA", "true", "showAds", "NO");
		juega(ANA, "ACTION", "4", "OPO", sesion(LUIS)[1], "TIMEMOVE", "3600", "PUNTUA", "true", "showAds", "NO");
		AngrySticksActivity l = principal(LUIS);
		assertEquals(List.of("1:" + cadena(R.string.la_esperandotu), "2:" + cadena(R.string.la_esperandotu)),
				filas(l, R.id.lista_movimientospendientes));
		// Option 1 rejects the first row; the wait lasts until one row is left.
		eligeEnMenu(l, 0, 1);
		espera(() -> filas(l, R.id.lista_movimientospendientes).size() == 1);
		// The row's first character is its id, which has one digit here.
		String queda = filas(l, R.id.lista_movimientospendientes).get(0).substring(0, 1);
		assertEquals(2, juega(ANA, "ACTION", "2").split("\n").length);

		// Accepting the row left opens its board with that id, and LUIS moves first, at turn 0.
		eligeEnMenu(l, 0, 0);
		espera(() -> shadowOf(l).peekNextStartedActivity() != null);
		Activity t = siguiente(l);
		assertEquals(queda, t.getIntent().getStringExtra(TableroActivity.ID_PARTIDA));
		assertEquals(0, tablero(t).getPartida().getTurno());
	}

	/** Presses an option (0 accept, 1 reject) of the row's pop-up menu. */
	private static void eligeEnMenu(Activity a, int fila, int opcion) {
		pulsaFila(a, R.id.lista_movimientospendientes, fila);
		// The menu is the latest PopupWindow the application showed; its R.id.tracks group holds
		// the options in order.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(opcion).performClick();
		// Idling runs the option's posted work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leeLasCadenasDelTablero() {
		String id = partidaEnJuego();
		// Each LASTMOVE holds five orientation|i|j triples, which index huecos the same way the
		// check below does.
		juega(LUIS, "ACTION", "1", "PARTIDA", id, "LASTMOVE", "0|2|0|1|2|0|0|3|0|1|2|1|0|2|1", "PUNTOS", "4");
		juega(ANA, "ACTION", "1", "PARTIDA", id, "LASTMOVE", "0|0|4|0|11|4|1|3|7|1|10|11|1|0|0", "PUNTOS", "0");
		Partida p = tablero(LUIS, id).getPartida();
		int[][] viejos = { { 0, 2, 0 }, { 1, 2, 0 }, { 0, 3, 0 }, { 1, 2, 1 }, { 0, 2, 1 } };
		int[][] ultimos = { { 0, 0, 4 }, { 0, 11, 4 }, { 1, 3, 7 }, { 1, 10, 11 }, { 1, 0, 0 } };
		for (int[][] grupo : new int[][][] { viejos, ultimos }) {
			for (int[] h : grupo) {
				Hueco hueco = p.huecos[h[0]][h[1]][h[2]];
				assertTrue(hueco.isOcupado());
				// Only the sticks of the latest move have eyes; the earlier move's do not.
				assertEquals(grupo == ultimos, hueco.getPalillo().isOjos());
			}
		}
		// Two holes outside both moves stay empty.
		assertFalse(p.huecos[1][3][0].isOcupado() || p.huecos[0][4][7].isOcupado());
		// the tile closed by an earlier move does not score again
		assertEquals(0, p.calculaPuntos(false));
		// The stick at [0][2][0], from the earlier move, is marked as closing its tile.
		assertTrue(p.huecos[0][2][0].getPalillo().isCierra());
	}

	@Test
	public void seRindeYCadaUnoLoVe() {
		String id = partidaEnJuego();
		TableroView v = tablero(LUIS, id);
		Activity a = (Activity) v.getContext();
		// Button 2 opens the surrender screen, whose text for a first surrender is checked next.
		pulsaBoton(v, 2);
		Activity t = siguiente(a);
		assertEquals(cadena(R.string.ta_rendirte) + "\n" + cadena(R.string.ta_rendirte_primer), texto(t, R.id.game_juegas));
		pulsa(t, R.id.chat_send_button);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(t).getResultCode(), null);
		// The board finishes as soon as the result is received.
		assertTrue(a.isFinishing());
		// Polls the game's field 5 on the server so the lists are read only once the server shows
		// the change.
		espera(() -> juega(ANA, "ACTION", "6", "PARTIDA", id).split("\\|")[5].equals("5"));
		// Both rows read the movimientosrestantes view, which holds each side's surrender text.
		assertEquals(List.of(id + ":" + cadena(R.string.la_tehasrendido)),
				filas(principal(LUIS), R.id.lista_partidasterminadas, R.id.movimientosrestantes));
		assertEquals(List.of(id + ":" + cadena(R.string.la_tuoponenteseharendido)),
				filas(principal(ANA), R.id.lista_partidasterminadas, R.id.movimientosrestantes));
	}

	/** Plays the ten moves of a game on the server, Luis first, with the points given per move. */
	private void juegaHastaElFinal(String id, int puntosLuis, int puntosAna) {
		// Each of the ten moves lists five consecutive k as vertical holes 0|k/11|k%11; with n =
		// 2, k runs 10 to 14, from 0|0|10 to 0|1|3, and all fifty holes stay in rows 0 to 4.
		for (int n = 0; n < 10; n++) {
			StringBuilder m = new StringBuilder();
			for (int k = n * 5; k < n * 5 + 5; k++) {
				m.append(k == n * 5 ? "" : "|").append("0|" + k / 11 + "|" + k % 11);
			}
			// Even moves belong to LUIS and odd ones to ANA, each with the same points every time,
			// and each move must answer OK.
			assertEquals("OK", juega(n % 2 == 0 ? LUIS : ANA, "ACTION", "1", "PARTIDA", id, "LASTMOVE", m.toString(),
					"PUNTOS", Integer.toString(n % 2 == 0 ? puntosLuis : puntosAna)));
		}
	}

	/** The dialog the board opens on loading a game that is over. */
	private Activity finDePartida(String email, String id) {
		// Loading an ended game makes the board start its result screen, which siguiente returns.
		Activity a = (Activity) tablero(email, id).getContext();
		return siguiente(a);
	}

	@Test
	public void finDePartidaGanaPierdeEmpataYRevancha() {
		String id = partidaEnJuego();
		// LUIS scores 8 on each of his five moves and ANA 4 on each of hers; the result screens
		// show 12 and -12.
		juegaHastaElFinal(id, 8, 4);
		String puntos = " " + cadena(R.string.ta_puntos);
		assertEquals(cadena(R.string.ta_enhorabuena) + " 12" + puntos, texto(finDePartida(LUIS, id), R.id.game_juegas));
		Activity pierde = finDePartida(ANA, id);
		assertEquals(cadena(R.string.ta_losiento) + " -12" + puntos + "\n\n" + cadena(R.string.ta_otravez), texto(pierde, R.id.game_juegas));
		// Sending from the loser's screen asks for a rematch; the wait polls LUIS's games until a
		// line for game 2 appears.
		pulsa(pierde, R.id.chat_send_button);
		espera(() -> juega(LUIS, "ACTION", "2").contains("\n2|false|1|"));
		assertTrue(juega(LUIS, "ACTION", "2").contains("|1|Ana|"));

		// Accepting game 2 and scoring 5 to 5 per move ends in a draw shown as 0.
		assertEquals("OK", juega(LUIS, "ACTION", "5", "PARTIDA", "2", "ACEPTA", "true"));
		juegaHastaElFinal("2", 5, 5);
		assertEquals(cadena(R.string.ta_empate) + " 0" + puntos, texto(finDePartida(ANA, "2"), R.id.game_juegas));
	}

	@Test
	public void cuentaAtrasHastaExpirar() {
		String id = partidaEnJuego();
		AngrySticksActivity m = principal(LUIS);
		// a board left with Back (destroyed as Android does) counts down no more
		m.openTablero(id);
		// The board is built by hand from the intent that openTablero queued, so its controller
		// can take it through pause, stop and destroy.
		ActivityController<TableroActivity> cerrado = Robolectric.buildActivity(TableroActivity.class,
				shadowOf(m).getNextStartedActivity()).setup();
		TableroView antes = tablero(cerrado.get());
		assertTrue(antes.timethread.isAlive());
		cerrado.pause().stop().destroy();
		// The clock thread must end once the activity is destroyed.
		espera(() -> !antes.timethread.isAlive());

		// Sets the server's count for game 1 before reopening; the board then reads more than 15
		// and at most 20 seconds, with a white header.
		servidor.setSegundos(1, 22);
		m.openTablero(id);
		TableroView v = tablero(siguiente(m));
		Partida p = v.getPartida();
		assertEquals(Color.WHITE, v.dim.p_cabecera_tiempo.getColor());
		assertTrue(p.getSegundos() > 15 && p.getSegundos() <= 20);
		int s = p.getSegundos();
		List<String> cabecera = new ArrayList<>();
		// A Canvas that records drawText lets the test read the header text without checking
		// pixels; the bitmap is 320 by 470.
		v.onDraw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String texto, float x, float y, Paint paint) {
				cabecera.add(texto);
			}
		});
		// The clock may tick between reading s and drawing, so either s or s - 1 is accepted.
		assertTrue(cabecera.contains(GlobalBean.formateaHorasCortas(s)) || cabecera.contains(GlobalBean.formateaHorasCortas(s - 1)));
		// the clock thread counts down first and turns the header red just after
		espera(() -> v.dim.p_cabecera_tiempo.getColor() == Color.RED);
		// Once the header is red the count is between 13 and 15.
		assertTrue(p.getSegundos() <= 15 && p.getSegundos() >= 13);
		// Dropping the count to 1 makes the board expire soon, after which it starts the
		// expired-message screen.
		p.setSegundos(1);
		Activity a = (Activity) v.getContext();
		espera(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(texto(siguiente(a), R.id.game_juegas).startsWith(cadena(R.string.ta_tehaexpirado)));
	}

	/** The resource of the picture on a button's left. */
	private static int arte(Activity a, int boton) {
		// Index 0 of getCompoundDrawables is the left drawable; its shadow gives the resource it
		// was made from.
		return shadowOf(((Button) a.findViewById(boton)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Puts a stick in each hole {orientation, i, j}. */
	private static void llena(Partida p, int[]... huecos) {
		for (int[] h : huecos) {
			// Each stick is new and placed at 0, 0; only the hole it is set into is checked.
			p.huecos[h[0]][h[1]][h[2]].setPalillo(new Palillo(p.res, 0, 0));
		}
	}

	@Test
	public void puntuanLasBaldosasCerradasUnaVez() {
		// A fresh Partida with no server, laid out on a 320 by 470 Dimension.
		Partida p = new Partida(RuntimeEnvironment.getApplication().getResources());
		p.inicializa(new Dimension(320, 470, p.res));
		// the 1x1 tile (2,0): three of its four holes score nothing, the fourth closes it (4 points)
		llena(p, new int[] { 0, 2, 0 }, new int[] { 0, 3, 0 }, new int[] { 1, 2, 0 });
		assertEquals(0, p.calculaPuntos(false));
		llena(p, new int[] { 1, 2, 1 });
		assertEquals(4, p.calculaPuntos(false));
		assertFalse(p.huecos[0][2][0].getPalillo().isCierra());
		// the 3x3 tile (4,4) has twelve holes and is worth 48; both close in one move
		llena(p, new int[] { 0, 4, 4 }, new int[] { 0, 7, 4 }, new int[] { 0, 4, 5 }, new int[] { 0, 7, 5 },
				new int[] { 0, 4, 6 }, new int[] { 0, 7, 6 }, new int[] { 1, 4, 4 }, new int[] { 1, 4, 7 },
				new int[] { 1, 5, 4 }, new int[] { 1, 5, 7 }, new int[] { 1, 6, 4 });
		// Still 4: the earlier false call left tile (2,0) unmarked, so it counts again, while the
		// open 3x3 tile adds nothing.
		assertEquals(4, p.calculaPuntos(false));
		llena(p, new int[] { 1, 6, 7 });
		// With true, both closed tiles add up, 4 + 48 = 52, and their sticks are marked as
		// closing.
		assertEquals(52, p.calculaPuntos(true));
		assertTrue(p.huecos[0][2][0].getPalillo().isCierra() && p.huecos[1][6][7].getPalillo().isCierra());
		// once summed a tile scores no more
		assertEquals(0, p.calculaPuntos(false));
		// A summed tile returns 0; after unsetSumadas it returns 48 once and 0 on the next call.
		assertEquals(0, p.baldosas[4][4].getPuntos());
		p.unsetSumadas();
		assertEquals(48, p.baldosas[4][4].getPuntos());
		assertEquals(0, p.baldosas[4][4].getPuntos());
	}
}
