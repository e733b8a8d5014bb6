/*
 * Holds one game's board and score state: five sticks, the slot grid, the 11 by 11 tile grid, the
 * move counter, whose turn it is and both players' points. The constructors only allocate the
 * arrays; inicializa must run before calculaPuntos, unsetSumadas or calculaCierres, which
 * dereference every tile. Scoring is delegated to the tiles, each of which receives the whole slot
 * grid when built.
 */
package org.drademex.angrysticks.tablero;

import android.content.res.Resources;
import android.graphics.Rect;

import org.drademex.angrysticks.Dimension;

public class Partida {
	Resources res;
	Palillo[] palillos;
	/**
	 * Indexed [layer][x][y]: layer 0 holds vertical slots for x 0 to 11 and y 0 to 10, layer 1
	 * horizontal slots for x 0 to 10 and y 0 to 11, so each layer leaves its unused row or column
	 * null.
	 */
	Hueco[][][] huecos;
	Baldosa[][] baldosas;
    Hueco[] huecosJugada;

	private int jugada;
	private int turno; // Turno del jugador
	private int[] puntos; // Puntos del jugador 0 (Usuario) y del 1 (Contrincante)
	private int tiempoMovimiento;
	private int puntosObtenidos;
	
	private int segundos;
	
	/**
	 * Rebuilds state from a given turn, move number and scores; the points earned start at 0.
	 */
	public Partida(Resources res, int turno, int jugada, int puntos_usu, int puntos_opo) {
        this.res = res;
        this.palillos = new Palillo[5];
        this.huecos = new Hueco[2][12][12];
        this.baldosas = new Baldosa[11][11];
        this.huecosJugada = new Hueco[5];
        this.jugada = jugada;
        this.turno = turno;
        this.puntos = new int[2];
        this.puntos[0] = puntos_usu;
        this.puntos[1] = puntos_opo;
        puntosObtenidos = 0;
	}

	/**
	 * A fresh game: move 1, player 0 to play, both scores 0.
	 */
	public Partida(Resources res) {
        this.res = res;
        this.palillos = new Palillo[5];
        this.huecos = new Hueco[2][12][12];
        this.baldosas = new Baldosa[11][11];
        this.huecosJugada = new Hueco[5];
        this.jugada = 1;
        this.turno = 0;
        this.puntos = new int[2];
        this.puntos[0] = 0;
        this.puntos[1] = 0;
        puntosObtenidos = 0;
	}
	
    public void inicializa(Dimension dim) {
        // Slots are built before tiles because each Baldosa is constructed with the huecos array.
        inicializaPalillos(dim);
        for(int y = 0; y < 11; y++) {
            for(int x = 0; x < 12; x++) {
                // A vertical slot straddles the boundary between tile columns x-1 and x, from
                // three quarters across the left tile to one quarter across the right one, and
                // reaches 2 pixels beyond the tile at top and bottom; for x = 0 the left column
                // index passed is -1.
                huecos[0][x][y] = new Hueco(
                        new Rect(
                                dim.getBaldosaX(x-1)+dim.baldosa.getWidth()*3/4, dim.getBaldosaY(y)-2,
                                dim.getBaldosaX(x)+dim.baldosa.getWidth()*1/4,dim.getBaldosaY(y)+dim.baldosa.getHeight()+2), false, true, x, y);
            }
        }
        for(int y = 0; y < 12; y++) {
            for(int x = 0; x < 11; x++) {
                // A horizontal slot covers the middle half of tile x and runs from the middle of
                // row y-1 to the middle of row y, straddling the boundary between them.
                huecos[1][x][y] = new Hueco(
                        new Rect(
                                dim.getBaldosaX(x)+dim.baldosa.getWidth()*1/4, dim.getBaldosaY(y-1)+dim.baldosa.getHeight()/2,
                                dim.getBaldosaX(x)+dim.baldosa.getWidth()*3/4, dim.getBaldosaY(y)+dim.baldosa.getHeight()/2), false, false, x, y);
            }
        }        
        for(int y = 0; y < 11; y++) {
            for(int x = 0; x < 11; x++) {
                // Posiciones fuera del tablero: baldosas invisibles
                if(((x == 1 || x == 5 || x == 6 || x == 10) && (y == 0 || y == 9)) ||
                        ((x == 0 || x == 1 || x == 4 || x == 5 || x == 6 || x == 9 || x == 10) && (y == 1 || y == 10)) ||
                        ((x == 2 || x == 7) && (y == 8 | y == 3)) ||
                        ((x == 3 || x == 8) && (y == 2 || y == 3 || y == 7 || y == 8)) ||
                        ((x == 1 || x == 5 || x == 6 || x == 10) && (y == 4)) ||
                        ((x == 0 || x == 1 || x == 4 || x == 5 || x == 6 || x == 9 || x == 10) && (y == 5 || y == 6))) {
                    // Only this branch passes true for the last flag; every other position gets a
                    // visible tile.
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X1, x, y, huecos, true);
                } else if((x == 2 && y == 2) || (x == 2 && y == 7) || (x == 7 && y == 2) || (x == 7 && y == 7)) {
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X4, x, y, huecos, false);
                } else if((x == 0 && y == 0) || (x == 9 && y == 0) || (x == 9 && y == 9) || (x == 0 && y == 9)) {
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X6, x, y, huecos, false);
                } else if((x == 4 && y == 9) || (x == 4 && y == 0)) {
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X8H, x, y, huecos, false);
                } else if((x == 0 && y == 4) || (x == 9 && y == 4)) {
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X8V, x, y, huecos, false);
                } else if((x == 4 && y == 4)) {
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X12, x, y, huecos, false);
                } else {
                    baldosas[x][y] = new Baldosa(dim, Baldosa.X1, x, y, huecos, false);
                }
            }
        }
    }

	public void inicializaPalillos(Dimension dim) {
		// Five sticks in a row at the same height, about 7.8 percent of the screen width apart.
		palillos[0] = new Palillo(res,
				dim.percentWidth(4.688f),
				dim.palilloHeight);
		palillos[1] = new Palillo(res,
				dim.percentWidth(12.5f),
				dim.palilloHeight);
		palillos[2] = new Palillo(res,
				dim.percentWidth(20.31f),
				dim.palilloHeight);
		palillos[3] = new Palillo(res,
				dim.percentWidth(28.13f),
				dim.palilloHeight);
		palillos[4] = new Palillo(res,
				dim.percentWidth(35.94f),
				dim.palilloHeight);		
	}

	/**
	 * Adds the points of every visible tile reporting more than 0, and sets each such tile's
	 * summed flag to marca, so a pass with marca false clears those flags; only a marking pass
	 * goes on to calculaCierres. For tiles worth 3, 0 and 2 the result is 5 and two tiles are
	 * updated. The local total shadows the puntos field, leaving the players' scores unchanged.
	 */
	public int calculaPuntos(boolean marca) {
	    int puntos = 0;
	    int puntos_baldosa = 0;
	    for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
            	if(!baldosas[x][y].isInvisible()) {
            		puntos_baldosa = baldosas[x][y].getPuntos();
        	    	if(puntos_baldosa > 0) {
        	    		puntos += puntos_baldosa;
        	    		baldosas[x][y].setSumada(marca);
        	    	}
            	}
            }
	    }
	    if(marca) {
	    	calculaCierres();
	    }
	    return puntos;
	}

	/**
	 * Unlike the other loops, this one also covers invisible tiles.
	 */
	public void unsetSumadas() {
	    for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
            		baldosas[x][y].setSumada(false);
            }
	    }
	}
	
	public void calculaCierres() {
	    for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
            	if(!baldosas[x][y].isInvisible()) {
            		baldosas[x][y].cierra();
            	}
            }
	    }		
	}

	public void siguienteTurno() {
		// Any turno other than 1 becomes 1, so values outside 0 and 1 also land on 1; jugada grows
		// by one on every call.
		if(turno == 1) {
			turno = 0;
		} else {
			turno = 1;
		}
		jugada++;
	}
	
	public int getJugada() {
		return jugada;
	}

	public void setJugada(int jugada) {
		this.jugada = jugada;
	}

	public int getPuntos(int i) {
		// 0 is the user and 1 the opponent; any other index throws ArrayIndexOutOfBoundsException.
		return puntos[i];
	}

	public void setPuntos(int jugador, int puntos) {
		this.puntos[jugador] = puntos;
	}

	public int getTurno() {
		return turno;
	}

	public void setTurno(int turno) {
		this.turno = turno;
	}

	public int getTiempoMovimiento() {
		return tiempoMovimiento;
	}

	public void setTiempoMovimiento(int tiempoMovimiento) {
		this.tiempoMovimiento = tiempoMovimiento;
	}

	public int getSegundos() {
		return segundos;
	}

	public void setSegundos(int segundos) {
		this.segundos = segundos;
	}

	public void minusSegundos() {
		// No lower bound: repeated calls go below zero.
		segundos--;
	}

	public int getPuntosObtenidos() {
		return puntosObtenidos;
	}

	public void setPuntosObtenidos(int puntosObtenidos) {
		this.puntosObtenidos = puntosObtenidos;
	}
	
}
