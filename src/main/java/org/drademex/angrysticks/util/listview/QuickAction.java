/*
 * Builds a drop-down menu. The constructor inflates the root layout, finds the tracks container
 * and wraps the root in a focusable PopupWindow. Each addActionItem stores the item and appends an
 * inflated row whose click reports the item's position and actionId to the current listener, then
 * closes the popup. show opens the popup under the anchor view.
 */
package org.drademex.angrysticks.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.R;

/**
 * Menu emergente (layout quickaction) con una fila de ActionItem (layout action_item) bajo la vista
 * ancla. Pulsar una opcion avisa al listener y cierra el menu.
 */
public class QuickAction {

	/** Recibe la opcion pulsada. */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final LayoutInflater inflater;
	private final PopupWindow popup;
	private final ViewGroup tracks;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		inflater = LayoutInflater.from(context);
		View raiz = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) raiz.findViewById(R.id.tracks);
		// The last argument makes the popup focusable, so it takes key input while it is open.
		popup = new PopupWindow(raiz, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Con fondo, un toque fuera del menu lo cierra.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
		// The position is the item's index in items, so getActionItem(pos) inside the callback
		// returns the clicked entry.
		final int pos = items.size() - 1;
		final int actionId = item.getActionId();
		// Inflated with tracks as the parent for its layout params but not attached; addView below
		// attaches it.
		View vista = inflater.inflate(R.layout.action_item, tracks, false);
		((ImageView) vista.findViewById(R.id.iv_icon)).setImageDrawable(item.getIcon());
		((TextView) vista.findViewById(R.id.tv_title)).setText(item.getTitle());
		vista.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is read when the row is clicked, so a listener set after the items
				// were added still receives clicks.
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, actionId);
				// Dismisses after the callback, which also fires any listener set through
				// setOnDismissListener.
				popup.dismiss();
			}
		});
		tracks.addView(vista);
	}

	public ActionItem getActionItem(int pos) {
		return items.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}
}
