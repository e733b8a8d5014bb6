/*
 * Makes the TableroView blink: every 200 ms it calls parpadeaOjos and postInvalidate, which may be
 * called off the UI thread. running starts false, so setRunning(true) must come before start() or
 * the loop never runs. contador 0 to 8 gives 9 blinks; at 9 the flag is cleared and the loop ends,
 * about 2 s in all.
 */
package org.drademex.angrysticks.util.thread;

import org.drademex.angrysticks.tablero.TableroView;
import org.drademex.angrysticks.util.GlobalBean;

/**
 * Hilo para parpadear los ojos. Es usado por el TableroView.
 *
 */
public class ParpadeaThread extends Thread{

	private boolean running;
	private TableroView tableroview;
	
	
	public ParpadeaThread(TableroView tableroview) {
		super();
		this.tableroview = tableroview;
		
	}


	public void run() {
		int contador=0;
		while(running){
			try {
				sleep(200);
			} catch (Exception e) {
				GlobalBean.d(e.toString());
			} 

			// Blinks only while contador is 0..8; the tenth pass stops the loop instead of
			// blinking.
			if(contador<=8){
				tableroview.parpadeaOjos();
				tableroview.postInvalidate();
			}
			else{
				running = false;
			}
			contador++;
		}
	}




	public boolean isRunning() {
		return running;
	}


	public void setRunning(boolean running) {
		this.running = running;
	}
	
	

		
}
