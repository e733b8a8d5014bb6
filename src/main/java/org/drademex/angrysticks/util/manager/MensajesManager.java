/*
 * Gives screens one place to show toasts, confirm dialogs and status-bar notifications. The
 * instance methods draw on the Context passed to the constructor, while the two static
 * notification methods take their own Context and read the sound, vibration and light preferences
 * from ConfiguracionManager. The shorter showImageText and showConfirm overloads fill in a default
 * icon or listener and forward to the full version.
 */
package org.drademex.angrysticks.util.manager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.R;

public class MensajesManager {
	
	Context cont;
	
	public MensajesManager(Context cont) {
		super();
		this.cont = cont;
	}

	/**
	 * Queues time separate short toasts with the same text; zero or a negative time shows nothing.
	 */
	public void showText(String texto, int time) {
		for(int i = 0; i < time; i++)
			Toast.makeText(cont, texto, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Uses the palillo drawable as the default picture.
	 */
	public void showImageText(String texto, int time) {
		showImageText(R.drawable.palillo, texto, time);
	}
	
	public void showImageText(int ima, String texto, int time) {
		
		// Builds a fresh layout for each repetition: the image on the left with 5 pixels of right
		// padding, the text beside it, all inside the roundborder background, shown for
		// LENGTH_LONG.
		for(int i = 0; i < time; i++) {
			Toast ImageToast = new Toast(cont);
			LinearLayout toastLayout = new LinearLayout(cont);
			toastLayout.setBackgroundResource(R.drawable.roundborder);
			// Definimos un patrón de tipo horizontal para diseñar el Toast		
			toastLayout.setOrientation(LinearLayout.HORIZONTAL);
			ImageView image = new ImageView(cont);
			TextView text = new TextView(cont);
			
			// Asignamos la imagen pasada como parámetro al componente gráfico ImageView
	        image.setImageResource(ima);
			
			//Padding -> left, top, right, bottom (ponemos (0,0,5,0))
			image.setPadding(0, 0, 5, 0);
	        
	        // Mostramos el texto pasado como parámetro en la vista
			text.setText(texto);
	       	     
			toastLayout.addView(image);
			toastLayout.addView(text);
			ImageToast.setView(toastLayout);
			ImageToast.setDuration(Toast.LENGTH_LONG);			
			ImageToast.show();			
		}
	}

	public void showConfirm(String titulo, String msg, DialogInterface.OnClickListener yes,
            DialogInterface.OnClickListener no, DialogInterface.OnClickListener neu){
		// Passing 0 as the icon makes the full version fall back to the system info icon.
		showConfirm(titulo, msg, yes, no, neu, 0);
	}
	public void showConfirm(String titulo, String msg, DialogInterface.OnClickListener yes,
			DialogInterface.OnClickListener no){
		showConfirm(titulo, msg, yes, no, null, 0);
	}
	
	public void showConfirm(String titulo, String msg, DialogInterface.OnClickListener yes,
			DialogInterface.OnClickListener no, DialogInterface.OnClickListener neu, int ico){
		int icono;
		if (ico == 0)
			icono = android.R.drawable.ic_dialog_info;
		else
			icono = ico;
		// The buttons follow which listeners are null: without no, only a Yes button is shown and
		// neu is ignored even if given; with no but without neu, Yes and No; with all three, Yes,
		// No and Cancel.
		if (no == null) {
			new AlertDialog.Builder(cont)
				.setIcon(icono)
				.setTitle(titulo)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, yes)
				.show();
		} else {
			if (neu == null) {
				new AlertDialog.Builder(cont)
					.setIcon(icono)
					.setTitle(titulo)
					.setMessage(msg)
					.setPositiveButton(android.R.string.yes, yes)
					.setNegativeButton(android.R.string.no, no)
				    .show();
			} else {
				new AlertDialog.Builder(cont)
					.setIcon(icono)
					.setTitle(titulo)
					.setMessage(msg)
					.setPositiveButton(android.R.string.yes, yes)
					.setNegativeButton(android.R.string.no, no)
					.setNeutralButton(android.R.string.cancel, neu)
					.show();
			}
		}	
		
	}
	
	// Notificacion
	
	public static void mostrarNotificacion(Context context, String msg, String texto, Intent notificationIntent) {
		// Posts a notification whose ticker and title are texto and whose body is msg, opening
		// notificationIntent when tapped. Sound, vibration and lights are added only where the
		// matching setting is on, and FLAG_AUTO_CANCEL removes it once tapped.
		Date date = new Date();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notManager = (NotificationManager) context.getSystemService(ns);
		int icono = R.drawable.notificacion2;
		CharSequence textoEstado = texto;
		long hora = date.getTime();
		Notification notif = new Notification(icono, textoEstado, hora);
		Context contexto = context.getApplicationContext();
		CharSequence titulo = texto;
		CharSequence descripcion = msg;
				
		// With request code 0 and flags 0, a matching PendingIntent that already exists is reused
		// as it is, extras included.
		PendingIntent contentIntent = PendingIntent.getActivity(contexto, 0, notificationIntent, 0);		
		
		notif.setLatestEventInfo(contexto, titulo, descripcion, contentIntent);
		
		if (ConfiguracionManager.getNotifSound(contexto)) {
			notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notif.audioStreamType = AudioManager.STREAM_NOTIFICATION;
		}
		if (ConfiguracionManager.getNotifVibra(contexto))
			notif.defaults |= Notification.DEFAULT_VIBRATE;
        if (ConfiguracionManager.getNotifLights(contexto)) {
            notif.defaults |= Notification.DEFAULT_LIGHTS;
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        notif.flags|=Notification.FLAG_AUTO_CANCEL;			
		// Both notification methods use id 1, so each new notification replaces whichever one from
		// this class is showing.
		notManager.notify(1, notif);
	}
	
	/**
	 * Builds a chat notification that counts unread messages and opens AngrySticksActivity, with
	 * the same settings-driven sound, vibration, lights and auto-cancel as mostrarNotificacion.
	 */
	public static void mostrarChatNotificacion(Context context, String msg, String texto, int num) {
		Date date = new Date();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notManager = (NotificationManager) context.getSystemService(ns);
		int icono = R.drawable.notificacion2;
		CharSequence textoEstado = texto;
		long hora = date.getTime();
		Notification notif = new Notification(icono, textoEstado, hora);
		Context contexto = context.getApplicationContext();
		CharSequence titulo;
		// Plural string above 1, singular otherwise: num 3 gives "3 " plus mm_mensajessinleer,
		// while 1, 0 or a negative num take mm_mensajesinleer.
		if (num > 1)
			titulo =  num + " " + context.getResources().getString(R.string.mm_mensajessinleer);
		else
			titulo =  num + " " + context.getResources().getString(R.string.mm_mensajesinleer);
		CharSequence descripcion = msg;
		Intent notificationIntent = new Intent(contexto, AngrySticksActivity.class);		
		PendingIntent contentIntent = PendingIntent.getActivity(contexto, 0, notificationIntent, 0);		
		
		notif.setLatestEventInfo(contexto, titulo, descripcion, contentIntent);
		
		if (ConfiguracionManager.getNotifSound(contexto)) {
			notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notif.audioStreamType = AudioManager.STREAM_NOTIFICATION;
		}
		if (ConfiguracionManager.getNotifVibra(contexto))
			notif.defaults |= Notification.DEFAULT_VIBRATE;
        if (ConfiguracionManager.getNotifLights(contexto)) {
            notif.defaults |= Notification.DEFAULT_LIGHTS;
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        notif.flags|=Notification.FLAG_AUTO_CANCEL;			
		notManager.notify(1, notif);
	}
	
}
