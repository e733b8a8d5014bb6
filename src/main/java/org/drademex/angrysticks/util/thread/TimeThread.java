package org.drademex.angrysticks.util.thread;

import android.graphics.Color;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.tablero.Partida;
import org.drademex.angrysticks.tablero.TableroView;
import org.drademex.angrysticks.util.GlobalBean;

/**
 * Hilo de la cuenta atrás del movimiento. Es usado por el TableroView: cada segundo resta uno a la
 * partida y repinta; a 15 segundos o menos pone el tiempo en rojo y al llegar a 0 para y avisa al
 * tablero (expira) en el hilo de la interfaz.
 */
public class TimeThread extends Thread {

	private volatile boolean running;
	private TableroView tableroview;

	public TimeThread(TableroView tableroview) {
		super();
		this.tableroview = tableroview;
	}

	/**
	 * setRunning(true) debe llamarse antes de start(), si no el bucle no corre.
	 */
	public void run() {
		while (running) {
			try {
				sleep(1000);
			} catch (Exception e) {
				GlobalBean.d(e.toString());
			}
			// Parado mientras dormía: no se descuenta ni se avisa.
			if (!running) {
				break;
			}
			final Partida partida = tableroview.getPartida();
			partida.minusSegundos();
			if (partida.getSegundos() <= 15) {
				Dimension dim = GlobalBean.getDim();
				dim.p_cabecera_tiempo.setColor(Color.RED);
				dim.p_cabecera_cent.setColor(Color.RED);
			}
			tableroview.postInvalidate();
			if (partida.getSegundos() <= 0) {
				running = false;
				final int turno = partida.getTurno();
				tableroview.post(new Runnable() {
					public void run() {
						tableroview.expira(turno);
					}
				});
			}
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
