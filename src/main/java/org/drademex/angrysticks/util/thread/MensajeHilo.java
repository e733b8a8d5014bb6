/*
 * Payload that worker threads put in Message.obj for a Handler. accion says which result it is,
 * and the constructor used decides which payload is set: text, a list (optionally with a View) or
 * a Bitmap. The others stay unset.
 */
package org.drademex.angrysticks.util.thread;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

public class MensajeHilo {

	/**
	 * Defaults to "", so getHtml on a list or bitmap message returns "" rather than null.
	 */
	String html="";
	/**
	 * 0 matches no constant; every constructor sets it.
	 */
	int accion=0;
	Bitmap bitmap;
	ArrayList lista;
	View vista;
	
	//Constantes
	public static final int LOGIN=1;
	/**
	 * Action codes; each must stay distinct because a handler tells results apart only by this
	 * value.
	 */
	public static final int PUNTOS=2;
	public static final int VALORACION=3;
	public static final int VERSION=4;
	public static final int CREATEUSER=5;
	public static final int UPDATEUSER=6;
	public static final int DELETEUSER=7;
	public static final int RANKINGGLOBAL=8;
	public static final int RANKINGLOCAL=9;
	public static final int MYTOPGLOBAL=10;
	public static final int MYTOPLOCAL=11;
	public static final int MUESTRAGANADOR=12;
	public static final int FIN_TIEMPO=13;
	public static final int CREATEPROPOSE=14;
	public static final int CARGAPREGUNTAS=15;
	public static final int NUEVAPARTIDA=16;
	public static final int REMEMBERPASSWORD=17;
	public static final int BUSCAUSUARIONICKEMAIL=18;
	public static final int CARGAIMAGENFACEBOOK=19;
	public static final int NOCARGAIMAGENFACEBOOK=20;
	public static final int BUSCAUSUARIOFACEBOOK=21;
	public static final int RANKINGGENERAL=22;
	public static final int MYPOS=23;
	public static final int BUSCAOPONENTERECIENTE=24;
	public static final int COMPARTIRIMAGEN=25;
	public static final int VINCULARUSER=26;
	public static final int DESVINCULARUSER=27;
	public static final int INVITARAMIGOS=28;
	/**
	 * Progress code used while invites are sent; its text is "done|total", as in "1|3".
	 */
	public static final int INVITANDO=29;
	
	
	public MensajeHilo(int accion,String html){
		this.accion=accion;
		this.html=html;
	}
	
	public MensajeHilo(int accion,ArrayList lista){
		this.accion=accion;
		this.lista=lista;
	}
	
	/**
	 * Carries a View along with the list, for a handler that must know which view the data belongs
	 * to.
	 */
	public MensajeHilo(int accion,ArrayList lista,View vista){
		this.accion=accion;
		this.lista=lista;
		this.vista=vista;
	}


	public MensajeHilo(int accion,Bitmap bitmap){
		this.accion=accion;
		this.bitmap=bitmap;
	}
	
	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getAccion() {
		return accion;
	}

	public void setAccion(int accion) {
		this.accion = accion;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public ArrayList getLista() {
		return lista;
	}

	public void setLista(ArrayList lista) {
		this.lista = lista;
	}

	public View getVista() {
		return vista;
	}

	public void setVista(View vista) {
		this.vista = vista;
	}

	
	
}
