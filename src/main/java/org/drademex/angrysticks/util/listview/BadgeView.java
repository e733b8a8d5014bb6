/*
 * Puts a badge on a target view. The constructor styles a red rounded TextView scaled by screen
 * density and hidden at first. It then moves the target into a new FrameLayout that takes the
 * target's old slot, adding the badge last so that it draws on top. show turns the chosen position
 * and margins into FrameLayout gravity, which only applies when that wrapping succeeded. The
 * visible field tracks the state for toggle.
 */
package org.drademex.angrysticks.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.drademex.angrysticks.util.GlobalBean;

/**
 * Insignia (TextView redondeado) sobre una vista: el objetivo y la insignia pasan a un FrameLayout
 * que ocupa el sitio del objetivo. Posiciones: 1 arriba izquierda, 2 arriba derecha, 3 abajo
 * izquierda, 4 abajo derecha, 5 centro.
 */
public class BadgeView extends TextView {

	private int posicion = 2;
	private int margenH, margenV;
	private boolean visible = false;

	public BadgeView(Context context, View target) {
		super(context);
		// Sizes are in dp times density: with density 2, the radius is 16 px and the padding and
		// margins are 10 px.
		float d = context.getResources().getDisplayMetrics().density;
		int r = (int) (8 * d);
		// Eight values, an x and y radius for each of the four corners.
		ShapeDrawable fondo = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
		fondo.getPaint().setColor(Color.RED);
		setBackgroundDrawable(fondo);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setPadding((int) (5 * d), 0, (int) (5 * d), 0);
		margenH = margenV = (int) (5 * d);
		setVisibility(View.GONE);

		ViewParent parent = target.getParent();
		// A target without a parent is never wrapped, so the badge is added to no layout and show
		// only changes its visibility.
		if (!(parent instanceof ViewGroup)) {
			GlobalBean.d("BadgeView: el objetivo no tiene padre, no se muestra");
			return;
		}
		ViewGroup grupo = (ViewGroup) parent;
		// The index and layout params are read before removeView, so the container takes exactly
		// the target's place and size in the parent.
		int indice = grupo.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		grupo.removeView(target);
		FrameLayout contenedor = new FrameLayout(context);
		grupo.addView(contenedor, indice, lp);
		contenedor.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so it draws above it.
		contenedor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setBadgePosition(int posicion) {
		this.posicion = posicion;
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		margenH = horizontal;
		margenV = vertical;
	}

	public void show() {
		show(null);
	}

	public void show(Animation anim) {
		// The params are only FrameLayout params when the constructor placed the badge in the
		// container; otherwise position and margins are ignored.
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			switch (posicion) {
			case 1: lp.gravity = Gravity.LEFT | Gravity.TOP; break;
			case 3: lp.gravity = Gravity.LEFT | Gravity.BOTTOM; break;
			case 4: lp.gravity = Gravity.RIGHT | Gravity.BOTTOM; break;
			case 5: lp.gravity = Gravity.CENTER; break;
			// Position 2 and any value outside 1 to 5 fall here, so the badge goes top right.
			default: lp.gravity = Gravity.RIGHT | Gravity.TOP;
			}
			lp.setMargins(margenH, margenV, margenH, margenV);
			setLayoutParams(lp);
		}
		setVisibility(View.VISIBLE);
		visible = true;
		if (anim != null)
			startAnimation(anim);
	}

	public void hide() {
		setVisibility(View.GONE);
		visible = false;
	}

	public void toggle(Animation animEntrada, Animation animSalida) {
		if (visible) {
			if (animSalida != null)
				startAnimation(animSalida);
			hide();
		} else {
			show(animEntrada);
		}
	}
}
