/*
 * Plain holder for a player's profile, session token and points. It is filled from form fields or
 * from the stored login string, and getDatosLogin joins most of the fields back into that string.
 */
package org.drademex.angrysticks.login;

/**
 * Datos de un jugador (el usuario logado o un oponente): los campos de la cadena de login.
 */
public class UsuarioBean {

	private int id;
	private String nombre;
	private String apellido1;
	private String apellido2;
	private String email;
	private String password;
	private String pais;
	private String codPais;
	private String comAut;
	private String ciudad;
	private String pueblo;
	private String cp;
	private String aplicacion;
	private String token;
	private int puntos;
	private String idFacebook;
	private String partAuto;
	/**
	 * Not covered by either constructor. It starts as "" and changes only through setAmigos.
	 */
	private String amigos = "";

	/** Usuario vacío: id y puntos 0, textos "", idFacebook "0". */
	public UsuarioBean() {
		this(0, "", "", "", "", "", "", "", "", "", "", "", "", "", 0, "0", "");
	}

	/**
	 * The argument order differs from getDatosLogin. Here aplicacion and token come before puntos,
	 * and partAuto is last. In the login string token comes first, partAuto comes before puntos,
	 * and aplicacion is absent.
	 */
	public UsuarioBean(int id, String nombre, String apellido1, String apellido2, String email,
			String password, String pais, String codPais, String comAut, String ciudad, String pueblo,
			String cp, String aplicacion, String token, int puntos, String idFacebook, String partAuto) {
		this.id = id;
		this.nombre = nombre;
		this.apellido1 = apellido1;
		this.apellido2 = apellido2;
		this.email = email;
		this.password = password;
		this.pais = pais;
		this.codPais = codPais;
		this.comAut = comAut;
		this.ciudad = ciudad;
		this.pueblo = pueblo;
		this.cp = cp;
		this.aplicacion = aplicacion;
		this.token = token;
		this.puntos = puntos;
		this.idFacebook = idFacebook;
		this.partAuto = partAuto;
	}

	/**
	 * Cadena de login guardada en la configuración, en el orden que lee AngrySticksActivity:
	 * token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|idfacebook
	 */
	public String getDatosLogin() {
		// Sixteen fields joined by fifteen "|" separators, with the ints written as decimal text.
		// No value may contain "|", or every later field would shift when the string is split
		// again. aplicacion and amigos are not included.
		return token + "|" + id + "|" + nombre + "|" + apellido1 + "|" + apellido2 + "|" + email + "|"
				+ password + "|" + pais + "|" + codPais + "|" + comAut + "|" + ciudad + "|" + pueblo + "|"
				+ cp + "|" + partAuto + "|" + puntos + "|" + idFacebook;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }

	public String getApellido1() { return apellido1; }
	public void setApellido1(String apellido1) { this.apellido1 = apellido1; }

	public String getApellido2() { return apellido2; }
	public void setApellido2(String apellido2) { this.apellido2 = apellido2; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	/**
	 * pais, codPais and token have getters but no setters, so they keep the values given to the
	 * constructor.
	 */
	public String getPais() { return pais; }

	public String getCodPais() { return codPais; }

	public String getAplicacion() { return aplicacion; }
	public void setAplicacion(String aplicacion) { this.aplicacion = aplicacion; }

	public String getToken() { return token; }

	public int getPuntos() { return puntos; }
	public void setPuntos(int puntos) { this.puntos = puntos; }

	public String getIdFacebook() { return idFacebook; }
	public void setIdFacebook(String idFacebook) { this.idFacebook = idFacebook; }

	public String getPartAuto() { return partAuto; }
	public void setPartAuto(String partAuto) { this.partAuto = partAuto; }

	/** Amigos de Facebook ya filtrados por el servidor (HiloAmigosFacebook). */
	public void setAmigos(String amigos) { this.amigos = amigos; }
}
