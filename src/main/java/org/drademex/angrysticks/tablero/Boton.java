/*
 * An on-screen board button, centred on x,y and drawn from one of four image sets chosen by its
 * type. It starts disabled with the image setEnable(false) uses; setEnable switches between that
 * image and the normal one, and setTouched switches between normal and pressed only while the
 * button is enabled. handleActionDown hit-tests a point against the current bitmap's bounds and
 * updates the touched state whether or not it hits.
 */
package org.drademex.angrysticks.tablero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.drademex.angrysticks.R;

public class Boton {
	
	public static final int TIPO_ACEPTAR = 0;
	public static final int TIPO_CANCELAR = 1;
	public static final int TIPO_RENDIRSE = 2;
	public static final int TIPO_CHAT = 3;
	
	private Bitmap bitmap;
	
	private int x;
	private int y;
	
	private int tipo;
	
	private boolean touched;
	
	Resources res;
	
	private boolean enable;
	
	/**
	 * Every new button starts disabled, so it shows its disabled image until setEnable(true) is
	 * called.
	 */
	public Boton(Resources res, int x, int y, int tipo) {
		this.res = res;
		switch (tipo) {
		case TIPO_ACEPTAR : 
			bitmap = BitmapFactory.decodeResource(res, R.drawable.botonaceptardes);
			break;
		case TIPO_CANCELAR : 
			bitmap = BitmapFactory.decodeResource(res, R.drawable.botoncancelardes);
			break;
		case TIPO_RENDIRSE : 
			bitmap = BitmapFactory.decodeResource(res, R.drawable.botonabandonardes);
			break;
		case TIPO_CHAT : 
			bitmap = BitmapFactory.decodeResource(res, R.drawable.botonchatdes);
			break;
		}
		this.x = x;
		this.y = y;
		this.tipo = tipo;
		this.enable = false;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	
	public boolean isTouched() {
		return touched;
	}
	/**
	 * The flag is always stored, but the image changes only while enabled, so pressing a disabled
	 * button keeps its disabled image.
	 */
	public void setTouched(boolean touched) {
		this.touched = touched;
		
		if (enable) {
			if (touched) {
				switch (tipo) {
				case TIPO_ACEPTAR : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botonaceptarpulsado);
					break;
				case TIPO_CANCELAR : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botoncancelarpulsado);
					break;
				case TIPO_RENDIRSE : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botonabandonarpulsado);
					break;
				case TIPO_CHAT : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botonchatpulsado);
					break;
				}
			} else {
				switch (tipo) {
				case TIPO_ACEPTAR : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botonaceptar);
					break;
				case TIPO_CANCELAR : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botoncancelar);
					break;
				case TIPO_RENDIRSE : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botonabandonar);
					break;
				case TIPO_CHAT : 
					bitmap = BitmapFactory.decodeResource(res, R.drawable.botonchat);
					break;
				}
			}
		}
	}
	
	public void draw(Canvas canvas) {
		// x and y are the centre; a 100x40 bitmap at (200, 300) is drawn from (150, 280).
		canvas.drawBitmap(bitmap, x - (bitmap.getWidth()/2), y - (bitmap.getHeight()/2), null);
	}
	
	/**
	 * Bounds are inclusive and use integer halves of the current bitmap; for the 100x40 button at
	 * (200, 300), x from 150 to 250 and y from 280 to 320 count as a hit, and a miss also resets
	 * touched.
	 */
	public boolean handleActionDown(int eventX, int eventY) {
		boolean ok = true;
		if (eventX >= (x - bitmap.getWidth() / 2) && (eventX <= (x + bitmap.getWidth() / 2))) {
			if (eventY >= (y - bitmap.getHeight() / 2) && (eventY <= (y + bitmap.getHeight() / 2))) {
				setTouched(true);
			} else {
				setTouched(false);
				ok = false;
			}
		} else {
			setTouched(false);
			ok = false;
		}
		
		return ok;
	}

	public int getTipo() {
		return tipo;
	}

	/**
	 * Changing the type does not reload the bitmap; the new type's images appear on the next
	 * setEnable or enabled setTouched call.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Each call decodes a fresh bitmap from the resources, even when the state does not change.
	 */
	public void setEnable(boolean enable) {
		if (!enable) {
			switch (tipo) {
			case TIPO_ACEPTAR : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botonaceptardes);
				break;
			case TIPO_CANCELAR : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botoncancelardes);
				break;
			case TIPO_RENDIRSE : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botonabandonardes);
				break;
			case TIPO_CHAT : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botonchatdes);
				break;
			}
		} else {
			switch (tipo) {
			case TIPO_ACEPTAR : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botonaceptar);
				break;
			case TIPO_CANCELAR : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botoncancelar);
				break;
			case TIPO_RENDIRSE : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botonabandonar);
				break;
			case TIPO_CHAT : 
				bitmap = BitmapFactory.decodeResource(res, R.drawable.botonchat);
				break;
			}
		}
		this.enable = enable;
	}
}
