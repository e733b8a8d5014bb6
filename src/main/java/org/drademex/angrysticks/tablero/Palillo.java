/*
 * A stick sprite drawn centered on (x, y) that the player can touch and place on a board slot. The
 * consolidado and cierra flags pick the stick image in draw, rotate turns it 90 degrees and swaps
 * the width and height used for hit-testing, and an optional eye overlay is drawn on top, advanced
 * one frame per parpadea call. huecoOrigen starts as a placeholder slot until a real Hueco is
 * assigned.
 */
package org.drademex.angrysticks.tablero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import org.drademex.angrysticks.R;

public class Palillo {
    Resources res;

    private Bitmap bitmap;
    private Bitmap ojosBitmap;
    private int x;
    private int y;
    private boolean touched;
    private boolean rotate;

    private Hueco huecoOrigen;
    private boolean consolidado;
    private boolean cierra;
    private boolean colocado;

    int width;
    int height;

    private boolean ojos;
    private int estadoParpadeo;
    
	public Palillo(Resources res, int x, int y) {
		super();
        this.res = res;
        this.bitmap = BitmapFactory.decodeResource(res,
                R.drawable.palillosinponer);
        // rotate has not been assigned yet, so it still holds its default false and the horizontal
        // eye image is the one loaded.
        if(rotate) {
            ojosBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.ojosvertical);
        } else {
            ojosBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.ojoshorizontal);
        }
		this.x = x;
		this.y = y;
		this.rotate = false;
		this.consolidado = false;
		this.cierra = false;
		this.colocado = false;
		// Placeholder origin slot: a zero-size rectangle at the starting point, with indices -1,
		// -1, which no slot built by Partida.inicializa has.
		this.huecoOrigen = new Hueco(new Rect(x,y,x,y),true,true,-1,-1);
        // The hit-test size starts from the unrotated bitmap; setRotate swaps it.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        ojos = false;
        this.estadoParpadeo = 1;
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
	public void setTouched(boolean touched) {
		this.touched = touched;
	}
	/**
	 * A 90-degree turn exchanges the on-screen width and height, so they are swapped here to keep
	 * handleActionDown matching the drawn shape. estadoParpadeo is left as is, so the next
	 * parpadea continues the same frame sequence in the new orientation.
	 */
	public void setRotate(boolean rotate) {
		this.rotate = rotate;
        if(rotate) {
    		width = bitmap.getHeight();
    		height = bitmap.getWidth();
            ojosBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.ojosvertical);
        } else {
    		width = bitmap.getWidth();
    		height = bitmap.getHeight();
            ojosBitmap = BitmapFactory.decodeResource(res,
                    R.drawable.ojoshorizontal);
        }
	}
	public Hueco getHuecoOrigen() {
		return huecoOrigen;
	}
	public void setHuecoOrigen(Hueco huecoOrigen) {
		this.huecoOrigen = huecoOrigen;
	}
	public boolean isConsolidado() {
		return consolidado;
	}
	public void setConsolidado(boolean consolidado) {
		this.consolidado = consolidado;
	}
	public boolean isColocado() {
		return colocado;
	}
	public void setColocado(boolean colocado) {
		this.colocado = colocado;
	}
	public boolean isCierra() {
		return cierra;
	}
	public void setCierra(boolean cierra) {
		this.cierra = cierra;
	}

	/**
	 * Once consolidado, the image is decoded again on every draw, chosen by cierra; while not
	 * consolidado the current bitmap is kept. Positions are centers: the top-left is offset by
	 * half the image size, e.g. a 60x20 bitmap at (100, 50) starts at (70, 40).
	 */
	public void draw(Canvas canvas) {
		if(consolidado && !cierra) {
			bitmap = BitmapFactory.decodeResource(res,
	                R.drawable.palillorecienpuesto);
		} else if (consolidado && cierra) {
			bitmap = BitmapFactory.decodeResource(res,
	                R.drawable.palilloyapuesto);			
		}
		if (rotate) {
			Matrix matrix = new Matrix();
	        matrix.postRotate(90);
	        // Rotation creates a new bitmap on each draw with width and height exchanged, so the
	        // centering below uses the rotated dimensions.
	        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            canvas.drawBitmap(rotatedBitmap, x-rotatedBitmap.getWidth()/2, y-rotatedBitmap.getHeight()/2, null);
            if (ojos) {
                canvas.drawBitmap(ojosBitmap, x-ojosBitmap.getWidth()/2, y-ojosBitmap.getHeight()/2, null);
            }
		}
		else {
		    canvas.drawBitmap(bitmap, x-bitmap.getWidth()/2, y-bitmap.getHeight()/2, null);
            if (ojos) {
                canvas.drawBitmap(ojosBitmap, x-ojosBitmap.getWidth()/2, y-ojosBitmap.getHeight()/2, null);
            }
		}
        
	}

    /**
     * The accepted box reaches a full width and height on each side of the center, twice the drawn
     * size: with width 100 and x 200, touches from 100 to 300 match although the image spans 150
     * to 250.
     */
    public boolean handleActionDown(int eventX, int eventY) {

    	if (eventX >= (x-width) && eventX <= (x+width)) {
        	if (eventY >= (y-height) && eventY <= (y+height)) {
                // Palillo touched
                this.setTouched(true);
            } else {
                // touch Palillo released
            	this.setTouched(false);
                return false;
            }
        } else {
            //touch Palillo released
        	this.setTouched(false);
            return false;
        }
        return true;
    }

	public boolean isOjos() {
		return ojos;
	}

	public void setOjos(boolean ojos) {
		this.ojos = ojos;
	}
	
	/**
	 * Cycles estadoParpadeo 1, 2, 3, 4 and back to 1, loading the base, second, third and again
	 * second eye frame, so successive calls show base, 2, 3, 2, base; rotate picks between the
	 * vertical and horizontal frame sets.
	 */
	public void parpadea() {
		if(rotate) {
			if(estadoParpadeo == 1) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojosvertical);
				estadoParpadeo = 2;
			} else
			if(estadoParpadeo == 2) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojosvertical2);
				estadoParpadeo = 3;
			} else
			if(estadoParpadeo == 3) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojosvertical3);
				estadoParpadeo = 4;
			} else
			if(estadoParpadeo == 4) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojosvertical2);
				estadoParpadeo = 1;
			}
		} else {
			if(estadoParpadeo == 1) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojoshorizontal);
				estadoParpadeo = 2;
			} else
			if(estadoParpadeo == 2) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojoshorizontal2);
				estadoParpadeo = 3;
			} else
			if(estadoParpadeo == 3) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojoshorizontal3);
				estadoParpadeo = 4;
			} else
			if(estadoParpadeo == 4) {
				ojosBitmap = BitmapFactory.decodeResource(res, R.drawable.ojoshorizontal2);
				estadoParpadeo = 1;
			}			
		}
	}
}
