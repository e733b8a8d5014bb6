/*
 * Models one stick slot on the board: a screen rectangle, its grid indices i and j, its
 * orientation, the Palillo placed in it and a touch flag. Occupancy is not stored separately but
 * derived from whether a Palillo is set, and the touch flag, which handleActionDown updates on
 * every call, only changes the outline color that draw uses.
 */
package org.drademex.angrysticks.tablero;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Hueco {
	private Rect rect;
	private Palillo palillo;
	private boolean vertical;
	private boolean color;
	private int i;
	private int j;
	
	boolean touched;
	
	public Hueco(Rect rect, boolean ocupado, boolean vertical, int i, int j) {
		super();
		this.rect = rect;
		this.palillo = null;
		this.vertical = vertical;
		this.color = true;
		this.i = i;
		this.j = j;
		touched = false;
	}
	public Rect getRect() {
		return rect;
	}
	public void setRect(Rect rect) {
		this.rect = rect;
	}
	/**
	 * True exactly when a Palillo reference is set, so setPalillo(null) and unsetPalillo both
	 * leave the slot free.
	 */
	public boolean isOcupado() {
		boolean ret = false;
		if (this.palillo != null) {
			ret = true;
		}
		return ret;
	}
	public void setPalillo(Palillo palillo) {
		this.palillo = palillo;
	}
	public Palillo getPalillo() {
		return palillo;
	}
	public void unsetPalillo() {
		this.palillo = null;
	}
	public boolean isVertical() {
		return vertical;
	}
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
	public boolean isTouched() {
		return touched;
	}
	public void setTouched(boolean touched) {
		this.touched = touched;
	}
	/**
	 * The touched color is applied last, so a touched slot is drawn cyan whatever its orientation;
	 * a new Paint is built on every call.
	 */
	public void draw(Canvas canvas) {
		Paint rect_paint = new Paint();
        rect_paint.setStyle(Paint.Style.STROKE);
        if (vertical) {
        	rect_paint.setColor(Color.GREEN);
        }
        else {
        	rect_paint.setColor(Color.BLUE);
        }
        if (touched) {
        	rect_paint.setColor(Color.CYAN);
        }
        canvas.drawRect(rect, rect_paint);
	}
	public boolean contains(int x, int y) {
		return rect.contains(x, y);
	}
	public boolean isColor() {
		return color;
	}
	public void setColor(boolean color) {
		this.color = color;
	}
	public int getI() {
		return i;
	}
	public void setI(int i) {
		this.i = i;
	}
	public int getJ() {
		return j;
	}
	public void setJ(int j) {
		this.j = j;
	}
	
	/**
	 * Bounds are inclusive on all four edges, unlike Rect.contains, which excludes right and
	 * bottom: a touch exactly at rect.right returns true here but false from contains. Every call
	 * also sets the touched flag to match the result.
	 */
	public boolean handleActionDown(int eventX, int eventY) {
		
		if (eventX >= rect.left && eventX <= rect.right) {
        	if (eventY >= rect.top && eventY <= rect.bottom) {
                // hueco touched
                this.setTouched(true);
            } else {
                // touch hueco released
            	this.setTouched(false);
                return false;
            }
        } else {
            // touch hueco released
        	this.setTouched(false);
            return false;
        }
        return true;
    }
}
