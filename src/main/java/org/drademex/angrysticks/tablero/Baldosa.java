/*
 * A scoring tile on the board, built from a type code and a top-left matrix position, that picks
 * its image and points and keeps references to the border holes it shares with the game's hole
 * matrix. The first index of huecosPartida separates two hole sets: for a tile w columns wide and
 * h rows high, set 0 holds holes at columns x and x+w for each covered row, and set 1 holds holes
 * at rows y and y+h for each covered column, giving 2·(w+h) holes. getPuntos pays the tile's
 * points once when every border hole is occupied, and cierra flags the sticks in those holes as
 * closed. Invisible tiles are neither drawn, scored nor closed.
 */
package org.drademex.angrysticks.tablero;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.R;

public class Baldosa {

	/**
	 * Type codes for the constructor; the number after X is the point multiplier, and sizes in
	 * holes are 1x1 (X1), 2x2 (X4 and X6), 3 wide by 2 high (X8H), 2 wide by 3 high (X8V) and 3x3
	 * (X12).
	 */
	public static final int X1 = 0;
	public static final int X4 = 1;
	public static final int X6 = 2;
	public static final int X8H = 4;
	public static final int X8V = 5;
	public static final int X12 = 6;
	
	// Dimension del terminal
	private Dimension dim;
	// Posicion X en la matriz
	private int x;
	// Posicion Y en la matriz
	private int y;
	// Superficie de la baldosa
	private Bitmap bitmap;
	// Huecos
	private Hueco[] huecos;
	// Puntos
	private int puntos;
	
	/**
	 * An invisible tile keeps its hole references but skips setColor(false) on them in the
	 * constructor.
	 */
	private boolean invisible;
	
	/**
	 * Set once getPuntos has paid the tile's points, so a completed tile is only counted once.
	 */
	private boolean sumada;
	
	public Baldosa(Dimension dim, int tipo, int x, int y, Hueco[][][] huecosPartida, boolean invisible) {
		int imagen = 0;
		int num_huecos = 0;
		int multiplica_puntos = 0;
		this.dim = dim;
		this.x = x;
		this.y = y;
		this.invisible = invisible;
		this.sumada = false;
		switch (tipo) {
			case X1:
				imagen = R.drawable.baldosa;
				num_huecos = 4;
				multiplica_puntos = 1;
				// Creamos los huecos correspondientes
				huecos = new Hueco[num_huecos];
				huecos[0] = huecosPartida[0][x][y];
				huecos[1] = huecosPartida[0][x + 1][y];
				huecos[2] = huecosPartida[1][x][y];
				huecos[3] = huecosPartida[1][x][y+1];
				break;
			case X4:
				imagen = R.drawable.baldosaverdex4;
				num_huecos = 8;
				multiplica_puntos = 4;
				// Creamos los huecos correspondientes
				huecos = new Hueco[num_huecos];
				huecos[0] = huecosPartida[0][x][y];
				huecos[1] = huecosPartida[0][x + 2][y];
				huecos[2] = huecosPartida[0][x][y+1];
				huecos[3] = huecosPartida[0][x + 2][y+1];
				huecos[4] = huecosPartida[1][x][y];
				huecos[5] = huecosPartida[1][x+1][y];
				huecos[6] = huecosPartida[1][x][y + 2];
				huecos[7] = huecosPartida[1][x+1][y+2];
				break;
			case X6:
				imagen = R.drawable.baldosaazulx6;
				num_huecos = 8;
				multiplica_puntos = 6;
				// Creamos los huecos correspondientes
				huecos = new Hueco[num_huecos];
				huecos[0] = huecosPartida[0][x][y];
				huecos[1] = huecosPartida[0][x + 2][y];
				huecos[2] = huecosPartida[0][x][y+1];
				huecos[3] = huecosPartida[0][x + 2][y+1];
				huecos[4] = huecosPartida[1][x][y];
				huecos[5] = huecosPartida[1][x+1][y];
				huecos[6] = huecosPartida[1][x][y + 2];
				huecos[7] = huecosPartida[1][x+1][y+2];
				break;
			case X8H:
				imagen = R.drawable.baldosanaranjahx8;
				num_huecos = 10;
				multiplica_puntos = 8;
				// Creamos los huecos correspondientes
				huecos = new Hueco[num_huecos];
				huecos[0] = huecosPartida[0][x][y];
				huecos[1] = huecosPartida[0][x + 3][y];
				huecos[2] = huecosPartida[0][x][y+1];
				huecos[3] = huecosPartida[0][x + 3][y+1];
				huecos[4] = huecosPartida[1][x][y];
				huecos[5] = huecosPartida[1][x+1][y];
				huecos[6] = huecosPartida[1][x+2][y];
				huecos[7] = huecosPartida[1][x][y + 2];
				huecos[8] = huecosPartida[1][x+1][y+2];
				huecos[9] = huecosPartida[1][x+2][y+2];
				break;
			case X8V:
				imagen = R.drawable.baldosanaranjavx8;
				num_huecos = 10;
				multiplica_puntos = 8;
				// Creamos los huecos correspondientes
				huecos = new Hueco[num_huecos];
				huecos[0] = huecosPartida[0][x][y];
				huecos[1] = huecosPartida[0][x + 2][y];
				huecos[2] = huecosPartida[0][x][y+1];
				huecos[3] = huecosPartida[0][x + 2][y+1];
				huecos[4] = huecosPartida[0][x][y+2];
				huecos[5] = huecosPartida[0][x + 2][y+2];
				huecos[6] = huecosPartida[1][x][y];
				huecos[7] = huecosPartida[1][x][y + 3];
				huecos[8] = huecosPartida[1][x+1][y];
				huecos[9] = huecosPartida[1][x + 1][y+3];
				break;
				
			case X12:
				imagen = R.drawable.baldosarojax12;
				num_huecos = 12;
				multiplica_puntos = 12;
				// Creamos los huecos correspondientes
				huecos = new Hueco[num_huecos];
				huecos[0] = huecosPartida[0][x][y];
				huecos[1] = huecosPartida[0][x + 3][y];
				huecos[2] = huecosPartida[0][x][y+1];
				huecos[3] = huecosPartida[0][x + 3][y+1];
				huecos[4] = huecosPartida[0][x][y+2];
				huecos[5] = huecosPartida[0][x + 3][y+2];
				huecos[6] = huecosPartida[1][x][y];
				huecos[7] = huecosPartida[1][x][y + 3];
				huecos[8] = huecosPartida[1][x+1][y];
				huecos[9] = huecosPartida[1][x + 1][y + 3];
				huecos[10] = huecosPartida[1][x + 2][y];
				huecos[11] = huecosPartida[1][x + 2][y + 3];
				break;
		}
		// Points are four times the multiplier: 4 for X1, 16 for X4, 24 for X6, 32 for both X8
		// types and 48 for X12.
		puntos = multiplica_puntos * 4;

		// Creamos la baldosa correspondiente
		bitmap = BitmapFactory.decodeResource(dim.getRes(), imagen);
		// Visible tiles mark each of their border holes with setColor(false); holes shared with a
		// neighbouring tile are simply marked again.
		for (int j=0; j<num_huecos; j++) {
			// Si no es invisible marcamos sus huecos con setColor(false)
			if (!invisible)
				huecos[j].setColor(false);
		}
	}
	
	public void draw(Canvas canvas) {
		if (!invisible)
			canvas.drawBitmap(bitmap, dim.getBaldosaX(x), dim.getBaldosaY(y), null);
	}

	/**
	 * Replaces the value that getPuntos pays out once the tile is complete.
	 */
	public void setPuntos(int puntos) {
		this.puntos = puntos;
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

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public boolean isSumada() {
		return sumada;
	}

	public void setSumada() {
		this.sumada = true;
	}

	/**
	 * Returns the stored points only on the first call made while every border hole is occupied,
	 * and sets sumada so later calls return 0; it also returns 0 while any hole is free or for an
	 * invisible tile.
	 */
	public int getPuntos() {
		boolean puntua = true;
		int puntos = 0;
		
		if (!sumada && !invisible) {
			for (int j=0; j<huecos.length; j++) {
				if (!huecos[j].isOcupado()) {
					puntua = false; 
					break;
				}
			}
			
			if (puntua) {
				sumada = true;
				puntos = this.puntos;
			}
		}
		
		return puntos;
	}
	
	/**
	 * Unlike getPuntos it ignores sumada, so it may run again on an already scored tile; it calls
	 * setCierra(true) on the stick of every border hole only when all of them are occupied.
	 */
	public void cierra() {
		boolean puntua = true;
		
		if (!invisible) {
			for (int j=0; j<huecos.length; j++) {
				if (!huecos[j].isOcupado()) {
					puntua = false; 
					break;
				}
			}
			
			if (puntua) {
				for (int j=0; j<huecos.length; j++) {
					 huecos[j].getPalillo().setCierra(true);
				}
			}
		}
	}

	public void setSumada(boolean sumada) {
		this.sumada = sumada;
	}
}
