/*
 * Immutable entry of a QuickAction menu; its actionId is returned to the click listener together
 * with the entry's position.
 */
package org.drademex.angrysticks.util.listview;

import android.graphics.drawable.Drawable;

/**
 * Una opcion del menu emergente QuickAction: identificador, titulo e icono.
 */
public class ActionItem {

	private int actionId;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
