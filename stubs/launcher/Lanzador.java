/*
 * Stand-in for the host (a phone): starts the game-server stand-in, runs the app's launcher activity in
 * Robolectric as a phone would, follows the screens it opens, then writes what the screen shows to a PNG
 * and prints its visible texts. Start with: mvn -q test-compile exec:exec
 * Settings: -Dangrysticks.servidor=URL (default: the stand-in on port 8080), -Dpantalla=FILE (target/pantalla.png).
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

public class Lanzador {

	public static void main(String[] args) throws Exception {
		server.Servidor servidor = null;
		if (System.getProperty("angrysticks.servidor") == null) {
			servidor = new server.Servidor(8080);
			servidor.start();
			System.setProperty("angrysticks.servidor", servidor.getUrl());
		}
		Result r = JUnitCore.runClasses(Telefono.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		if (servidor != null) {
			servidor.stop();
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The phone: runs the launcher activity and every screen it opens, as Android would. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Telefono {

		@Test
		public void arranca() throws Exception {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity actividad = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			espera();
			Intent siguiente;
			while ((siguiente = shadowOf(actividad).getNextStartedActivity()) != null
					|| (siguiente = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				actividad = Robolectric.buildActivity(Activity.class.getClassLoader()
						.loadClass(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente)
						.setup().get();
				espera();
			}
			View pantalla = actividad.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
			pantalla.draw(new Canvas(bmp));
			String fichero = System.getProperty("pantalla", "target/pantalla.png");
			try (FileOutputStream out = new FileOutputStream(fichero)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Pantalla: " + actividad.getClass().getSimpleName() + " (" + fichero + ")");
			textos(pantalla);
		}

		/** Lets the app's threads answer and their messages run on the main thread. */
		private static void espera() throws InterruptedException {
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		private static void textos(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + ((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					textos(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
