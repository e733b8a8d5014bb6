package org.drademex.angrysticks.util.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ImageUtil;

/**
 * Carga las imagenes de las listas fuera del hilo de la interfaz, con una cache en memoria por url.
 * Mientras carga, o si falla, la imagen muestra no_user_image.
 */
public class ImageLoader {

	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// Url pedida por cada ImageView: las filas recicladas no deben recibir una imagen antigua.
	private final Map<ImageView, String> vistas = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	// Hilos demonio: no impiden que termine el proceso.
	private static final ExecutorService hilos = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imagen) {
		vistas.put(imagen, url);
		Bitmap bmp = cache.get(url);
		if (bmp != null) {
			imagen.setImageBitmap(bmp);
			return;
		}
		imagen.setImageResource(R.drawable.no_user_image);
		hilos.submit(new Runnable() {
			public void run() {
				final Bitmap cargada = ImageUtil.getImageBitmapFromFacebook(url);
				if (cargada == null) {
					GlobalBean.d("ImageLoader: no se pudo cargar " + url);
					return;
				}
				cache.put(url, cargada);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(vistas.get(imagen)))
							imagen.setImageBitmap(cargada);
					}
				});
			}
		});
	}
}
