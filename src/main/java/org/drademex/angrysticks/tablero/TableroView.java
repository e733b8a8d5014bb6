/*
 * Draws and drives one match board: it loads the match from the game servlet, paints a cached
 * board with a header, and lets the player drag or tap five sticks into free holes. The
 * constructor calls refrescaPartida, whose task parses the server reply, rebuilds the stick lists
 * through actualizaTablero and cargaPalillosConsolidados, and snapshots the static board into
 * cache. It then either starts the move timer or opens TransparentActivity with a message chosen
 * by the match state. Touch handling changes the sticks and holes held in partida, while aceptar,
 * rendirse, expira and suspende all go through openTransparentActivity, whose listeners finish
 * that activity with EXIT, NOEXIT or SENDEXIT. The view's context must be a TableroActivity,
 * because it is cast to Activity and to TableroActivity throughout.
 */
package org.drademex.angrysticks.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.chat.ChatActivity;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ImageUtil;
import org.drademex.angrysticks.util.ParametrosActivityBean;
import org.drademex.angrysticks.util.manager.AdManager;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.HelpManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.manager.SoundManager;
import org.drademex.angrysticks.util.thread.ParpadeaThread;
import org.drademex.angrysticks.util.thread.TimeThread;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holes live in partida.huecos. huecos[1] holds the holes filled with rotated sticks, indexed
 * [k][j] with k below 11 and j below 12, and huecos[0] holds the vertical ones with k below 12 and
 * j below 11. partida.palillos holds the five sticks the player moves.
 */
public class TableroView extends View implements SurfaceHolder.Callback {
	/**
	 * Sticks of earlier moves, loaded from 'O' cells. onDraw draws them, with eyes off, only when
	 * cache is null, so after a refresh they exist only inside the cache bitmap.
	 */
	private List<Palillo> palillosConsolidadosList;
	/**
	 * Sticks of the previous move, loaded from 'M' cells. They are drawn on top of the cache every
	 * frame and blinked by parpadeaOjos.
	 */
	private List<Palillo> palillosUltimaJugadaList;
	private SoundManager soundManager;
	public Dimension dim;
	private Partida partida;
	/**
	 * Index 0 accepts, 1 cancels, 2 calls rendirse and 3 opens chat. onTouchEvent's switch and
	 * actualizaTablero depend on this order.
	 */
	Boton[] botones;
	/**
	 * turno is 0 when the server reports it is this user's turn and 1 otherwise. estado selects
	 * the branch in openTransparentActivity, and newChatMsj is the unread chat count shown on the
	 * activity badge.
	 */
	int turno, jugada, puntos_jugada, estado, requestCode, newChatMsj, numjugadas;
	String id_partida, vertical, horizontal;
	/**
	 * puntos[0] is the user's score and puntos[1] the opponent's, as last read from the server.
	 */
	int[] puntos;
	Bitmap facebookImage_oponent;
	boolean drawTurno;
	ProgressDialog pg;
	UsuarioBean usu;
	UsuarioBean opo;
	/**
	 * Snapshot of the static board taken after each refresh. While it is non-null, onDraw copies
	 * it instead of redrawing the tiles and the consolidated sticks.
	 */
	Bitmap cache;
	ParpadeaThread parpadeathread;
	Context cont;
	/**
	 * Countdown thread, started only when estado is 2. The next refresh and surfaceDestroyed stop
	 * it.
	 */
	TimeThread timethread;

	
	/**
	 * The context must be an Activity, because the match id is read from the intent that started
	 * it.
	 */
	public TableroView(Context context) {
		super(context);
		this.cont=context;
		setBackgroundColor(getResources().getColor(R.color.background_tablero));
		setFocusable(true);
		// If the launching intent lacks this extra, id_partida is null and every request sends a
		// null PARTIDA.
		id_partida = ((Activity) getContext()).getIntent().getStringExtra("org.drademex.angrysticks.tablero.id_partida");
		
		puntos = new int[2];
		puntos_jugada = 0;
		numjugadas = 0;
		
		soundManager = GlobalBean.getSoundManager();
		
		palillosConsolidadosList = new ArrayList<Palillo>();
		palillosUltimaJugadaList = new ArrayList<Palillo>();
		
		dim = GlobalBean.getDim();
		// The flag data is computed before the header is first drawn, since drawCabecera reads the
		// flag bitmaps from dim.
		dim.calculaBanderas();
		
		// A placeholder opponent image with rounded corners, replaced when cargaImagenTask
		// downloads the real one. A null download keeps this placeholder.
		facebookImage_oponent = ImageUtil.getRoundedCornerBitmap(dim.getRes()
				.getDrawable(R.drawable.no_user_image), 8, true);
		drawTurno = false;
		
		botones = new Boton[4];
		// All four buttons sit on the same row at dim.botonesHeight, with x given as a percentage
		// of the screen width.
		botones[0] = new Boton(dim.getRes(), dim.percentWidth(48.44f), dim.botonesHeight, Boton.TIPO_ACEPTAR);
		botones[1] = new Boton(dim.getRes(), dim.percentWidth(62.50f), dim.botonesHeight, Boton.TIPO_CANCELAR);
		botones[2] = new Boton(dim.getRes(), dim.percentWidth(76.56f), dim.botonesHeight, Boton.TIPO_RENDIRSE);
		botones[3] = new Boton(dim.getRes(), dim.percentWidth(90.63f), dim.botonesHeight, Boton.TIPO_CHAT);
		partida = new Partida(getResources());
		partida.inicializa(dim);
		
		// One shared progress dialog. Both network tasks show it only if it is not already
		// showing, so a send followed by a refresh keeps a single dialog.
		pg = new ProgressDialog(((Activity) getContext()));
		pg.setMessage(dim.getRes().getString(R.string.text_loading));
		usu=GlobalBean.getUsuario();
		opo=GlobalBean.getOponente();
		
		// The drawing cache must be enabled before refrescaPartidaTask calls buildDrawingCache to
		// take the board snapshot.
		setDrawingCacheEnabled(true);
		// Starts the first asynchronous load. Until it finishes, cache is null, so onDraw paints
		// only the tiles, the tray and the header.
		refrescaPartida();

	}
	
	/**
	 * On ACTION_DOWN the hit test runs sticks first, then buttons, then holes, and the first hit
	 * stops the later groups. ACTION_MOVE drags a touched stick, and ACTION_UP drops it into a
	 * hole or sends it back. Dragging and placing work only while partida.getTurno() is 0.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touched = false;
		int i, j, k;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			/*
			 * Recorremos palillos para saber que palillo se ha pulsado
			 */
			for (i = 0; i < 5; i++) {
				// Only the first stick under the finger is taken, and it is shown unrotated while
				// it is dragged.
				touched = partida.palillos[i].handleActionDown((int) event.getX(), (int) event.getY());
				if (touched) {
					partida.palillos[i].setRotate(false);
					break;
				}
			}

			/*
			 * Recorremos botones para saber que boton se ha pulsado
			 */
			if (!touched) {
				// Button hits are tested only when no stick took the press.
				for (i = 0; i < 4; i++) {
					touched = botones[i].handleActionDown((int) event.getX(), (int) event.getY());
					if (touched) {
						switch (i) {
						/*
						 * Acepta Jugada
						 */
						case 0:
							// Accept acts only on this user's turn; otherwise a toast explains
							// that it is not the user's turn.
							if (partida.getTurno() == 0) {
								soundManager.playSound(SoundManager.PULSABOTONERA);
								aceptar();
							} else {
								soundManager.playSound(SoundManager.PULSABOTONERA);
								Toast.makeText(getContext(), dim.getRes().getString(R.string.not_your_turn), Toast.LENGTH_SHORT).show();
							}
							break;
						/*
						 * Cancelar
						 */
						case 1:
							// Cancel is ignored while disabled, which actualizaTablero does when
							// tiempoMovimiento is below 300.
							if (botones[1].isEnable()) {
								cancelar();
							}
							break;

						/*
						 * Rendirse
						 */
						case 2:
							if (partida.getTurno() == 0) {
								soundManager.playSound(SoundManager.PULSABOTONERA);
								rendirse();
							} else {
								soundManager.playSound(SoundManager.FIN);
								Toast.makeText(getContext(), dim.getRes().getString(R.string.not_your_turn), Toast.LENGTH_SHORT).show();
							}
							break;

						/*
						 * Chat
						 */
						case 3:
							// Opening chat resets the unread count and the badge before
							// ChatActivity starts.
							newChatMsj=0;
							soundManager.playSound(SoundManager.PULSABOTONERA);
							((TableroActivity)getContext()).setBadgeText(newChatMsj);
							Intent intent = new Intent(getContext(), ChatActivity.class);
							intent.putExtra("org.drademex.angrysticks.chat.partida", id_partida);
							getContext().startActivity(intent);
							// The chat button's touched flag is cleared here because the ACTION_UP
							// reset of all buttons runs only on this user's turn.
							botones[3].setTouched(false);
							break;
						}
						GlobalBean.d("onTouchEvent: tocada el boton: "+Integer.toString(i));
						// Leaves the button loop after the first button that reports a hit.
						break;
					}
				}
			}

			/*
			 * Recorremos huecos para saber en que hueco se ha pulsado
			 */
			if (!touched) {
				// A tap on a free hole places a stick only on this user's turn.
				if (partida.getTurno() == 0) {
					boolean colocado = false;
					// Once touched becomes true, the if below skips every remaining cell. The
					// first hole whose area contains the point ends the scan, even when that hole
					// is occupied or colored.
					for (j = 0; j < 12; j++) {
						for (k = 0; k < 12; k++) {
							if (!touched) {
								if (j < 12 && k < 11) {
									/*
									 * Pulsados los huecos horizontales
									 */
									touched = partida.huecos[1][k][j].handleActionDown((int) event.getX(), (int) event.getY());
									// Si estamos pulsando dentro del tablero
									if (touched && !partida.huecos[1][k][j].isOcupado() && !partida.huecos[1][k][j].isColor()) {
										// Buscamos un palillo para ponérselo al hueco pulsado
										for (i = 0; i < 5 && !colocado; i++) {
											// Hemos encontrado un palillo
											if (partida.palillos[i].getY() > (dim.getHeight() - dim.botoneraHeight + (dim.baldosa.getHeight() * 2))) {
												// Situamos el palillo en el hueco pulsado
												partida.palillos[i].setRotate(true);
												// A stick counts as waiting in the tray when its Y
												// lies below the tray top, which is the same y where
												// onDraw starts the tray band. The first such stick
												// in index order moves to the center of the tapped
												// hole.
												partida.palillos[i].setX(partida.huecos[1][k][j].getRect().centerX());
												partida.palillos[i].setY(partida.huecos[1][k][j].getRect().centerY());
												partida.palillos[i].setTouched(false);
												// The old hole is released before the new one is
												// claimed, so later searches see it as free.
												partida.palillos[i].getHuecoOrigen().unsetPalillo();
												partida.palillos[i].setHuecoOrigen(partida.huecos[1][k][j]);
												partida.huecos[1][k][j].setPalillo(partida.palillos[i]);
												partida.palillos[i].setColocado(true);
												colocado = true;
												soundManager.playSound(SoundManager.PULSABOTON);
												break;
											}
										}
										// Leaves the k loop. touched is now true, so the remaining
										// j iterations do nothing.
										break;
									}
								}
								if (j < 11 && k < 12) {
									/*
									 * Recorremos los huecos verticales
									 */
									touched = partida.huecos[0][k][j]
											.handleActionDown((int) event.getX(), (int) event.getY());
									// Same placement for a vertical hole, with the stick left
									// unrotated.
									if (touched && !partida.huecos[0][k][j].isOcupado() && !partida.huecos[0][k][j].isColor()) {
										// Buscamos un palillo para ponérselo al hueco pulsado
										for (i = 0; i < 5 && !colocado; i++) {
											// Hemos encontrado un palillo
											if (partida.palillos[i].getY() > (dim.getHeight()
													- dim.botoneraHeight + (dim.baldosa.getHeight() * 2))) {
												// Situamos el palillo en el hueco pulsado
												partida.palillos[i].setRotate(false);
												partida.palillos[i].setX(partida.huecos[0][k][j].getRect().centerX());
												partida.palillos[i].setY(partida.huecos[0][k][j].getRect().centerY());
												partida.palillos[i].setTouched(false);
												partida.palillos[i].getHuecoOrigen().unsetPalillo();
												partida.palillos[i].setHuecoOrigen(partida.huecos[0][k][j]);
												partida.huecos[0][k][j].setPalillo(partida.palillos[i]);
												partida.palillos[i].setColocado(true);
												colocado = true;
												soundManager.playSound(SoundManager.PULSABOTON);
											}
										}
										// Leaves the k loop. colocado already ended the stick
										// search above.
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (partida.getTurno() == 0) {
				for (i = 0; i < 5; i++) {
					if (partida.palillos[i].isTouched()) {
						partida.palillos[i].setX((int) event.getX());
						// The stick is drawn above the finger by 10.416667% of the view height.
						// For example, on an 800 px tall view the offset is about 83 px, so a
						// finger at y=500 puts the stick at y=417.
						partida.palillos[i].setY((int) event.getY() - dim.percentHeight(10.416667f));
					}
				}
			}
		}
		// A stick is dropped only on this user's turn. Otherwise the stick and button flags are
		// left as they are.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (partida.getTurno() == 0) {
				boolean colocado = false;
				Hueco h;
				/*
				 * Reseteamos el touch a todos los botones
				 */
				botones[0].setTouched(false);
				botones[1].setTouched(false);
				botones[2].setTouched(false);
				botones[3].setTouched(false);
				/*
				 * Buscamos cual es el palillo que se está moviendo
				 */
				for (i = 0; i < 5; i++) {
					// Only a stick flagged touched by ACTION_DOWN is dropped.
					if (partida.palillos[i].isTouched()) {
						/*
						 * Comprobamos que estamos pulsando sobre un hueco horizontal, vertical o fuera del tablero
						 */
						for (j = 0; j < 12; j++) {
							// The drop point is the stick's own position, which is the finger
							// position after the ACTION_MOVE offset, not the raw touch point.
							for (k = 0; k < 12; k++) {
								/*
								 * Comprobamos que no esté por encima de algún hueco horizontal
								 */
								if (j < 12
										&& k < 11
										&& partida.huecos[1][k][j].contains(partida.palillos[i].getX(), partida.palillos[i]
												.getY()) && !partida.huecos[1][k][j].isOcupado()
										&& !partida.huecos[1][k][j].isColor()) {
									// Situamos el palillo en el hueco pulsado
									partida.palillos[i].setRotate(true);
									// A horizontal hole takes a rotated stick, centered on the
									// hole's rect.
									partida.palillos[i].setX(partida.huecos[1][k][j].getRect().centerX());
									partida.palillos[i].setY(partida.huecos[1][k][j].getRect().centerY());
									partida.palillos[i].setTouched(false);
									partida.palillos[i].getHuecoOrigen().unsetPalillo();
									partida.palillos[i].setHuecoOrigen(partida.huecos[1][k][j]);
									partida.huecos[1][k][j].setPalillo(partida.palillos[i]);
									partida.palillos[i].setColocado(true);
									soundManager.playSound(SoundManager.PULSABOTON);
									colocado = true;
									break;
								}
								/*
								 * Comprobamos que no esté por encima de algún hueco vertical
								 */
								if (j < 11
										&& k < 12
										&& partida.huecos[0][k][j].contains(partida.palillos[i].getX(), partida.palillos[i]
												.getY()) && !partida.huecos[0][k][j].isOcupado()
										&& !partida.huecos[0][k][j].isColor()) {
									// Situamos el palillo en el hueco pulsado
									partida.palillos[i].setRotate(false);
									// A vertical hole takes an unrotated stick.
									partida.palillos[i].setX(partida.huecos[0][k][j].getRect().centerX());
									partida.palillos[i].setY(partida.huecos[0][k][j].getRect().centerY());
									partida.palillos[i].setTouched(false);
									partida.palillos[i].getHuecoOrigen().unsetPalillo();
									partida.palillos[i].setHuecoOrigen(partida.huecos[0][k][j]);
									partida.huecos[0][k][j].setPalillo(partida.palillos[i]);
									partida.palillos[i].setColocado(true);
									soundManager.playSound(SoundManager.PULSABOTON);
									colocado = true;
									break;
								}
							}
						}
						/*
						 * Si el palillo no se ha colocado, comprobamos si lo estamos soltando por la botonera
						 */
						if (!colocado) {
							// Releasing over the tray, judged by the raw finger Y, sends the stick
							// back to its origin hole and vibrates.
							if ((int) event.getY() > dim.getHeight() - dim.botoneraHeight + (dim.baldosa.getHeight() * 2)) {
								partida.palillos[i].setX(partida.palillos[i].getHuecoOrigen().getRect().centerX());
								partida.palillos[i].setY(partida.palillos[i].getHuecoOrigen().getRect().centerY());
								// The rotation is restored from the origin hole's orientation:
								// rotated when that hole is not vertical.
								partida.palillos[i].setRotate(!partida.palillos[i].getHuecoOrigen().isVertical());
								partida.palillos[i].setTouched(false);
								GlobalBean.vibra(this);
							} else {
								/*
								 * Colocamos el palillo en el hueco más cercano
								 */
								h = buscaHuecoCercano(partida.palillos[i].getX(), partida.palillos[i].getY());
								// Outside any free hole, the stick snaps to the nearest free hole
								// found by buscaHuecoCercano.
								if (h != null) {
									if (!h.isVertical()) {
										partida.palillos[i].setRotate(true);
									} else {
										partida.palillos[i].setRotate(false);
									}
									partida.palillos[i].setX(h.getRect().centerX());
									partida.palillos[i].setY(h.getRect().centerY());
									partida.palillos[i].setTouched(false);
									partida.palillos[i].getHuecoOrigen().unsetPalillo();
									partida.palillos[i].setHuecoOrigen(h);
									h.setPalillo(partida.palillos[i]);
									partida.palillos[i].setColocado(true);
								} else {
									partida.palillos[i].setX(partida.palillos[i].getHuecoOrigen().getRect().centerX());
									partida.palillos[i].setY(partida.palillos[i].getHuecoOrigen().getRect().centerY());
									partida.palillos[i].setRotate(!partida.palillos[i].getHuecoOrigen().isVertical());
									partida.palillos[i].setTouched(false);
									GlobalBean.vibra(this);
								}
							}
						}
					}
				}
			}
		}
		// Every event is consumed and triggers a redraw, even when nothing changed.
		invalidate();
		return true; // processed
	}

	/**
	 * Returns the free, uncolored hole whose center has the smallest Manhattan distance to (x, y),
	 * scanning horizontal holes before vertical ones at each cell. For example, from (100,200) a
	 * center at (110,190) scores 10+10=20. Ties keep the first hole found because the comparison
	 * is strict. The method returns null only when no hole is both unoccupied and uncolored.
	 */
	private Hueco buscaHuecoCercano(int x, int y) {
		// Starting value larger than any on-screen distance, so the first free hole always wins.
		int valor = 999999999;
		int valorAux;
		int j, k;
		Hueco h = null;
		for (j = 0; j < 12; j++) {
			for (k = 0; k < 12; k++) {
				if (j < 12 && k < 11 && !partida.huecos[1][k][j].isOcupado()
						&& !partida.huecos[1][k][j].isColor()) {
					valorAux = Math.abs(x - partida.huecos[1][k][j].getRect().centerX())
							+ Math.abs(y - partida.huecos[1][k][j].getRect().centerY());
					if (valorAux < valor) {
						valor = valorAux;
						h = partida.huecos[1][k][j];
					}
				}
				if (j < 11 && k < 12 && !partida.huecos[0][k][j].isOcupado()
						&& !partida.huecos[0][k][j].isColor()) {
					valorAux = Math.abs(x - partida.huecos[0][k][j].getRect().centerX())
							+ Math.abs(y - partida.huecos[0][k][j].getRect().centerY());
					if (valorAux < valor) {
						valor = valorAux;
						h = partida.huecos[0][k][j];
					}
				}
			}
		}
		return h;
	}

	/**
	 * There are two modes. With a snapshot, it draws the cache, then the last-move sticks, the
	 * five movable sticks, the buttons and the header. Without one, it draws the 11x11 tiles, the
	 * tray, the consolidated sticks with eyes closed and the header, which is exactly what
	 * buildDrawingCache captures.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int j, i;
		if (cache != null) {
			// The cache already holds the tiles, tray and consolidated sticks, so only the parts
			// that change are drawn over it.
			canvas.drawBitmap(cache, 0, 0, null);
			Palillo p;
			Iterator<Palillo> itr = palillosUltimaJugadaList.iterator();
			while (itr.hasNext()) {
				p = itr.next();
				p.draw(canvas);
			}
			for (j = 0; j < 5; j++) {
				partida.palillos[j].draw(canvas);
			}
			for (j = 0; j < 4; j++) {
				botones[j].draw(canvas);
			}

			drawCabecera(canvas);
		} else {
			// This branch is also the one rendered into the snapshot, because refrescaPartidaTask
			// sets cache to null before buildDrawingCache.
			for (j = 0; j < 11; j++) {
				for (i = 0; i < 11; i++) {
					partida.baldosas[i][j].draw(canvas);
				}
			}

			// The tray top, height − botoneraHeight + 2 tile heights, is the same threshold
			// onTouchEvent uses to tell tray sticks from board sticks.
			canvas.drawRect(0, dim.getHeight() - dim.botoneraHeight + (dim.baldosa.getHeight() * 2),
					dim.getWidth(), dim.getHeight(), dim.p_botonera);
			canvas.drawRect(-1, dim.getHeight() - dim.botoneraHeight + (dim.baldosa.getHeight() * 2),
					dim.getWidth(), dim.getHeight(), dim.p_filo_botonera);
			Palillo p;
			Iterator<Palillo> itr = palillosConsolidadosList.iterator();
			while (itr.hasNext()) {
				p = itr.next();
				p.setOjos(false);
				p.draw(canvas);
			}
			drawCabecera(canvas);
		}
	}

	/**
	 * Draws the header bitmap, the two profile images and a turn dot, then texts laid out per
	 * screen density. LDPI shows no images or flags and puts time and move count in one centered
	 * line. MDPI and HDPI/XHDPI show points with each player's PE, flags, full names, time and
	 * move count.
	 */
	private void drawCabecera(Canvas canvas) {
		// Cabecera
		canvas.drawBitmap(dim.cabeceratablero, 0, 0, null);

		// Facebook Me
		if (dim.getDensidad() != Dimension.LDPI) {
			// The opponent image mirrors the user's: its left edge is width − facebookImageMeX −
			// image side.
			canvas.drawBitmap(dim.facebookImage_me, dim.facebookImageMeX, dim.facebookImageMeY, null);
			if (facebookImage_oponent != null) {
			canvas.drawBitmap(facebookImage_oponent, dim.getWidth() - dim.facebookImageMeX - dim.getLadoImagenTablero(),
					dim.facebookImageMeY, null);
			}
		}

		// drawTurno stays false until the first server reply arrives, so no turn dot is shown
		// while loading.
		if (drawTurno) {
			if (partida.getTurno() == 0) {
				if (dim.getDensidad() == Dimension.LDPI) {
					canvas.drawBitmap(dim.bolitaverde, 0, 0, null);
				} else {
					// On this user's turn the dot sits flush in the bottom-right corner of the
					// user's image. For example, with facebookImageMeX=10, a side of 60 and a 12
					// px dot, its x is 10+60−12=58.
					canvas.drawBitmap(dim.bolitaverde, dim.facebookImageMeX + dim.getLadoImagenTablero()
							- dim.bolitaverde.getWidth(), dim.facebookImageMeY + dim.getLadoImagenTablero()
							- dim.bolitaverde.getHeight(), null);
				}
			} else {
				if (dim.getDensidad() == Dimension.LDPI) {
					canvas.drawBitmap(dim.bolitaverde, dim.getWidth() - dim.bolitaverde.getWidth(), 0, null);
				} else {
					// For the opponent, the dot is centered on the bottom-left corner of the
					// opponent image: half its width left of that image's left edge, and half its
					// height above the image bottom.
					canvas.drawBitmap(dim.bolitaverde, dim.getWidth() - dim.facebookImageMeX
							- dim.getLadoImagenTablero() - (dim.bolitaverde.getWidth() / 2), dim.facebookImageMeY
							+ dim.getLadoImagenTablero() - (dim.bolitaverde.getHeight() / 2), null);
				}
			}
		}

		if (dim.getDensidad() == Dimension.MDPI) {
			canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(0) + " ("
					+ usu.getPuntos() + " PE)", dim.facebookImage_me.getWidth() + dim.flagImageMeX, dim.textPuntosY,
					dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(1) + " ("
					+ opo.getPuntos() + " PE)", dim.getWidth() - facebookImage_oponent.getWidth() - dim.flagImageMeX, dim.textPuntosY,
					dim.p_cabecera_der);
			canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth() + dim.flagImageMeX, dim.flagImageMeY, null);
			canvas.drawBitmap(dim.flag_oponent, dim.getWidth() - facebookImage_oponent.getWidth() - dim.flagImageMeX
					- dim.flag_oponent.getWidth(), dim.flagImageMeY, null);
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.facebookImage_me.getWidth()
					+ dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth() - facebookImage_oponent.getWidth()
					- dim.flagImageMeX, dim.textNameY, dim.p_cabecera_der);
			// The remaining time is shown only while partida.getSegundos() is above zero.
			if (partida.getSegundos()>0) {
				canvas.drawText(GlobalBean.formateaHorasCortas(partida.getSegundos()), dim.facebookImage_me.getWidth()
						+ dim.flagImageMeX + dim.flag_me.getWidth()+ dim.percentWidth(4.6875f), dim.percentHeight(4.166666f),
						dim.p_cabecera_tiempo);
			}
			
			
			canvas.drawText(partida.getJugada()+"/"+numjugadas, dim.getWidth() - facebookImage_oponent.getWidth()
					- dim.flagImageMeX - dim.flag_oponent.getWidth()-dim.percentWidth(1.5625f), dim.percentHeight(4.166666f),
					dim.p_cabecera_partida);
		} else if (dim.getDensidad() == Dimension.LDPI) {
			// This changes the alignment of the shared dim paint, not a copy.
			dim.p_cabecera_tiempo.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.flagImageMeX,
					dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth() - dim.flagImageMeX,
					dim.textNameY, dim.p_cabecera_der);
			canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(0),
					dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(1),
					dim.getWidth() - dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);
			// LDPI always prints the time, even at zero seconds, followed by jugada/numjugadas.
			canvas.drawText(GlobalBean.formateaHorasCortas(partida.getSegundos()) + " " + partida.getJugada() + "/"
					+ numjugadas, dim.getWidth() / 2, dim.percentHeight(4.16666f), dim.p_cabecera_cent);
		} else if (dim.getDensidad() == Dimension.HDPI || dim.getDensidad() == Dimension.XHDPI) {
			canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(0) + " ("
					+ usu.getPuntos() + " PE)", dim.facebookImage_me.getWidth() + dim.flagImageMeX, dim.textPuntosY,
					dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(1) + " ("
					+ opo.getPuntos() + " PE)", dim.getWidth() - facebookImage_oponent.getWidth() - dim.flagImageMeX, dim.textPuntosY,
					dim.p_cabecera_der);
			canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth() + dim.flagImageMeX, dim.flagImageMeY, null);
			canvas.drawBitmap(dim.flag_oponent, dim.getWidth() - facebookImage_oponent.getWidth() - dim.flagImageMeX
					- dim.flag_oponent.getWidth(), dim.flagImageMeY, null);
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.facebookImage_me.getWidth()
					+ dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth() - facebookImage_oponent.getWidth()
					- dim.flagImageMeX, dim.textNameY, dim.p_cabecera_der);
			// Only HDPI and XHDPI draw the app name centered in the header.
			canvas.drawText(dim.getRes().getString(R.string.app_name), dim.getWidth()/2, dim.percentHeight(4.166666f),
					dim.p_cabecera_app_name);
			if (partida.getSegundos()>0) {
				// The time and move texts sit at y=escala(77) under the flags, with x taken from
				// the flag width on each side.
				canvas.drawText(dim.getRes().getString(R.string.tiempo)+": "+GlobalBean.formateaHorasCortas(partida.getSegundos()), dim.flag_me.getWidth(),
						dim.escala(77),
						dim.p_cabecera_tiempo);
			}
			
			
			canvas.drawText(dim.getRes().getString(R.string.jugada)+": "+partida.getJugada()+"/"+numjugadas, dim.getWidth() - dim.flag_me.getWidth(), dim.escala(77),
					dim.p_cabecera_partida);
		}
	}

	/**
	 * Clears the points marked as added in partida, then closes the board activity without sending
	 * anything.
	 */
	public void cancelar() {
		partida.unsetSumadas();
		soundManager.playSound(SoundManager.PULSABOTONERA);
		((Activity) getContext()).finish();
	}

	/**
	 * Sends the move to the confirmation screen only when all five sticks sit in board holes. A
	 * hole index of -1 on either axis counts as not placed, and then a long toast is shown
	 * instead.
	 */
	public void aceptar() {
		int j;
		boolean todos = true;
		/*
		 * Recorremos los palillos para saber si tienen que estar todos posicionados para enviar la jugada
		 */
		for (j = 0; j < 5; j++) {
			Hueco h = partida.palillos[j].getHuecoOrigen();
			if (h.getI() == -1 || h.getJ() == -1) {
				todos = false;
			}
		}
		if (todos) {
			// calculaPuntos(false) scores the pending move. The result is kept in puntos_jugada
			// for the confirmation text and for enviaJugada.
			puntos_jugada = partida.calculaPuntos(false);
			// Passes the state last read from the server, so the dialog shown depends on it.
			openTransparentActivity(estado, turno, jugada, puntos_jugada);
		} else {
			soundManager.playSound(SoundManager.FIN);
			Toast.makeText(getContext(), dim.getRes().getString(R.string.tablero_no_all_stick), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses state 10, which asks for confirmation before rendirseTask is sent.
	 */
	public void rendirse() {
		openTransparentActivity(10, turno, partida.getJugada(), puntos_jugada);
	}

    /**
     * Uses state 3. The turno argument chooses which of the two texts and sounds are used.
     */
    public void expira(int turno) {
    	openTransparentActivity(3, turno, partida.getJugada(), puntos_jugada);
    }
    
    /**
     * Uses state 8, which shows a notice with only an exit button.
     */
    public void suspende() {
    	openTransparentActivity(8, turno, partida.getJugada(), puntos_jugada);
    }

    /**
     * Serialises the five sticks as orientation|i|j groups joined by '|', clears their holes and
     * posts the string with puntos_jugada. When tiempoMovimiento is below 300, it also adds the
     * points locally, moves the placed sticks to the consolidated list and resets the five sticks.
     */
    public void enviaJugada() {
		// Enviar jugada por httpservlet
		int i, j;
		String last_move = "";
		for (int n = 0; n < 5; n++) {
			Hueco h = partida.palillos[n].getHuecoOrigen();
			i = h.getI();
			j = h.getJ();
			if (h.isVertical()) {
				last_move += "0|";
			} else {
				last_move += "1|";
			}
			// For example, a vertical stick at i=2, j=3 gives "0|2|3", so five sticks make 15
			// fields separated by 14 pipes.
			last_move += Integer.toString(i) + "|" + Integer.toString(j);
			if (n < 4) {
				last_move += "|";
			}
			// The hole is emptied here, so a later refresh can load the server's board without
			// these sticks still holding it.
			h.unsetPalillo();
		}
		enviaMuevePalillosTask task = new enviaMuevePalillosTask();
		// puntos_jugada is the value computed by aceptar. Without an earlier aceptar it holds
		// whatever was last stored.
		task.execute(last_move, Integer.toString(puntos_jugada));
		if (partida.getTiempoMovimiento()<300){
			// The score goes to the player whose turn partida currently records, before
			// siguienteTurno runs in the task's completion.
			partida.setPuntos(partida.getTurno(), partida.getPuntos(partida.getTurno())+puntos_jugada);
			for (j = 0; j < 5; j++) {
				if (partida.palillos[j].isColocado()){
					partida.palillos[j].setConsolidado(true);
					palillosConsolidadosList.add(partida.palillos[j]);
				}
			}
			// The movable sticks go back to their starting positions, leaving the consolidated
			// copies in the list.
			partida.inicializaPalillos(GlobalBean.getDim());
			invalidate();
		}
		
    }

    public void recibeJugada() {
		refrescaPartida();
    }
    
    /**
     * Every board reload goes through here. The integer arguments are not read by the task.
     */
    public void refrescaPartida() {
    	refrescaPartidaTask task=new refrescaPartidaTask();
		task.execute(0,0);
    }

    /**
     * Rebuilds both stick lists from the server's board strings, creating a stick and filling the
     * hole for each 'O' or 'M' cell; 'M' cells also open the eyes and join the last-move list. It
     * then replaces the blink thread, stopping the old one first.
     */
    public void cargaPalillosConsolidados(String vertical, String horizontal) {
		// Both lists are cleared first, so repeated refreshes do not duplicate sticks.
		palillosUltimaJugadaList.clear();
		palillosConsolidadosList.clear();
		int i, j;
		char[] valor;
		for (j = 0; j < 11; j++) {
			for (i = 0; i < 12; i++) {
				// Each string is read as 12 rows of 11 characters, 132 in all. For example, i=2,
				// j=3 reads character 2*11+3=25. A shorter string throws
				// StringIndexOutOfBoundsException.
				valor = vertical.substring((i * 11) + j, (i * 11) + j + 1).toCharArray();
				if (valor[0] == 'O' || valor[0] == 'M') {
					Palillo palillo = new Palillo(dim.getRes(), partida.huecos[0][i][j].getRect().centerX(),
							partida.huecos[0][i][j].getRect().centerY());
					palillo.setRotate(false);
					palillo.setConsolidado(true);
					partida.huecos[0][i][j].setPalillo(palillo);
					if (valor[0] == 'M') {
						palillo.setOjos(true);
						palillosUltimaJugadaList.add(palillo);
					} else {
						palillosConsolidadosList.add(palillo);
					}
				}
			}
		}
		for (j = 0; j < 11; j++) {
			for (i = 0; i < 12; i++) {
				// The horizontal string uses the same index formula, but the hole is
				// huecos[1][j][i], with the indices swapped.
				valor = horizontal.substring((i * 11) + j, (i * 11) + j + 1).toCharArray();
				if (valor[0] == 'O' || valor[0] == 'M') {
					Palillo palillo = new Palillo(dim.getRes(), partida.huecos[1][j][i].getRect().centerX(),
							partida.huecos[1][j][i].getRect().centerY());
					palillo.setRotate(true);
					palillo.setConsolidado(true);
					partida.huecos[1][j][i].setPalillo(palillo);
					if (valor[0] == 'M') {
						palillo.setOjos(true);
						palillosUltimaJugadaList.add(palillo);
					} else {
						palillosConsolidadosList.add(palillo);
					}
				}
			}
		}
		// The old blink thread is only asked to stop before the new one starts, so two can overlap
		// briefly.
		if (parpadeathread != null) {
			parpadeathread.setRunning(false);
		}
		parpadeathread = new ParpadeaThread(this);
		parpadeathread.setRunning(true);
		parpadeathread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		GlobalBean.d("Surface is being created");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		GlobalBean.d("Surface is being destroyed");
		// Stops the countdown when the surface goes away. The blink thread is left running.
		if (timethread!=null) {
			timethread.setRunning(false);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Stores the refreshed state, enables buttons, reloads sticks and recomputes scores and closed
	 * areas, then schedules a redraw. Cancel is enabled only when tiempoMovimiento is 300 or more,
	 * chat is always enabled, and accept and surrender are enabled only on this user's turn.
	 */
	public void actualizaTablero(int turno, int jugada, String vertical, String horizontal,
			int puntos_usu, int puntos_opo) {
		this.turno = turno;
		this.jugada = jugada;
		this.vertical = vertical;
		this.horizontal = horizontal;
		puntos[0] = puntos_usu;
		puntos[1] = puntos_opo;

		if (partida.getTiempoMovimiento()<300){
			botones[1].setEnable(false);
		} else {
			botones[1].setEnable(true);
		}
		botones[3].setEnable(true);
		// The turn is read from partida, which refrescaPartidaTask sets before calling here.
		if (partida.getTurno() == 0) {
			botones[0].setEnable(true);
			botones[2].setEnable(true);
		} else {
			botones[0].setEnable(false);
			botones[2].setEnable(false);
		}
		// The sticks are loaded before calculaPuntos(true) and calculaCierres, which run after the
		// holes are filled.
		cargaPalillosConsolidados(vertical, horizontal);
		partida.calculaPuntos(true);
		partida.calculaCierres();
		// postInvalidate schedules the redraw on the UI thread, so it works from any thread.
		postInvalidate();
	}
	
	/**
	 * The badge is updated before the stored count. The context must be a TableroActivity, or the
	 * cast throws.
	 */
	public void setNewChatMsj(int newChatMsj){
		((TableroActivity)getContext()).setBadgeText(newChatMsj);
		this.newChatMsj=newChatMsj;
		invalidate();
	}
	
	/**
	 * Increments the stored unread count and shows it on the badge.
	 */
	public void plusNewChatMsj() {
		newChatMsj++;
		((TableroActivity)getContext()).setBadgeText(newChatMsj);
		invalidate();
	}

	public String getId_partida() {
		return id_partida;
	}

	public void setId_partida(String id_partida) {
		this.id_partida = id_partida;
	}

	public Partida getPartida() {
		return partida;
	}

	public int getEstado() {
		return estado;
	}

	/**
	 * Calls parpadea on each last-move stick. Only sticks loaded from 'M' cells take part.
	 */
	public void parpadeaOjos() {
		Palillo p;
		Iterator<Palillo> itr = palillosUltimaJugadaList.iterator();
		while (itr.hasNext()) {
			p = itr.next();
			p.parpadea();
		}
	}

	/**
	 * Draws the current sticks, last-move sticks and header permanently into the cache bitmap,
	 * takes a scaled preview, and fills the shared GlobalBean parameters with text, sounds and
	 * listeners chosen by estado. It then starts TransparentActivity for a result. It draws into
	 * cache, so a snapshot must already exist.
	 */
	private void openTransparentActivity(final int estado, final int turno, final int jugada, final int puntos_jugada) {
		Canvas can= new Canvas(cache);
		int j;
		for (j = 0; j < 5; j++) {
			partida.palillos[j].draw(can);
		}
		Palillo p;
		Iterator<Palillo> itr = palillosUltimaJugadaList.iterator();
		while (itr.hasNext()) {
			p = itr.next();
			p.draw(can);
		}
		// Because these draws go into cache itself, the on-screen snapshot keeps them until the
		// next refresh rebuilds it.
		drawCabecera(can);
		Matrix matrix = new Matrix(); 
		// The preview covers the top 80% of the view at 40% scale. For example, 480x800 gives a
		// 480x640 region and a 192x256 bitmap.
		float scalewidth = 0.4f; 
		float scaleheight = 0.4f; 
		// CALCULATE THE SCALE 
		matrix.setScale(scalewidth, scaleheight); 
		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(cache, 0, 0, dim.getWidth(), (int)(dim.getHeight()*0.8), matrix, true); 
		
		final Intent intent = new Intent(cont, TransparentActivity.class);
		ParametrosActivityBean par = GlobalBean.getParametrosActivity();
		// The shared parameter bean is cleared before the preview is set, so nothing from the
		// previous dialog remains.
		par.limpia();
		par.setBitmap(resizedBitmap);
		/**
		 * Función boton Aceptar para aceptar tambien al final de partida
		 */
		View.OnClickListener aceptar = new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs inside TransparentActivity, so the result code and finish
				// apply to that activity, which is reached through the clicked view's context. The
				// result codes used are EXIT, NOEXIT and SENDEXIT.
				final Activity activity = (Activity) v.getContext();
				soundManager.playSound(SoundManager.PULSABOTONERA);
				// Each state ends TransparentActivity with a result code for TableroActivity. Only
				// state 2 uses SENDEXIT. States with no case do nothing when the button is
				// pressed.
				switch (estado) {
				case 0:
					// In state 0 this posts otraVezTask whichever of the three result texts was
					// shown.
					otraVezTask task=new otraVezTask();
					task.execute("");
					activity.setResult(TableroActivity.EXIT, intent);
					activity.finish();
					break;
				case 1:
					// In state 1 accept closes the dialog only when turno is not 1.
					if (turno!=1) {
						activity.setResult(TableroActivity.EXIT, intent);
						activity.finish();
					}
					break;
				case 2:
					activity.setResult(TableroActivity.SENDEXIT, intent);
					activity.finish();
					break;
				case 3:
					activity.setResult(TableroActivity.EXIT, intent);
					activity.finish();
					break;
				case 5:
					activity.setResult(TableroActivity.EXIT, intent);
					activity.finish();
					break;
				case 8:
					activity.setResult(TableroActivity.EXIT, intent);
					activity.finish();
					break;
				case 10:
					rendirseTask task2=new rendirseTask();
					task2.execute("");
					activity.setResult(TableroActivity.EXIT, intent);
					activity.finish();
					break;
				}
			}
		};
		/**
		 * Función boton Cancelar para cancelar tambien al final o preguntar si se jugar otra vez
		 */
		View.OnClickListener cancelar = new View.OnClickListener() {
			// Only states 0, 2 and 10 react to cancel. State 0 still returns EXIT, while 2 and 10
			// return NOEXIT.
			public void onClick(View v) {
				soundManager.playSound(SoundManager.PULSABOTONERA);
				final Activity activity = (Activity) v.getContext();
				switch (estado) {
				case 0:
					activity.setResult(TableroActivity.EXIT, intent);
					activity.finish();
					break;
				case 2:
					activity.setResult(TableroActivity.NOEXIT, intent);
					activity.finish();
					break;
				case 10:
					activity.setResult(TableroActivity.NOEXIT, intent);
					activity.finish();
					break;
				}
			}
		};
		// Fills the dialog for each state. Every state except 2 removes the preview bitmap, so
		// only the move confirmation shows the board image.
		switch (estado) {
		case 0:
			par.unsetBitmap();
			// State 0 compares the two scores: higher gets the win text and sound, lower gets the
			// loss text with yes/no buttons, and equal scores get the tie text.
			if (partida.getPuntos(0) > partida.getPuntos(1)) {
				par.setTexto(dim.getRes().getString(R.string.ta_enhorabuena) + " " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraGana(true);
				soundManager.playSound(SoundManager.GANAR);
				par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
				par.setOnAceptar(aceptar);
			} else {
				if (partida.getPuntos(1) > partida.getPuntos(0)) {
					par.setTexto(dim.getRes().getString(R.string.ta_losiento) + " " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos)+"\n\n"+dim.getRes().getString(R.string.ta_otravez));
					par.setMuestraPierde(true);
					soundManager.playSound(SoundManager.PERDER);
					
					par.setTextoAceptar(dim.getRes().getString(R.string.yes));
					par.setOnAceptar(aceptar);
					par.setTextoCancelar(dim.getRes().getString(R.string.No));
					par.setOnCancel(cancelar);
				} else {
					par.setTexto(dim.getRes().getString(R.string.ta_empate) + " " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
					par.setMuestraPierde(true);
					soundManager.playSound(SoundManager.PERDER);
					par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
					par.setOnAceptar(aceptar);
				}
				
			}
			break;
		case 1:
			par.unsetBitmap();
			par.setMuestraReloj(true);
			// In state 1 text and an accept button are set only on this user's turn. Otherwise the
			// dialog carries only the clock flag.
			if (turno == 0) {
				par.setTexto(dim.getRes().getString(R.string.ta_esperando));
				par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
				par.setOnAceptar(aceptar);
			}
			break;
		// State 2 is the move confirmation. It keeps the preview, hides chat and puts
		// puntos_jugada in both the prompt and the share text.
		case 2:
			par.setMuestraChat(false);
			par.setTexto(dim.getRes().getString(R.string.ta_juegasx)+" "+Integer.toString(puntos_jugada)+" "+dim.getRes().getString(R.string.ta_enviarmov));
			par.setOnAceptar(aceptar);
			par.setOnCancel(cancelar);
			par.setTextoCompartir(dim.getRes().getString(R.string.ta_mijuga)+" "+Integer.toString(puntos_jugada)+" "+dim.getRes().getString(R.string.ta_puntos));
			break;
		// In state 3, turno 0 gets the lose text and sound and any other value gets the win text
		// and sound.
		case 3:
			par.unsetBitmap();
			par.setMuestraReloj(true);
			if (turno == 0) {
				par.setTexto(dim.getRes().getString(R.string.ta_tehaexpirado)+" " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraPierde(true);
				soundManager.playSound(SoundManager.PERDER);
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_lehaexpirado)+" " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraGana(true);
				soundManager.playSound(SoundManager.GANAR);
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
			par.setOnAceptar(aceptar);
			break;
		// State 5 picks the lose or win text by turno, as state 3 does, but without the clock
		// flag.
		case 5:
			par.unsetBitmap();
			if (turno==0) {
				par.setTexto(dim.getRes().getString(R.string.ta_finalizadatehasrendido)+" " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraPierde(true);
				soundManager.playSound(SoundManager.PERDER);
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_finalizadaseharendido)+" " + partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraGana(true);
				soundManager.playSound(SoundManager.GANAR);
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
			par.setOnAceptar(aceptar);
			break;
		// State 8 shows the clock and one of two texts chosen by turno, with an exit button only.
		case 8:
			par.unsetBitmap();
			par.setMuestraReloj(true);
			if (turno == 0) {
				par.setTexto(dim.getRes().getString(R.string.ta_suspendidatu));
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_suspendidael));
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
			par.setOnAceptar(aceptar);
			break;
		// State 10 asks for confirmation with yes/no, and from move 3 on omits the extra line
		// shown for early moves.
		case 10:
			par.setMuestraChat(false);
			par.unsetBitmap();
			par.setMuestraPierde(true);
			if (partida.getJugada()>2) {
				par.setTexto(dim.getRes().getString(R.string.ta_rendirte));
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_rendirte)+"\n"+dim.getRes().getString(R.string.ta_rendirte_primer));
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.yes));
			par.setOnAceptar(aceptar);
			par.setTextoCancelar(dim.getRes().getString(R.string.No));
			par.setOnCancel(cancelar);
			break;
		}
		// The match id and unread count travel with the intent, and requestCode is passed to
		// startActivityForResult.
		intent.putExtra("org.drademex.angrysticks.tablero.TApartida", id_partida);
		intent.putExtra("org.drademex.angrysticks.tablero.TAnewChatMsj", newChatMsj);
		((Activity) getContext()).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Posts the move as ACTION 1 and, on OK, advances the turn and then either refreshes or closes
	 * the board. The progress dialog stays up across the refresh, which dismisses it.
	 */
	private class enviaMuevePalillosTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute(){
			// Shown without the isShowing check that refrescaPartidaTask makes.
			pg.show();
		}
		
		protected String doInBackground(String... move) {
			ConnectionManager cm = new ConnectionManager((Activity)getContext());
			List<BasicNameValuePair> params= new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "1"));
			// The ID sent is the user's when partida's turn is 0 and the opponent's otherwise.
			if (partida.getTurno() == 0) {
				params.add(new BasicNameValuePair("ID", Integer
						.toString(GlobalBean.getUsuario().getId())));
				GlobalBean.d(Integer.toString(GlobalBean.getUsuario().getId()));
			} else {
				params.add(new BasicNameValuePair("ID", Integer
						.toString(GlobalBean.getOponente().getId())));
				GlobalBean.d(Integer.toString(GlobalBean.getOponente().getId()));
			}
			params.add(new BasicNameValuePair("PARTIDA", id_partida));
			params.add(new BasicNameValuePair("LASTMOVE", move[0]));
			params.add(new BasicNameValuePair("PUNTOS", move[1]));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			String ret = "";
			try {
				// A ConnectionException turns into null, which onPostExecute treats as a failed
				// send.
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
				ret = null;
			}
			return ret;
		}

		/**
		 * A reply other than the trimmed "OK" dismisses the dialog and shows the raw reply in a
		 * toast. The board stays as it is.
		 */
		protected void onPostExecute(String ret) {
			if (ret != null) {
				if (!ret.trim().equals("OK")) {
					pg.dismiss();
					Toast.makeText(getContext(), "ERROR: " + ret,
							Toast.LENGTH_LONG).show();
				} else {
					// The turn moves locally before the refresh, which then overwrites it with the
					// server's value.
					partida.siguienteTurno();
					// Below 300 the board reloads and stays open. Otherwise the dialog is
					// dismissed and the activity finishes.
					if (partida.getTiempoMovimiento() < 300){
						refrescaPartida();
					} else {
						if (pg.isShowing()) {
							pg.dismiss();
						}
						((Activity) getContext()).finish();
					}
					
				}
			} else {
				// The connection failed (ConnectionManager has shown the problems screen): the board is free again.
				pg.dismiss();
			}
		}
	}
	
	/**
	 * Downloads a profile image. The parameters are the id, the size and "me" or anything else for
	 * the opponent. The image is stored cropped or scaled to the header image side, and a redraw
	 * follows.
	 */
	private class cargaImagenTask extends AsyncTask<String, String, Bitmap> {
		protected void onPreExecute() {
		}

		protected Bitmap doInBackground(String... param) {
			String urlBase = GlobalBean.getUriFacebookImage();
			// The URL template has two marker substrings, replaced by param[0] and param[1].
			String url = urlBase.replaceAll("XXXXXX", param[0]);
			Bitmap ret = ImageUtil.getImageBitmapFromFacebook(url.replaceAll("TTTTTT", param[1]));
			// "me" writes to dim.facebookImage_me, shared through GlobalBean. Any other value
			// writes to facebookImage_oponent.
			if (param[2].equals("me")) {
				if (dim.facebookImage_me != null && dim.facebookImage_me.isRecycled()) {
					dim.facebookImage_me.recycle();
				}
				// HDPI crops to the header side and then rounds the corners. Other densities round
				// the corners and then scale to that side without filtering.
				if (dim.getDensidad()==Dimension.HDPI) {
					if (ret!=null) {
						dim.facebookImage_me = ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret,
								dim.getLadoImagenTablero(), dim.getLadoImagenTablero()), 8, true);
					}
				} else {
					// A null download leaves the previous image in place.
					if (ret!=null) {
						dim.facebookImage_me = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret, 8, true), dim.getLadoImagenTablero(),
								dim.getLadoImagenTablero(), false);
					}
				}
				
			} else {
				if (facebookImage_oponent != null && facebookImage_oponent.isRecycled()) {
					facebookImage_oponent.recycle();
				}
				if (dim.getDensidad()==Dimension.HDPI) {
					if (ret!=null) {
						facebookImage_oponent = ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret,
								dim.getLadoImagenTablero(), dim.getLadoImagenTablero()), 8, true);
					}
				} else {
					if (ret!=null) {
						facebookImage_oponent =  Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret, 8, true), dim
								.getLadoImagenTablero(), dim.getLadoImagenTablero(), false);
					}
				}
			}
			return ret;
		}

		/**
		 * The redraw happens even when the download failed.
		 */
		protected void onPostExecute(Bitmap values) {
			if (values != null) {
				GlobalBean.d("IS NOT NULL: ");
			}
			postInvalidate();
		}
	}
    
    /**
     * Posts ACTION 4 for the same two players with the current move time, PUNTUA true and the ad
     * setting. It is started from the state 0 accept button.
     */
    private class otraVezTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... response) {

        	ConnectionManager cm = new ConnectionManager((Activity)getContext());
    		List<BasicNameValuePair> params= new ArrayList<BasicNameValuePair>();
    		params.add(new BasicNameValuePair("ACTION", "4"));
    		params.add(new BasicNameValuePair("ID", Integer
    				.toString(GlobalBean.getUsuario().getId())));
    		params.add(new BasicNameValuePair("OPO", Integer
    				.toString(GlobalBean.getOponente().getId())));
    		params.add(new BasicNameValuePair("TIMEMOVE", Integer.toString(partida.getTiempoMovimiento())));
    		params.add(new BasicNameValuePair("PUNTUA", "true"));
    		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
    		// showAds is sent as YES or NO from AdManager's current state.
    		if (AdManager.isShowingAds()) {
    			params.add(new BasicNameValuePair("showAds", "YES"));
    		} else {
    			params.add(new BasicNameValuePair("showAds", "NO"));
    		}
    		String s = null;
			try {
				// Only the first reply element is read. A ConnectionException leaves s null, so
				// nothing is shown.
				s = cm.postDataList(GlobalBean.getUriGameServlet(), params).get(0);
			} catch (ConnectionException e) {
			}
        	return s;
        }

        protected void onPostExecute(String ret) {
    		if (ret != null) {
    			// The reply is '|' separated, and only the first field must equal "OK".
    			String aux[]=ret.split("\\|");
				if (!aux[0].trim().equals("OK")) {
					Toast.makeText(((Activity) getContext()), "ERROR: " + ret, Toast.LENGTH_LONG).show();
				}
    		}
        }
    }
    
    /**
     * Posts ACTION 3 for this match and user. It is started from the state 10 accept button.
     */
    private class rendirseTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... response) {

        	ConnectionManager cm = new ConnectionManager((Activity)getContext());
    		List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
    		params.add(new BasicNameValuePair("ACTION", "3"));
    		params.add(new BasicNameValuePair("PARTIDA", id_partida));
    		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
    		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
    		String s=null;
			try {
				s = cm.postDataList(GlobalBean.getUriGameServlet(), params).get(0);
			} catch (ConnectionException e) {
				s = null;
				// On a failed connection the shared progress dialog is dismissed here, and
				// onPostExecute gets null and shows nothing.
				pg.dismiss();
			}
    		return s;
        }

        /**
         * Any reply other than the trimmed "OK" is shown in a toast.
         */
        protected void onPostExecute(String ret) {
    		if (ret != null) {
				if (!ret.trim().equals("OK")) {
					Toast.makeText(((Activity) getContext()), "ERROR: " + ret, Toast.LENGTH_LONG).show();
				}
    		}
        }
    }
    
	/**
	 * Fetches the match with ACTION 6 and applies the reply to the view: turn, state, scores,
	 * opponent profile and board strings. It then rebuilds the snapshot and either starts the
	 * countdown or opens the state dialog.
	 */
	private class refrescaPartidaTask extends AsyncTask<Integer, Integer, ParametrosManager> {
		
		protected void onPreExecute(){
			GlobalBean.d("refrescaPartidaTask onPreExecute");
			
			// Avoids a second show when a preceding send already displayed the dialog.
			if (!pg.isShowing()) {
				pg.show();
			}
		}
		/**
		 * Devolvemos un objeto manager con los datos de la partida
		 */
		protected ParametrosManager doInBackground(Integer... urls) {
			// The Integer arguments are ignored. Only the fields and GlobalBean state are read.
			GlobalBean.d("refrescaPartidaTask doInBackground");
			
			String ls;
			ConnectionManager cm = new ConnectionManager((Activity)getContext());
			List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "6"));
			params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("PARTIDA", id_partida));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			GlobalBean.d(Integer.toString(GlobalBean.getUsuario()
					.getId())+" "+id_partida);
			ParametrosManager manager;
			try {
				ls = cm.postData(GlobalBean.getUriGameServlet(), params);
	    		GlobalBean.d(ls);
				// Configuramos el manager para leer el resultado del servlet
				String lista_params="ID_PARTIDA|IS_TURNO|JUGADA|LAST_UPDATE|LOGIN|ESTADO|VERTICAL|HORIZONTAL|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|LASTPOINT|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT";
				// ParametrosManager maps the reply onto the pipe-separated names above. get then
				// returns fields by name.
				manager = new ParametrosManager(lista_params, ls);
			} catch (ConnectionException e) {
				pg.dismiss();
				manager = null;
			}
			return manager;
		}

		/**
		 * Recibimos los resultados del manager y preparamos el tablero que nos devolvera el servlet
		 */
		protected void onPostExecute(ParametrosManager values) {
    		// A null manager, from a failed connection, leaves the board unchanged. The dialog was
    		// already dismissed in doInBackground.
    		GlobalBean.d("refrescaPartidaTask onPostExecute");
    		cargaImagenTask task1=new cargaImagenTask();
    		cargaImagenTask task2=new cargaImagenTask();
			if (values!=null){
				
				// IS_TURNO "true" maps to turno 0 and any other value to 1.
				if (values.get("IS_TURNO").equals("true")) {
					turno = 0;
				} else {
					turno = 1;
				}
				// Integer.valueOf throws NumberFormatException if a numeric field is missing or
				// not a number.
				estado = Integer.valueOf(values.get("ESTADO"));
				jugada = Integer.valueOf(values.get("JUGADA"));
				vertical = values.get("VERTICAL");
				horizontal = values.get("HORIZONTAL");
				newChatMsj=Integer.valueOf(values.get("NOREADMSJ"));
				puntos[0] = Integer.valueOf(values.get("PUNTOS_USU"));
				puntos[1] = Integer.valueOf(values.get("PUNTOS_OPO"));
				numjugadas = Integer.valueOf(values.get("NUMJUGADAS"));
				// partida gets the turn, move, scores and move time before actualizaTablero, which
				// reads the turn and move time from it.
				partida.setTurno(turno);
				partida.setJugada(jugada);
				partida.setPuntos(0, puntos[0]);
				partida.setPuntos(1, puntos[1]);
				partida.setTiempoMovimiento(Integer.valueOf(values.get("TIEMPOMOVIMIENTO")));
				partida.setPuntosObtenidos(Integer.valueOf(values.get("PUNTOS_OBT")));
				
				drawTurno = true;
				// The opponent bean is rebuilt from the reply and replaces the global one that
				// drawCabecera reads.
				UsuarioBean oponente = new UsuarioBean(Integer.valueOf(values.get("ID")), values.get("NOMBRE"),
						values.get("APELLIDO1"), values.get("APELLIDO2"), null,
						values.get("LOGIN"), values.get("PAIS"), values.get("CODPAIS"), values.get("COMAUT"),
						values.get("CIUDAD"), values.get("PUEBLO"), values.get("CP"), "ANGRYSTICKS",
						null, Integer.valueOf(values.get("PUNTOS")), values.get("IDFACEBOOK"), "");
				GlobalBean.setOponente(oponente);
				postInvalidate();
			                        
		        // Images load concurrently with the board update below, and each task redraws when
		        // it finishes.
		        task1.execute(GlobalBean.getOponente().getIdFacebook(), dim.getImageSize(), "he");
		        task2.execute(GlobalBean.getUsuario().getIdFacebook(), dim.getImageSize(), "me");
		        // The sticks and holes are rebuilt before the snapshot, so the consolidated sticks
		        // end up inside the cached bitmap.
		        actualizaTablero(turno, jugada, vertical, horizontal, puntos[0], puntos[1]);
				partida.inicializaPalillos(GlobalBean.getDim());
				postInvalidate();
				// cache is set to null before buildDrawingCache so that onDraw takes its no-cache
				// branch and the snapshot holds only the static board.
				if (cache!=null) {GlobalBean.d("Cache Not null");cache.recycle();cache=null;}
	    		destroyDrawingCache();
				buildDrawingCache();
				// From here on onDraw copies this bitmap and draws only the moving parts.
				cache=getDrawingCache();
				GlobalBean.d("Ejecutado getDrawingCache");
				pg.dismiss();
				// Any previous countdown stops before a new one may start.
				if (timethread!=null) {timethread.setRunning(false);}
				// State 2 is the playing state: it shows help, sound and badge, then starts the
				// countdown. Every other state opens the dialog for that state.
				if (estado==2) {
					HelpManager help = new HelpManager(((TableroActivity)getContext()));
					help.show();
					soundManager.playSound(SoundManager.FIN);
					((TableroActivity)getContext()).setBadgeText(newChatMsj);
					// The countdown starts two seconds below the server's value. For example,
					// SEGUNDOS=60 gives 58.
					partida.setSegundos(Integer.valueOf(values.get("SEGUNDOS"))-2);
					// Above 15 seconds the time paints are set to white. At 15 or less their color
					// is left unchanged.
					if (partida.getSegundos()>15) {
						GlobalBean.getDim().p_cabecera_tiempo.setColor(Color.WHITE);
						GlobalBean.getDim().p_cabecera_cent.setColor(Color.WHITE);
					}
					timethread = new TimeThread(TableroView.this);
					timethread.setRunning(true);
					timethread.start();
				} else {
					// The dialog uses the state and turn just read, and puntos_jugada from the
					// last aceptar.
					openTransparentActivity(estado, turno, partida.getJugada(), puntos_jugada);
				}
			}
		}
	}
	
}
