/*
 * Provides bitmap helpers. Rounded corners are made by masking a copy with a rounded rectangle; a
 * Drawable is first turned into a Bitmap and then passes through the same path. Center cropping
 * scales the image to cover the target and then cuts out the middle. The download helper fetches
 * and decodes an image over HTTP and returns null on any exception.
 */
package org.drademex.angrysticks.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Utilidades de imágenes: esquinas redondeadas, recorte centrado y descarga de la foto de un
 * jugador.
 */
public class ImageUtil {

	public static Bitmap getRoundedCornerBitmap(Drawable drawable, int radio, boolean antiAlias) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables that are not bitmaps are drawn onto a new ARGB bitmap at their intrinsic
			// size, clamped to at least 1 px, because drawables without an intrinsic size report
			// -1 and createBitmap rejects sizes of 0 or less.
			bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
					Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return getRoundedCornerBitmap(bitmap, radio, antiAlias);
	}

	/** Copia del bitmap con las esquinas redondeadas con el radio dado (en píxeles). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radio, boolean antiAlias) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(antiAlias);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as an opaque mask; with SRC_IN, the bitmap drawn
		// next keeps only the pixels inside the mask, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(rect), radio, radio, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Escala el bitmap para cubrir ancho x alto y recorta el centro a ese tamaño. */
	public static Bitmap cropBitmap(Bitmap bitmap, int ancho, int alto) {
		// Takes the larger ratio so that both sides cover the target: 200x100 into 50x50 gives
		// max(0.25, 0.5) = 0.5, then 100x50, and the crop starts at x=25, y=0.
		float escala = Math.max((float) ancho / bitmap.getWidth(), (float) alto / bitmap.getHeight());
		// Math.max guards against rounding below the target, which would push the crop outside the
		// scaled bitmap.
		int w = Math.max(ancho, Math.round(bitmap.getWidth() * escala));
		int h = Math.max(alto, Math.round(bitmap.getHeight() * escala));
		Bitmap escalado = Bitmap.createScaledBitmap(bitmap, w, h, true);
		return Bitmap.createBitmap(escalado, (w - ancho) / 2, (h - alto) / 2, ancho, alto);
	}

	/** Descarga y decodifica la imagen de la url; null si falla. */
	public static Bitmap getImageBitmapFromFacebook(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setInstanceFollowRedirects(true);
			// Connecting and reading each wait at most 15 s; a timeout lands in the catch and
			// returns null, like a bad URL or an IO error.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			try {
				InputStream is = con.getInputStream();
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					// The stream is closed before disconnect runs, because the finally blocks are
					// nested in that order.
					is.close();
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			GlobalBean.d("Error descargando imagen " + url + ": " + e);
			return null;
		}
	}
}
