package org.drademex.angrysticks.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView que pinta su texto con un contorno: primero el trazo (negro) y encima el relleno con el
 * color del texto.
 */
public class OutlineTextView extends TextView {

	public OutlineTextView(Context context) {
		super(context);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout != null) {
			// El contorno se pinta con el mismo Layout (y Paint) que usa TextView, desplazado
			// igual que el texto; cambiar el color del texto aquí volvería a invalidar la vista.
			TextPaint paint = getPaint();
			canvas.save();
			canvas.translate(getCompoundPaddingLeft(), getTotalPaddingTop());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(Math.max(2f, getTextSize() / 8f));
			paint.setColor(Color.BLACK);
			layout.draw(canvas);
			canvas.restore();
			paint.setStyle(Paint.Style.FILL);
		}
		super.onDraw(canvas);
	}
}
