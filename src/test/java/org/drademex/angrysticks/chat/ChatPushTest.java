package org.drademex.angrysticks.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.PruebaBase;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.login.LoginActivity;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.tablero.TransparentActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.listview.BadgeView;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-game chat, the push registration and the routing of push messages. */
public class ChatPushTest extends PruebaBase {

	/** Login answers (token|id|...|email at 5) of the app's user Ana and of her opponent Luis. */
	private String[] ana, luis;

	@Before
	public void limpiaBorrador() {
		ChatActivity.texto = null;
	}

	/** A form POST to the server stand-in, as the other player's phone (or the test) would send it. */
	private static String post(String[] s, String uri, String... campos) {
		String[] todo = new String[campos.length + 6];
		System.arraycopy(new String[] { uri.equals("GameServlet") && campos[1].equals("20") ? "FROM" : "ID", s[1],
				"token", s[0], "email", s[5] }, 0, todo, 0, 6);
		System.arraycopy(campos, 0, todo, 6, campos.length);
		return post(uri, todo);
	}

	private static String[] sesion(String email, String password) {
		return post("LoginServlet", "email", email, "password", password).split("\\|");
	}

	private static String juego(String[] s, String... campos) {
		return post(s, "GameServlet", campos);
	}

	/** Unread chat lines of player s in game 1 (NOREADMSJ of ACTION 6). */
	private static String noLeidos(String[] s) {
		return juego(s, "ACTION", "6", "PARTIDA", "1").split("\\|")[19];
	}

	/** Game 1: Ana challenges Luis and he accepts, so Luis moves first. */
	private void partida() {
		ana = sesion("ana@ejemplo.test", "ana123");
		luis = sesion("luis@ejemplo.test", "luis123");
		assertEquals("OK", juego(ana, "ACTION", "4", "OPO", "2", "TIMEMOVE", "3600", "PUNTUA", "false"));
		assertEquals("OK", juego(luis, "ACTION", "5", "PARTIDA", "1", "ACEPTA", "true"));
	}

	/** The main screen of player s, started with his login stored, with its lists loaded. */
	private static AngrySticksActivity principal(String[] s) {
		ConfiguracionManager conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		conf.setDatosLogin(String.join("|", s));
		conf.setLogado(true);
		AngrySticksActivity p = abre(AngrySticksActivity.class);
		espera(() -> lista(p, R.id.lista_movimientosrealizados).getAdapter() != null);
		return p;
	}

	private static ListView lista(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> fila(ListView l) {
		return (HashMap<String, String>) l.getAdapter().getItem(0);
	}

	/** Opens game 1 from Ana's list (while it is Luis's turn: "moves by others") and waits for the board. */
	private static TableroActivity tablero(AngrySticksActivity p) {
		return tablero(p, R.id.lista_movimientosrealizados);
	}

	private static TableroActivity tablero(AngrySticksActivity p, int lista) {
		ListView l = lista(p, lista);
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		TableroActivity t = (TableroActivity) siguiente(p);
		espera(() -> GlobalBean.getOponente().getId() == 2);
		return t;
	}

	/** Touches the board's chat button (the fourth of the bottom bar). */
	private static ChatActivity chatDelTablero(TableroActivity t) {
		t.getTableroview().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				GlobalBean.getDim().percentWidth(90.63f), GlobalBean.getDim().botonesHeight, 0));
		return (ChatActivity) siguiente(t);
	}

	private static List<String> lineas(ChatActivity chat) {
		ListView l = lista(chat, R.id.chatListView);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			ChatComment c = (ChatComment) l.getAdapter().getItem(i);
			r.add((c.left ? "<" : ">") + c.comment);
		}
		return r;
	}

	/** Runs the services the app started, as Android would (GCM's intents reach GCMIntentService). */
	private static void entrega() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a push message as GCM does: a RECEIVE intent with extra "msg" started at GCMIntentService. */
	private static void push(String msg) {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
				.putExtra("msg", msg));
		entrega();
	}

	private static Notification notificacion() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	@Test
	public void chatDesdeElTablero() {
		partida();
		juego(luis, "ACTION", "20", "TO", "1", "MSJ", "hola", "PARTIDA", "1");
		TableroActivity t = tablero(principal(ana));
		assertEquals("+1", t.badge.getText().toString());
		assertEquals(View.VISIBLE, t.badge.getVisibility());

		ChatActivity chat = chatDelTablero(t);
		assertEquals(View.GONE, t.badge.getVisibility());
		espera(() -> noLeidos(ana).equals("0"));

		// button and Enter send at once; an empty text sends nothing
		escribe(chat, R.id.chatEditText1, "que tal");
		pulsa(chat, R.id.chat_send_button);
		assertEquals(List.of(">que tal"), lineas(chat));
		EditText et = (EditText) chat.findViewById(R.id.chatEditText1);
		et.setText("bien");
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", et.getText().toString());
		pulsa(chat, R.id.chat_send_button);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(List.of(">que tal", ">bien"), lineas(chat));
		espera(() -> noLeidos(luis).equals("2") && ChatUtils.getsChatHistoryDB(chat, 2).size() == 2);
		esperaUnRato();
		assertEquals("2", noLeidos(luis));

		// a line the server does not get leaves the list, is not kept as sent, and the user is told
		sinConexion();
		escribe(chat, R.id.chatEditText1, "perdida");
		pulsa(chat, R.id.chat_send_button);
		espera(() -> ShadowToast.showedToast(cadena(R.string.text_message_ko)));
		assertEquals(List.of(">que tal", ">bien"), lineas(chat));
		assertEquals(2, ChatUtils.getsChatHistoryDB(chat, 2).size());
		System.setProperty("angrysticks.servidor", servidor.getUrl());

		// reopening the chat with Luis shows the history
		assertEquals(List.of(">que tal", ">bien"), lineas(chatDelTablero(t)));

		// Luis's list row shows his 2 unread lines
		ListView pendientes = lista(principal(luis), R.id.lista_movimientospendientes);
		BadgeView b = insignia(pendientes.getAdapter().getView(0, null, pendientes));
		assertEquals("+2", b.getText().toString());
		assertEquals(View.VISIBLE, b.getVisibility());
	}

	@Test
	public void chatDesdeElDialogo() {
		partida();
		juego(luis, "ACTION", "20", "TO", "1", "MSJ", "hola", "PARTIDA", "1");
		juego(luis, "ACTION", "3", "PARTIDA", "1");
		Activity dialogo = siguiente(tablero(principal(ana), R.id.lista_partidasterminadas));
		assertTrue(dialogo instanceof TransparentActivity);
		BadgeView b = insignia((View) dialogo.findViewById(R.id.chat_button).getParent());
		assertEquals("+1", b.getText().toString());
		pulsa(dialogo, R.id.chat_button);
		assertEquals(View.GONE, b.getVisibility());
		Activity chat = siguiente(dialogo);
		assertTrue(chat instanceof ChatActivity);
		espera(() -> noLeidos(ana).equals("0"));
	}

	@Test
	public void registroPush() {
		ana = sesion("ana@ejemplo.test", "ana123");
		AngrySticksActivity p = principal(ana);
		entrega();
		String id = GCMRegistrar.getRegistrationId(p);
		assertFalse(id.isEmpty());
		assertEquals(id, servidor.getRegId(1));

		// with an id stored, the next start only reports it again
		post(ana, "GCMServlet", "ACTION", "DESREGISTRAR");
		assertEquals("", servidor.getRegId(1));
		principal(ana);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		espera(() -> id.equals(servidor.getRegId(1)));
		assertEquals(id, GCMRegistrar.getRegistrationId(p));
	}

	@Test
	public void pushConElChatAbierto() {
		partida();
		TableroActivity t = tablero(principal(ana));
		ChatActivity chat = chatDelTablero(t);
		push("CHAT|2|hola|Luis|1");
		assertEquals(List.of("<hola"), lineas(chat));
		assertEquals(1, ChatUtils.getsChatHistoryDB(chat, 2).size());
		// a line from someone else is only stored
		push("CHAT|3|buenas|Carmen|1");
		assertEquals(List.of("<hola"), lineas(chat));
		assertEquals("buenas", ChatUtils.getsChatHistoryDB(chat, 3).get(0).comment);

		// a move in this game closes the chat and the board receives it
		juego(luis, "ACTION", "1", "PARTIDA", "1", "PUNTOS", "0", "LASTMOVE", "0|0|0|0|0|1|0|0|2|0|0|3|0|0|4");
		push("AS|3|1|Luis|0");
		assertTrue(chat.isFinishing());
		espera(() -> t.getTableroview().getPartida().getTurno() == 0);

		// with the board gone and its chat still open, game events leave the chat as it is
		ChatActivity otro = chatDelTablero(t);
		GCMIntentService.tablero_activity = null; // what the board's onDestroy does
		for (String evento : new String[] { "AS|2|1|true|Luis", "AS|3|1|Luis|0", "AS|4|1|Luis", "AS|7|1|Luis",
				"AS|8|1|true|Luis", "AS|9|Luis|900" }) {
			push(evento);
		}
		assertFalse(otro.isFinishing());
	}

	@Test
	public void dialogoCerradoTrasAbrirseOtro() {
		principal(sesion("ana@ejemplo.test", "ana123")); // the main screen sets up what the dialog uses
		GlobalBean.getParametrosActivity().setTexto("Has hecho 3 puntos");
		GlobalBean.getParametrosActivity().setBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		// Android pauses a screen before the next one resumes, and destroys it after
		ActivityController<TransparentActivity> primero = Robolectric.buildActivity(TransparentActivity.class).setup().pause();
		TransparentActivity segundo = abre(TransparentActivity.class);
		primero.stop().destroy();
		assertEquals(segundo, GCMIntentService.post_activity);
		GlobalBean.getParametrosActivity().limpia();
	}

	@Test
	public void pushConElTableroAbierto() {
		partida();
		TableroActivity t = tablero(principal(ana));
		push("CHAT|2|hola|Luis|1");
		assertEquals("+1", t.badge.getText().toString());
		assertEquals(View.VISIBLE, t.badge.getVisibility());
		push("CHAT|3|buenas|Carmen|1");
		assertEquals("+1", t.badge.getText().toString());
		assertEquals("hola", ChatUtils.getsChatHistoryDB(t, 2).get(0).comment);
		assertEquals("buenas", ChatUtils.getsChatHistoryDB(t, 3).get(0).comment);

		// an event of another game leaves the board; one of this game refreshes it
		juego(luis, "ACTION", "1", "PARTIDA", "1", "PUNTOS", "0", "LASTMOVE", "0|0|0|0|0|1|0|0|2|0|0|3|0|0|4");
		push("AS|3|7|Carmen|0");
		esperaUnRato();
		assertEquals(1, t.getTableroview().getPartida().getTurno());
		push("AS|3|1|Luis|0");
		espera(() -> t.getTableroview().getPartida().getTurno() == 0);
		juego(luis, "ACTION", "3", "PARTIDA", "1");
		push("AS|4|1|Luis");
		espera(() -> shadowOf(t).peekNextStartedActivity() != null);
		assertTrue(siguiente(t) instanceof TransparentActivity);
	}

	@Test
	public void pushConLaListaAbierta() {
		partida();
		AngrySticksActivity p = principal(ana);
		juego(luis, "ACTION", "20", "TO", "1", "MSJ", "hola", "PARTIDA", "1");
		push("CHAT|2|hola|Luis|1");
		espera(() -> "1".equals(fila(lista(p, R.id.lista_movimientosrealizados)).get("NOREADMSJ")));
		assertEquals("hola", ChatUtils.getsChatHistoryDB(p, 2).get(0).comment);

		String[] carmen = sesion("carmen@ejemplo.test", "carmen123");
		juego(carmen, "ACTION", "4", "OPO", "1", "TIMEMOVE", "3600", "PUNTUA", "false");
		push("AS|0|Carmen");
		espera(() -> "Carmen".equals(fila(lista(p, R.id.lista_movimientospendientes)).get("NOMBRE")));
	}

	@Test
	public void pushEnOtraPantalla() {
		LoginActivity login = abre(LoginActivity.class);
		push("CHAT|2|hola|Luis|2");
		assertEquals("Chat: 2 mensajes sin leer", toast());
		assertEquals("hola", ChatUtils.getsChatHistoryDB(login, 2).get(0).comment);
		// each event shows its own text with the player's name
		Object[][] eventos = { { "AS|0|Luis", R.string.notify_initgame }, { "AS|1|true|Luis", R.string.notify_acceptgame },
				{ "AS|1|false|Luis", R.string.notify_rechazagame }, { "AS|2|1|true|Luis", R.string.notify_expiregame },
				{ "AS|2|1|false|Luis", R.string.notify_expiregame_other }, { "AS|3|1|Luis|5", R.string.notify_gameby },
				{ "AS|4|1|Luis", R.string.notify_seharendido }, { "AS|5|true|Luis", R.string.notify_lehacaducado },
				{ "AS|5|false|Luis", R.string.notify_noaceptado }, { "AS|6|Luis", R.string.notify_apuntado },
				{ "AS|7|1|Luis", R.string.notify_finalizo }, { "AS|8|1|true|Luis", R.string.notify_alnohacer },
				{ "AS|8|1|false|Luis", R.string.notify_nohahecho }, { "AS|9|Luis|900", R.string.notify_en15min } };
		for (Object[] e : eventos) {
			push((String) e[0]);
			assertTrue(e[0] + ": " + toast(), toast().contains("Luis") && toast().contains(cadena((Integer) e[1])));
		}
		assertNull(notificacion());
	}

	@Test
	public void pushSinPantalla() {
		push("CHAT|2|hola|Luis|3");
		Notification n = notificacion();
		assertEquals("3 mensajes sin leer", shadowOf(n).getContentTitle().toString());
		assertEquals("hola", shadowOf(n).getContentText().toString());
		push("AS|3|1|Luis|5");
		assertEquals("Luis ha jugado 5 puntos", shadowOf(notificacion()).getContentText().toString());

		// an unknown event notifies even with a screen showing
		LoginActivity login = abre(LoginActivity.class);
		assertEquals("hola", ChatUtils.getsChatHistoryDB(login, 2).get(0).comment);
		push("AS|12|Aviso del servidor");
		assertEquals("Aviso del servidor", shadowOf(notificacion()).getContentText().toString());
	}
}
