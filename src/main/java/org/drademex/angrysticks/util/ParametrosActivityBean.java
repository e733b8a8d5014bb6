/*
 * Holds the mutable content of the board dialog: its texts, the move image, the button listeners
 * and the flags for the chat, win, lose and clock indicators. The one shared instance lives in
 * GlobalBean. The constructor and limpia set the same defaults, so a new instance and a reset
 * instance look alike. Text fields start as "" rather than null.
 */
package org.drademex.angrysticks.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Parámetros del diálogo del tablero (TransparentActivity): textos, imagen de la jugada, acciones
 * de los botones y qué iconos y opciones se muestran.
 */
public class ParametrosActivityBean {

	private String texto;
	private String textoAceptar;
	private String textoCancelar;
	private String textoCompartir;
	/**
	 * Held by reference; limpia or unsetBitmap drops the reference without touching the other
	 * fields.
	 */
	private Bitmap bitmap;
	private View.OnClickListener onAceptar;
	private View.OnClickListener onCancel;
	private boolean muestraChat;
	private boolean muestraGana;
	private boolean muestraPierde;
	private boolean muestraReloj;

	public ParametrosActivityBean() {
		limpia();
	}

	/** Vuelve a los valores iniciales: sin textos, imagen ni acciones, y con el chat visible. */
	public void limpia() {
		texto = "";
		textoAceptar = "";
		textoCancelar = "";
		textoCompartir = "";
		bitmap = null;
		onAceptar = null;
		onCancel = null;
		// Chat is the only option that is shown by default; win, lose and the clock stay hidden
		// until a setter turns them on.
		muestraChat = true;
		muestraGana = false;
		muestraPierde = false;
		muestraReloj = false;
	}

	/**
	 * Clears only the image and keeps the texts, listeners and flags, unlike limpia.
	 */
	public void unsetBitmap() {
		bitmap = null;
	}

	public String getTexto() { return texto; }
	public void setTexto(String texto) { this.texto = texto; }

	public String getTextoAceptar() { return textoAceptar; }
	public void setTextoAceptar(String textoAceptar) { this.textoAceptar = textoAceptar; }

	public String getTextoCancelar() { return textoCancelar; }
	public void setTextoCancelar(String textoCancelar) { this.textoCancelar = textoCancelar; }

	public String getTextoCompartir() { return textoCompartir; }
	public void setTextoCompartir(String textoCompartir) { this.textoCompartir = textoCompartir; }

	public Bitmap getBitmap() { return bitmap; }
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

	public View.OnClickListener getOnAceptar() { return onAceptar; }
	public void setOnAceptar(View.OnClickListener onAceptar) { this.onAceptar = onAceptar; }

	public View.OnClickListener getOnCancel() { return onCancel; }
	public void setOnCancel(View.OnClickListener onCancel) { this.onCancel = onCancel; }

	public boolean isMuestraChat() { return muestraChat; }
	public void setMuestraChat(boolean muestraChat) { this.muestraChat = muestraChat; }

	public boolean isMuestraGana() { return muestraGana; }
	public void setMuestraGana(boolean muestraGana) { this.muestraGana = muestraGana; }

	public boolean isMuestraPierde() { return muestraPierde; }
	public void setMuestraPierde(boolean muestraPierde) { this.muestraPierde = muestraPierde; }

	public boolean isMuestraReloj() { return muestraReloj; }
	public void setMuestraReloj(boolean muestraReloj) { this.muestraReloj = muestraReloj; }
}
