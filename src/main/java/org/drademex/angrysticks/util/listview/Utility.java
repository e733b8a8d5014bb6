/*
 * Sets a ListView's height to the sum of its rows' measured heights plus its dividers, so the list
 * shows every row inside a scrolling parent. Call it after the adapter is set; it does nothing
 * without one.
 */
package org.drademex.angrysticks.util.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Utilidades de listas: ajusta la altura de un ListView dentro de un ScrollView a la de sus filas.
 */
public class Utility {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int ancho = listView.getWidth();
		// Before layout the width is 0, so rows are measured at their natural width instead, and
		// wrapped text may then measure shorter than it lays out.
		int medidaAncho = ancho > 0 ? View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int alto = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View fila = adapter.getView(i, null, listView);
			// Rows created without a parent may have no layout params; these defaults are set
			// before measure runs.
			if (fila.getLayoutParams() == null)
				fila.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			fila.measure(medidaAncho, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			alto += fila.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 40 px with a 2 px divider give 120 + 2*2 =
		// 124; an empty adapter gives 0.
		params.height = alto + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
