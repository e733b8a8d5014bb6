// Stand-in for the game's server: see the class comment.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the game's server (its servlets) and for the Facebook Graph paths the
 * app's Facebook stand-in calls. Plain com.sun.net.httpserver on 127.0.0.1, state in memory,
 * starting data from a text file (default "stubs/server/datos.properties", against the working
 * directory). Answers the app's protocol: form POSTs, text/plain in ISO-8859-1,
 * fields joined with "|" (a missing Facebook id is "0"); graph/ paths answer JSON in UTF-8 and
 * graph/ID/picture a placeholder PNG. The help pages (instrucciones_, terminos_, privacidad_ and
 * otrosjuegos_LANGUAGE.html) are placeholder HTML pages whose title names the page.
 * <p>
 * Game rules: the challenger or creator is player 0. A challenge (ACTION 4) is state 1 until the
 * other accepts (state 2, he moves first) or rejects (removed); an open game (ACTION 9) is state 7
 * until someone whose rating is within MIN..MAX joins (state 2, the joiner moves first). A move
 * turns the last move's 'M' into 'O', marks its five holes 'M', adds PUNTOS to the mover's score
 * (and LASTPOINT) and passes the turn; the move numbered num_jugadas (data file) ends the game
 * (state 0). Each turn lasts TIMEMOVE seconds; a turn whose time ran out is expired (state 3) at
 * the next GameServlet call. Surrender is state 5. When the game scores (PUNTUA), the loser gives
 * the winner k = 10 + (loser's rating - winner's rating) / 100 rating points, k within 1..20
 * (never below 0 rating); a draw moves nothing. PUNTOS_OBT is each player's change.
 * Every login gives the user a new token; a call that carries a token (and every session call)
 * with a token that is not current answers TOKEN_INACTIVE. With MAINTENANCE=YES every call but
 * ParamServlet answers MAINTENANCE_MODE.
 * <p>
 * Hooks for tests: {@link #setParametro(String, String)} changes a parameter of ParamServlet
 * (e.g. MAINTENANCE, MIN_VER); {@link #setSegundos(int, int)} sets the seconds left in a game's
 * current turn (0 makes it expire at the next call); {@link #getRegId(int)} reads a user's push
 * registration id; {@link #getPublicaciones()} counts the Facebook posts; {@link #setFacebookMe(String)}
 * changes the profile "me" (a field left empty is not in its JSON); {@link #reinicia()} starts
 * again from the data file.
 */
public class Servidor {

	static final String DATOS = "stubs/server/datos.properties";
	static final int PUNTOS_INICIALES = 1000;

	static class Usuario {
		int id, puntos;
		String email, pass, nombre, ap1, ap2, pais = "", codPais = "", comAut = "", ciudad = "",
				pueblo = "", cp = "", partAuto = "y", idFacebook = "0", token = "", regId = "";
	}

	static class Partida {
		int id, estado, turno, jugada = 1, numJugadas, tiempo, min, max, ultimosPuntos;
		int[] jugadores = new int[2], puntos = new int[2], obtenidos = new int[2], noLeidos = new int[2];
		boolean[] oculta = new boolean[2];
		boolean puntua;
		long inicioTurno, ultimaAct;
		char[] vertical = "-".repeat(132).toCharArray(), horizontal = "-".repeat(132).toCharArray();

		int indice(int idUsuario) {
			return jugadores[0] == idUsuario ? 0 : jugadores[1] == idUsuario ? 1 : -1;
		}
	}

	private final HttpServer http;
	private final Map<String, String> parametros = new LinkedHashMap<>();
	private final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
	private final Map<Integer, Partida> partidas = new LinkedHashMap<>();
	private String[] facebookMe;
	private final List<String[]> facebookAmigos = new ArrayList<>();
	private int maxPartidas = 5, numJugadas = 10, sigUsuario = 1, sigPartida = 1, sigPost = 1;
	private final String datos;

	public Servidor(int port) throws IOException {
		this(port, DATOS);
	}

	public Servidor(int port, String datos) throws IOException {
		this.datos = datos;
		carga(datos);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", ex -> atiende(ex));
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public static void main(String[] a) throws IOException {
		Servidor s = new Servidor(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
		s.start();
		System.out.println("Servidor en " + s.getUrl());
	}

	/** Test hook: forgets every change and starts again from the data file. */
	public synchronized void reinicia() throws IOException {
		parametros.clear();
		usuarios.clear();
		partidas.clear();
		facebookAmigos.clear();
		sigUsuario = sigPartida = sigPost = 1;
		carga(datos);
	}

	/** Test hook: sets a parameter that ParamServlet sends. */
	public synchronized void setParametro(String nombre, String valor) {
		parametros.put(nombre, valor);
	}

	/** Test hook: the current turn of game partida has segundos left (0: expires at the next call). */
	public synchronized void setSegundos(int partida, int segundos) {
		Partida p = partidas.get(partida);
		p.inicioTurno = System.currentTimeMillis() - (p.tiempo - segundos) * 1000L;
	}

	/** Test hook: the push registration id the server holds for user usuario ("" when none). */
	public synchronized String getRegId(int usuario) {
		return usuarios.get(usuario).regId;
	}

	/** Test hook: the Facebook profile "me", as in the data file (an empty field is not shared). */
	public synchronized void setFacebookMe(String me) {
		facebookMe = me.split("\\|", -1);
	}

	/** Test hook: the posts made on Facebook so far (me/photos and stream.publish). */
	public synchronized int getPublicaciones() {
		return sigPost - 1;
	}

	private void carga(String fichero) throws IOException {
		for (String linea : Files.readAllLines(Path.of(fichero), UTF_8)) {
			int i = linea.indexOf('=');
			if (linea.trim().startsWith("#") || i < 0) {
				continue;
			}
			String k = linea.substring(0, i).trim(), v = linea.substring(i + 1).trim();
			String[] c = v.split("\\|");
			if (k.startsWith("param.")) {
				parametros.put(k.substring(6), v);
			} else if (k.startsWith("usuario.")) {
				Usuario u = new Usuario();
				u.id = Integer.parseInt(k.substring(8));
				u.email = c[0]; u.pass = c[1]; u.nombre = c[2]; u.ap1 = c[3]; u.ap2 = c[4];
				u.codPais = c[5]; u.puntos = Integer.parseInt(c[6]); u.idFacebook = c[7];
				if (c.length > 10) {
					u.comAut = c[8]; u.ciudad = c[9]; u.pueblo = c[10];
				}
				usuarios.put(u.id, u);
				sigUsuario = Math.max(sigUsuario, u.id + 1);
			} else if (k.equals("facebook.me")) {
				facebookMe = c;
			} else if (k.startsWith("facebook.amigo.")) {
				facebookAmigos.add(c);
			} else if (k.equals("max_partidas")) {
				maxPartidas = Integer.parseInt(v);
			} else if (k.equals("num_jugadas")) {
				numJugadas = Integer.parseInt(v);
			}
		}
	}

	private synchronized void atiende(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath().substring(1);
			if (ruta.startsWith("graph/")) {
				graph(ex, ruta.substring(6), formulario(ex, UTF_8));
			} else if (ruta.matches("(instrucciones|terminos|privacidad|otrosjuegos)_[^/]*\\.html")) {
				String pagina = "<html><head><title>" + ruta + "</title></head><body><h1>" + ruta + "</h1></body></html>";
				responde(ex, 200, pagina.getBytes(UTF_8), "text/html; charset=UTF-8");
			} else {
				responde(ex, 200, servlet(ruta, formulario(ex, ISO_8859_1)).getBytes(ISO_8859_1),
						"text/plain; charset=ISO-8859-1");
			}
		} catch (Exception e) {
			e.printStackTrace();
			responde(ex, 500, ("-1|" + e).getBytes(ISO_8859_1), "text/plain; charset=ISO-8859-1");
		} finally {
			ex.close();
		}
	}

	/** Form fields of the body and the query; the first value of a repeated name wins. */
	private static Map<String, String> formulario(HttpExchange ex, Charset cs) throws IOException {
		String datos = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		if (ex.getRequestURI().getRawQuery() != null) {
			datos = ex.getRequestURI().getRawQuery() + "&" + datos;
		}
		Map<String, String> f = new HashMap<>();
		for (String par : datos.split("&")) {
			int i = par.indexOf('=');
			if (!par.isEmpty()) {
				f.putIfAbsent(URLDecoder.decode(i < 0 ? par : par.substring(0, i), cs),
						i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), cs));
			}
		}
		return f;
	}

	private static void responde(HttpExchange ex, int codigo, byte[] cuerpo, String tipo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	/** Paths that act for the logged-in user: they need a current token. */
	private static final Set<String> CON_SESION = Set.of("UpdateUserServlet", "VincularUsuarioServlet",
			"DesVincularUsuarioServlet", "GameServlet", "GCMServlet", "InvitarAmigosServlet", "FiltrarAmigosFacebookServlet");

	private String servlet(String ruta, Map<String, String> f) {
		if (ruta.equals("ParamServlet")) {
			return "OK\n" + String.join("|", parametros.keySet()) + "\n" + String.join("|", parametros.values());
		}
		if ("YES".equals(parametros.get("MAINTENANCE"))) {
			return "MAINTENANCE_MODE";
		}
		Usuario yo = porToken(f.get("token"));
		if (yo == null && (f.containsKey("token") || CON_SESION.contains(ruta))) {
			return "TOKEN_INACTIVE";
		}
		switch (ruta) {
		case "LoginServlet": return login(f);
		case "CreateUserServlet": return creaUsuario(f);
		case "RememberPassServlet": return porEmail(f.get("email")) != null ? "0" : "-1";
		case "UpdateUserServlet": return actualizaUsuario(yo, f);
		case "VincularUsuarioServlet": return vincula(yo, f);
		case "DesVincularUsuarioServlet": yo.idFacebook = "0"; return "OK";
		case "GameServlet": return juego(f);
		case "GCMServlet": yo.regId = "REGISTRAR".equals(f.get("ACTION")) ? f.get("REGID") : ""; return "OK";
		case "InvitarAmigosServlet": return "OK";
		case "RankingServlet": return ranking();
		case "BuscarUsuarioServlet": return buscar(entero(f.get("id")), f.getOrDefault("nombre", ""));
		case "BuscarUsuarioRecienteServlet": return recientes(entero(f.get("id")));
		case "FiltrarAmigosFacebookServlet": return filtraAmigos(f.getOrDefault("filtro", ""));
		default: return "-1|Ruta desconocida: " + ruta;
		}
	}

	// --- Usuarios ---

	private Usuario porToken(String token) {
		return usuarios.values().stream().filter(u -> !u.token.isEmpty() && u.token.equals(token)).findFirst().orElse(null);
	}

	private Usuario porEmail(String email) {
		return usuarios.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	/** Text of a form field that goes into answers: without the protocol's separators. */
	private static String limpio(Map<String, String> f, String campo) {
		return f.getOrDefault(campo, "").replaceAll("[|\r\n]", " ").replace("<br/>", " ").trim();
	}

	private static int entero(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Takes the location HiloHtml sends, when it knows one. */
	private static void ubica(Usuario u, Map<String, String> f) {
		if (!limpio(f, "cod_pais").isEmpty()) {
			u.pais = limpio(f, "pais"); u.codPais = limpio(f, "cod_pais"); u.comAut = limpio(f, "com_aut");
			u.ciudad = limpio(f, "ciudad"); u.pueblo = limpio(f, "pueblo"); u.cp = limpio(f, "cp");
		}
	}

	private String login(Map<String, String> f) {
		Usuario u = porEmail(f.get("email"));
		if (u == null || !u.pass.equals(f.getOrDefault("password", ""))) {
			return "-1|Usuario o contraseña incorrectos";
		}
		ubica(u, f);
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u.token + "|" + u.id + "|" + u.nombre + "|" + u.ap1 + "|" + u.ap2 + "|" + u.email + "|" + u.pass + "|"
				+ u.pais + "|" + u.codPais + "|" + u.comAut + "|" + u.ciudad + "|" + u.pueblo + "|" + u.cp + "|"
				+ u.partAuto + "|" + u.puntos + "|" + u.idFacebook;
	}

	/** From the sign-up form, or (with id_facebook) from the Facebook login: links an existing user. */
	private String creaUsuario(Map<String, String> f) {
		String email = limpio(f, "email"), idFacebook = limpio(f, "id_facebook");
		if (email.isEmpty()) {
			return "-1|Faltan datos del usuario";
		}
		Usuario u = porEmail(email);
		if (u != null && idFacebook.isEmpty()) {
			return "-1|Ya existe un usuario con ese email";
		}
		if (u == null) {
			u = new Usuario();
			u.id = sigUsuario++;
			u.email = email; u.nombre = limpio(f, "nombre"); u.ap1 = limpio(f, "apellido1"); u.ap2 = limpio(f, "apellido2");
			u.puntos = PUNTOS_INICIALES;
			usuarios.put(u.id, u);
		}
		u.pass = f.getOrDefault("password", "");
		if (!idFacebook.isEmpty()) {
			u.idFacebook = idFacebook;
		}
		ubica(u, f);
		return "OK|" + u.email;
	}

	private String actualizaUsuario(Usuario yo, Map<String, String> f) {
		Usuario otro = porEmail(limpio(f, "email"));
		if (limpio(f, "email").isEmpty() || (otro != null && otro != yo)) {
			return "-1|Email no válido o ya usado";
		}
		yo.email = limpio(f, "email"); yo.nombre = limpio(f, "nombre"); yo.ap1 = limpio(f, "apellido1");
		yo.ap2 = limpio(f, "apellido2"); yo.pass = f.getOrDefault("password", yo.pass);
		yo.partAuto = f.getOrDefault("partauto", yo.partAuto);
		ubica(yo, f);
		return "OK";
	}

	private String vincula(Usuario yo, Map<String, String> f) {
		String idFacebook = limpio(f, "id_facebook");
		if (idFacebook.isEmpty() || usuarios.values().stream().anyMatch(u -> u != yo && u.idFacebook.equals(idFacebook))) {
			return "-1|Cuenta de Facebook ya vinculada";
		}
		yo.idFacebook = idFacebook;
		yo.nombre = limpio(f, "nombre").isEmpty() ? yo.nombre : limpio(f, "nombre");
		return "OK";
	}

	private static String filaUsuario(Usuario u) {
		return u.id + "|" + u.nombre + "|" + u.ap1 + "|" + u.ap2 + "|" + u.email + "|" + u.codPais + "|" + u.comAut + "|"
				+ u.ciudad + "|" + u.pueblo + "|ANGRYSTICKS|" + u.puntos + "|" + u.idFacebook;
	}

	private String buscar(int id, String texto) {
		String t = texto.trim().toLowerCase();
		List<String> filas = new ArrayList<>();
		for (Usuario u : usuarios.values()) {
			if (u.id != id && (u.nombre + " " + u.ap1 + " " + u.ap2 + " " + u.email).toLowerCase().contains(t)) {
				filas.add(filaUsuario(u));
			}
		}
		return String.join("<br/>", filas);
	}

	private String recientes(int id) {
		Set<String> filas = new LinkedHashSet<>();
		partidas.values().stream().sorted(Comparator.comparingLong((Partida p) -> -p.ultimaAct))
				.filter(p -> p.indice(id) >= 0 && p.jugadores[1 - p.indice(id)] != 0)
				.forEach(p -> filas.add(filaUsuario(usuarios.get(p.jugadores[1 - p.indice(id)]))));
		return String.join("<br/>", filas);
	}

	private String ranking() {
		List<Usuario> orden = new ArrayList<>(usuarios.values());
		orden.sort(Comparator.comparingInt((Usuario u) -> -u.puntos));
		List<String> filas = new ArrayList<>();
		for (Usuario u : orden) {
			filas.add((filas.size() + 1) + "|" + u.id + "|" + u.nombre + "|" + u.ap1 + "|" + u.ap2 + "|" + u.puntos + "|"
					+ u.codPais + "|" + u.comAut + "|" + u.ciudad + "|" + u.pueblo + "|" + u.idFacebook);
		}
		return String.join("<br/>", filas);
	}

	private String filtraAmigos(String filtro) {
		Set<String> ids = new HashSet<>(Arrays.asList(filtro.split("\\|")));
		List<String> filas = new ArrayList<>();
		for (Usuario u : usuarios.values()) {
			if (!"0".equals(u.idFacebook) && ids.contains(u.idFacebook)) {
				filas.add(u.id + "|" + u.nombre + "|" + u.puntos + "|" + u.idFacebook);
			}
		}
		return String.join("<br/>", filas);
	}

	// --- Partidas ---

	private static String hms(long s) {
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** Seconds left to the player who moves: the full move time before the game starts. */
	private static long restante(Partida p) {
		if (p.estado == 2) {
			return Math.max(0, (p.inicioTurno + p.tiempo * 1000L - System.currentTimeMillis()) / 1000);
		}
		return p.estado == 1 || p.estado == 7 ? p.tiempo : 0;
	}

	/** The opponent of player yo; in an open game without one, the player himself. */
	private Usuario oponente(Partida p, int yo) {
		return usuarios.get(p.jugadores[1 - yo] != 0 ? p.jugadores[1 - yo] : p.jugadores[yo]);
	}

	private void termina(Partida p, int estado, int perdedor) {
		p.estado = estado;
		if (p.puntua && perdedor >= 0) {
			Usuario pe = usuarios.get(p.jugadores[perdedor]), ga = usuarios.get(p.jugadores[1 - perdedor]);
			int k = Math.min(pe.puntos, Math.max(1, Math.min(20, 10 + (pe.puntos - ga.puntos) / 100)));
			pe.puntos -= k;
			ga.puntos += k;
			p.obtenidos[perdedor] = -k;
			p.obtenidos[1 - perdedor] = k;
		}
	}

	private void revisaCaducadas() {
		for (Partida p : partidas.values()) {
			if (p.estado == 2 && System.currentTimeMillis() >= p.inicioTurno + p.tiempo * 1000L) {
				termina(p, 3, p.turno);
			}
		}
	}

	private long activas(int id) {
		return partidas.values().stream().filter(p -> p.indice(id) >= 0 && (p.estado == 1 || p.estado == 2 || p.estado == 7)).count();
	}

	private String juego(Map<String, String> f) {
		revisaCaducadas();
		int accion = entero(f.get("ACTION"));
		Usuario u = usuarios.get(entero(f.get(accion == 20 ? "FROM" : "ID")));
		if (u == null) {
			return "-1|Usuario desconocido";
		}
		Partida p = partidas.get(entero(f.get("PARTIDA")));
		int yo = p == null ? -1 : p.indice(u.id);
		long ahora = System.currentTimeMillis();
		switch (accion) {
		case 2: {
			StringBuilder sb = new StringBuilder("OK|" + u.puntos);
			partidas.values().stream().sorted(Comparator.comparingLong((Partida q) -> -q.ultimaAct))
					.filter(q -> q.indice(u.id) >= 0 && !q.oculta[q.indice(u.id)])
					.forEach(q -> sb.append('\n').append(filaLista(q, q.indice(u.id))));
			return sb.toString();
		}
		case 6:
			return yo < 0 ? "-1|Partida desconocida" : filaPartida(p, yo);
		case 1:
			return mueve(p, yo, f);
		case 4:
		case 9: {
			Usuario opo = usuarios.get(entero(f.get("OPO")));
			int tiempo = entero(f.get("TIMEMOVE"));
			if (tiempo <= 0 || (accion == 4 && (opo == null || opo == u))) {
				return "-1|Datos de la partida incorrectos";
			}
			if ("YES".equals(f.get("showAds")) && activas(u.id) >= maxPartidas) {
				return "MAX_PAR_X_USU";
			}
			Partida n = new Partida();
			n.id = sigPartida++;
			n.estado = accion == 4 ? 1 : 7;
			n.jugadores[0] = u.id;
			n.jugadores[1] = accion == 4 ? opo.id : 0;
			n.tiempo = tiempo;
			n.puntua = "true".equals(f.get("PUNTUA"));
			n.min = accion == 9 ? Math.max(0, entero(f.get("MIN"))) : 0;
			n.max = accion == 9 ? Math.max(0, entero(f.get("MAX"))) : 0;
			n.numJugadas = numJugadas;
			n.inicioTurno = n.ultimaAct = ahora;
			partidas.put(n.id, n);
			return "OK";
		}
		case 5:
			if (yo != 1 || p.estado != 1) {
				return "-1|Partida no pendiente";
			}
			if ("true".equals(f.get("ACEPTA"))) {
				p.estado = 2;
				p.turno = 1;
				p.inicioTurno = p.ultimaAct = ahora;
			} else {
				partidas.remove(p.id);
			}
			return "OK";
		case 7: {
			StringBuilder sb = new StringBuilder("OK");
			for (Partida q : partidas.values()) {
				Usuario c = usuarios.get(q.jugadores[0]);
				if (q.estado == 7 && c != u && q.min <= u.puntos && u.puntos <= q.max) {
					sb.append('\n').append(q.id + "|" + c.nombre + "|" + c.ap1 + "|" + c.ap2 + "|" + c.codPais + "|" + c.puntos
							+ "|" + c.idFacebook + "|" + hms(q.tiempo) + "|" + q.puntua + "|" + hms(q.tiempo));
				}
			}
			return sb.toString();
		}
		case 8:
			if (p == null || p.estado != 7 || yo == 0 || u.puntos < p.min || u.puntos > p.max) {
				return "-1|La partida ya no está abierta";
			}
			p.jugadores[1] = u.id;
			p.estado = 2;
			p.turno = 1;
			p.inicioTurno = p.ultimaAct = ahora;
			return "OK";
		case 3:
			if (yo < 0 || p.estado != 2) {
				return "-1|Partida no en juego";
			}
			p.turno = yo;
			p.ultimaAct = ahora;
			termina(p, 5, yo);
			return "OK";
		case 10:
			for (Partida q : partidas.values()) {
				if (q.indice(u.id) >= 0 && q.estado != 1 && q.estado != 2 && q.estado != 7) {
					q.oculta[q.indice(u.id)] = true;
				}
			}
			return "OK";
		case 20:
		case 21:
			if (yo < 0) {
				return "-1|Partida desconocida";
			}
			if (accion == 20) {
				p.noLeidos[1 - yo]++;
			} else {
				p.noLeidos[yo] = 0;
			}
			return "OK";
		default:
			return "-1|Accion desconocida";
		}
	}

	/** Row of ACTION 2 (21 fields). */
	private String filaLista(Partida p, int yo) {
		Usuario op = oponente(p, yo);
		long ahora = System.currentTimeMillis();
		return p.id + "|" + (p.turno == yo) + "|" + p.jugada + "|" + hms((ahora - p.ultimaAct) / 1000) + "|" + p.estado
				+ "|" + op.nombre + "|" + op.ap1 + "|" + op.ap2 + "|" + op.codPais + "|" + op.puntos + "|" + p.ultimosPuntos
				+ "|" + hms(restante(p)) + "|" + p.puntos[yo] + "|" + p.puntos[1 - yo] + "|" + op.idFacebook + "|"
				+ p.noLeidos[yo] + "|" + hms(p.tiempo) + "|" + p.puntua + "|" + p.min + "|" + p.max + "|" + p.obtenidos[yo];
	}

	/** Answer of ACTION 6 (24 fields). */
	private String filaPartida(Partida p, int yo) {
		Usuario op = oponente(p, yo);
		long ahora = System.currentTimeMillis();
		return p.id + "|" + (p.turno == yo) + "|" + p.jugada + "|" + hms((ahora - p.ultimaAct) / 1000) + "|" + op.email
				+ "|" + p.estado + "|" + new String(p.vertical) + "|" + new String(p.horizontal) + "|" + op.nombre + "|"
				+ op.ap1 + "|" + op.ap2 + "|" + op.codPais + "|" + op.puntos + "|" + op.id + "|" + p.ultimosPuntos + "|"
				+ hms(restante(p)) + "|" + p.puntos[yo] + "|" + p.puntos[1 - yo] + "|" + op.idFacebook + "|"
				+ p.noLeidos[yo] + "|" + p.numJugadas + "|" + p.tiempo + "|" + restante(p) + "|" + p.obtenidos[yo];
	}

	/**
	 * ACTION 1. LASTMOVE is five "o|i|j" (o 0: vertical hole (i, j), i 0..11, j 0..10, character
	 * i*11+j; o 1: horizontal hole (i, j), i 0..10, j 0..11, character j*11+i).
	 */
	private String mueve(Partida p, int yo, Map<String, String> f) {
		if (yo < 0 || p.estado != 2 || p.turno != yo) {
			return "-1|No es tu turno";
		}
		String[] m = f.getOrDefault("LASTMOVE", "").split("\\|");
		char[] v = new String(p.vertical).replace('M', 'O').toCharArray();
		char[] h = new String(p.horizontal).replace('M', 'O').toCharArray();
		for (int n = 0; n < 5; n++) {
			int o = m.length == 15 ? entero(m[n * 3]) : -1, i = o < 0 ? -1 : entero(m[n * 3 + 1]), j = o < 0 ? -1 : entero(m[n * 3 + 2]);
			boolean vertical = o == 0;
			if ((o != 0 && o != 1) || i < 0 || j < 0 || i > (vertical ? 11 : 10) || j > (vertical ? 10 : 11)) {
				return "-1|Jugada incorrecta";
			}
			char[] tablero = vertical ? v : h;
			int c = vertical ? i * 11 + j : j * 11 + i;
			if (tablero[c] != '-') {
				return "-1|Hueco ocupado";
			}
			tablero[c] = 'M';
		}
		int puntos = Math.max(0, entero(f.get("PUNTOS")));
		p.vertical = v;
		p.horizontal = h;
		p.puntos[yo] += puntos;
		p.ultimosPuntos = puntos;
		p.turno = 1 - yo;
		p.inicioTurno = p.ultimaAct = System.currentTimeMillis();
		if (p.jugada >= p.numJugadas) {
			termina(p, 0, p.puntos[0] == p.puntos[1] ? -1 : p.puntos[0] < p.puntos[1] ? 0 : 1);
		} else {
			p.jugada++;
		}
		return "OK";
	}

	// --- Facebook Graph ---

	private static String js(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void graph(HttpExchange ex, String ruta, Map<String, String> f) throws IOException {
		if (ruta.endsWith("/picture")) {
			String tipo = String.valueOf(f.get("type"));
			int lado = tipo.equals("large") ? 200 : tipo.equals("normal") ? 100 : 50;
			responde(ex, 200, png(lado, ruta.hashCode() & 0x7f7f7f | 0x404040), "image/png");
			return;
		}
		String json = null;
		if (!f.containsKey("access_token")) {
			json = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}";
		} else if (ruta.equals("me")) {
			String[] nombres = { "id", "name", "gender", "locale", "birthday", "email" };
			List<String> campos = new ArrayList<>();
			for (int i = 0; i < nombres.length; i++) {
				if (!facebookMe[i].isEmpty()) { // a field the profile does not share is left out
					campos.add(js(nombres[i]) + ":" + js(facebookMe[i]));
				}
			}
			json = "{" + String.join(",", campos) + "}";
		} else if (ruta.equals("me/friends")) {
			List<String> amigos = new ArrayList<>();
			for (String[] a : facebookAmigos) {
				amigos.add("{\"id\":" + js(a[0]) + ",\"name\":" + js(a[1]) + "}");
			}
			json = "{\"data\":[" + String.join(",", amigos) + "]}";
		} else if (ruta.equals("me/photos") || ruta.equals("restserver")) {
			json = "{\"id\":" + js(facebookMe[0] + "_" + sigPost++) + "}";
		}
		if (json == null) {
			json = "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request: " + ruta + "\"}}";
		}
		responde(ex, json.contains("\"error\"") ? 400 : 200, json.getBytes(UTF_8), "application/json; charset=UTF-8");
	}

	/** A lado x lado PNG of one colour (rgb), built by hand. */
	static byte[] png(int lado, int rgb) throws IOException {
		ByteArrayOutputStream filas = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(filas)) {
			for (int y = 0; y < lado; y++) {
				z.write(0);
				for (int x = 0; x < lado; x++) {
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		trozo(png, "IHDR", ByteBuffer.allocate(13).putInt(lado).putInt(lado).put((byte) 8).put((byte) 2).array());
		trozo(png, "IDAT", filas.toByteArray());
		trozo(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void trozo(ByteArrayOutputStream png, String tipo, byte[] datos) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(tipo.getBytes(ISO_8859_1));
		crc.update(datos);
		png.write(ByteBuffer.allocate(4).putInt(datos.length).array());
		png.write(tipo.getBytes(ISO_8859_1));
		png.write(datos);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
