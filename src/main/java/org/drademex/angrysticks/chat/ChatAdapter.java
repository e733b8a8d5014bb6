/*
 * Renders chat lines as speech bubbles. getView inflates the row layout passed to the constructor,
 * or reuses a recycled row, then sets the comment text, bubble background and alignment from the
 * ChatComment at that position.
 */
package org.drademex.angrysticks.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.drademex.angrysticks.R;

/**
 * Lineas del chat sobre el layout chat_listitem: las del oponente (left) a la izquierda en
 * bubble_yellow, las propias a la derecha en bubble_green.
 */
public class ChatAdapter extends ArrayAdapter<ChatComment> {

	private final int layout;

	public ChatAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		// The id also goes to super, but it is kept here because getView inflates it itself
		// whenever no recycled row is available.
		this.layout = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View fila = convertView;
		if (fila == null)
			fila = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		ChatComment cc = getItem(position);
		LinearLayout wrapper = (LinearLayout) fila.findViewById(R.id.wrapper);
		TextView comment = (TextView) fila.findViewById(R.id.comment);
		comment.setText(cc.comment);
		// Background and gravity are both set on every call, in either branch, so a recycled row
		// that last showed the other side never keeps the old bubble or alignment.
		comment.setBackgroundResource(cc.left ? R.drawable.bubble_yellow : R.drawable.bubble_green);
		wrapper.setGravity(cc.left ? Gravity.LEFT : Gravity.RIGHT);
		return fila;
	}
}
