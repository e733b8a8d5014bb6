package org.drademex.angrysticks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import org.drademex.angrysticks.chat.ChatActivity;
import org.drademex.angrysticks.chat.ChatUtils;
import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.tablero.TransparentActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.GCMManager;
import org.drademex.angrysticks.util.manager.MensajesManager;

/**
 * 
 * Servicio que recibe y gestiona los mensajes Push de GCM
 * 
 */
public class GCMIntentService extends GCMBaseIntentService{
	
	/**
	 * The message handler picks its output from these fields in a fixed order: chat_activity, then
	 * tablero_activity, then listar_activity, then other_activity, and finally a system
	 * notification. A non-null field is taken to mean that screen is showing. MaintenanceActivity
	 * sets other_activity in onResume and clears it in onPause.
	 */
	public static ChatActivity chat_activity;
	public static TransparentActivity post_activity;
	public static AngrySticksActivity listar_activity;
	public static MenuLoginActivity main_activity;
	public static TableroActivity tablero_activity;
	public static Activity other_activity;
	
	/**
	 * Constructor
	 */
	public GCMIntentService() {
		// The base class registers with GCM under the sender ID passed here. Messages are received
		// only from that sender.
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Errors are only logged. Nothing in this class retries registration.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		GlobalBean.d("GCMTest REGISTRATION: Error -> " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		// The payload must carry a "msg" extra made of pipe-separated fields, with the type (CHAT
		// or AS) first. The pipe is escaped because split takes a regex. For example, "CHAT|12|hi"
		// gives ["CHAT","12","hi"]. Trailing empty fields are dropped, so "AS|3||" gives only two
		// elements.
		String msg = intent.getExtras().getString("msg");
		final String msg_split[] = msg.split("\\|");
		
		Resources res = this.getResources();
		
		GlobalBean.d("GCMTest Mensaje: " + msg);
		
		
		// Si es un mensaje de CHAT
		if (msg_split[0].trim().equals("CHAT")) {
			
			// Only a bare "CHAT" is skipped. The branches below read field 1 (sender id, parsed as
			// an integer), field 2 (text) and field 4.
			if (msg_split.length > 1) {
				// Si tenemos el Chat abierto, mostramos directamente el mensaje.
				if (chat_activity != null) {
					// onMessage runs on the service's worker thread, so view updates are posted to
					// the activity's UI thread.
					chat_activity.runOnUiThread(new Runnable() {
					     public void run() {
					    	 // A message from the opponent shown in the open chat is appended to
					    	 // it. A message from anyone else is only stored in history.
					    	 if (GlobalBean.getOponente().getId() == (Integer.valueOf(msg_split[1]))) {
						    	 chat_activity.addItem(true, msg_split[2]);
						    	 chat_activity.clean();
							} else {
								ChatUtils.insertRecordChatHistoryDB(context,msg_split[2],true,Integer.valueOf(msg_split[1]));
							}
					     }
					});
					
				// Si tenemos el Tablero abierto, mostramos directamente el mensaje.
				} else if (tablero_activity != null) {
					
					tablero_activity.runOnUiThread(new Runnable() {
					     public void run() {
					    	// The message is always stored. The board's unread counter rises only
					    	// when the sender is the current opponent.
					    	ChatUtils.insertRecordChatHistoryDB(context,msg_split[2],true,Integer.valueOf(msg_split[1]));
					    	if (GlobalBean.getOponente().getId() == (Integer.valueOf(msg_split[1]))) {
					    		tablero_activity.getTableroview().plusNewChatMsj();
					    	}
					    }
					});
					
				// Si tenemos la Pantalla de partidas abierta
				} else if (listar_activity != null) {
					
					listar_activity.runOnUiThread(new Runnable() {
					     public void run() {
					    	ChatUtils.insertRecordChatHistoryDB(context,msg_split[2],true,Integer.valueOf(msg_split[1])); 
					    	listar_activity.refrescaLista(true);	
					     }
					});
					
				// En cualquier otro caso lo guardamos en el MSJ chat de nuestro jugador y mostramos un Toast para avisar
				} else {
					
					// The message is stored before choosing between toast and notification, so
					// history keeps it in both paths.
					ChatUtils.insertRecordChatHistoryDB(context,msg_split[2],true,Integer.valueOf(msg_split[1]));
					
					if (other_activity != null) {
						other_activity.runOnUiThread(new Runnable() {
						    public void run() {
						    	
								// Field 4 is shown as plain text here. The notification path below
								// parses the same field with Integer.valueOf, so it must be
								// numeric text.
								Toast.makeText(other_activity, other_activity.getResources().getString(R.string.chat_label) + ": " + 
												msg_split[4] + " " + 
												other_activity.getResources().getString(R.string.mm_mensajessinleer), Toast.LENGTH_SHORT)
											.show();
							}	
						});
					} else {
						// Mostramos la notificación
						MensajesManager.mostrarChatNotificacion(context, msg_split[2],res.getString(R.string.app_name)+" "+res.getString(R.string.chat_label),Integer.valueOf(msg_split[4]));
					}	
				}	
			}			
		// Si es un mensaje de AS
		} else if (msg_split[0].trim().equals("AS")) {
			
			// Field 1 is the event number. Non-numeric text throws NumberFormatException, and
			// numbers outside 0–9 go to the default branch. Field positions differ per case; for
			// example, the game id is field 2 in cases 2, 3, 4, 7 and 8.
			switch (Integer.valueOf(msg_split[1])) {
				// Cuando inician un partida 
				case 0:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
						} else {
							
							if (other_activity != null) {
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, msg_split[2] + " " + other_activity.getResources().getString(R.string.notify_initgame), Toast.LENGTH_SHORT)
													.show();
									}	
								});
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, msg_split[2] + " " + res.getString(R.string.notify_initgame),res.getString(R.string.app_name),notificationIntent);
							}		
						}	
					}
					
					break;
					
				// Cuando aceptan un partida	
				case 1:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							String cadena = "";
							
							// The comparison with "true" is exact and case-sensitive. Any other
							// value, including "True", takes the rejected text.
							if (msg_split[2].equals("true")) {
								cadena = msg_split[3] + " " + res.getString(R.string.notify_acceptgame);
							} else {
								cadena = msg_split[3] + " " + res.getString(R.string.notify_rechazagame);
							}
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
								
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
					}
					
					break;
					
				// Cuando caducan un partida	
				case 2:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							String cadena = "";
							
							// Here the flag is field 3 and the name is field 4, unlike case 1,
							// where they are fields 2 and 3.
							if (msg_split[3].equals("true")) {
								cadena = res.getString(R.string.notify_expiregame)+ " " + msg_split[4];
							} else {
								// No space is added between field 4 and the second resource
								// string, so any spacing must come from the resource text.
								cadena = res.getString(R.string.notify_a)+" "+msg_split[4] + res.getString(R.string.notify_expiregame_other);
							}
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
								
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
						
					// Si estamos en el Chat y en el Tablero de la partida caducada la cerramos
					} else if (tablero_activity != null) {
						// Field 2 is compared as a string with the open board's game id. Events
						// for another game are ignored in this branch.
						if (tablero_activity.getTableroview().getId_partida().equals(msg_split[2])) {
							
							if (chat_activity != null) {
								// Chat and the post overlay are closed so that only the board
								// remains for the refresh.
								chat_activity.finish();
							}

							if (post_activity != null) {
								post_activity.finish();
							}
							
							tablero_activity.getTableroview().refrescaPartida();
						}
					}
						
					break;
					
				// Recibimos una jugada de nuestro oponente
				case 3:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							String cadena = msg_split[3]+" "+res.getString(R.string.notify_gameby)+" "+msg_split[4]+" "+res.getString(R.string.notify_points);
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
								
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
						
					// Si estamos en el Chat o en el Tablero de la partida lo refrescamos
					} else if (tablero_activity != null) {
						if (tablero_activity.getTableroview().getId_partida().equals(msg_split[2])) {
							
							if (chat_activity != null) {
								chat_activity.finish();
							}

							if (post_activity != null) {
								post_activity.finish();
							}
							
				            tablero_activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	 // The field is checked again because the board may be paused
							    	 // and cleared between posting this task and its run.
							    	 if (tablero_activity != null) {
							    		 tablero_activity.getTableroview().recibeJugada();
							    	 }
							     }
				            });
						}
					}
						
					break;
					
				// Recibimos una jugada donde nuestro oponente se ha rendido
				case 4:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							// The text is "!", then field 3, then the resource text, with no
							// separator. So for field 3 "X", the text starts "!X".
							String cadena = "!"+msg_split[3]+res.getString(R.string.notify_seharendido);
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
								
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
						
					// Si estamos en el Chat o en el Tablero de la partida lo refrescamos
					} else if (tablero_activity != null) {
						if (tablero_activity.getTableroview().getId_partida().equals(msg_split[2])) {
							
							if (chat_activity != null) {
								chat_activity.finish();
							}

							if (post_activity != null) {
								post_activity.finish();
							}
							
				            tablero_activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	 // As in case 3: the board may be paused and cleared before this runs.
							    	 if (tablero_activity != null) {
							    		 tablero_activity.getTableroview().recibeJugada();
							    	 }
							     }
				            });
						}
					}
					break;
					
				// Cuando caduca una partida no aceptada
				case 5:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							String cadena = "";
							
							// Field 2 picks between the two expiry wordings, and field 3 is
							// inserted into either one.
							if (msg_split[2].equals("true")) {
								cadena = res.getString(R.string.notify_a)+" "+msg_split[3]+" "+res.getString(R.string.notify_lehacaducado);
							} else {
								cadena = res.getString(R.string.notify_tehacaducado)+" "+msg_split[3]+" "+res.getString(R.string.notify_noaceptado);
							}
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
					}
					
					break;
					
				// Cuando un jugador se apunta
				case 6:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							// Only field 2 is read for this event.
							String cadena = msg_split[2]+" "+res.getString(R.string.notify_apuntado);
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
					}
					
					break;
					
				// Cuando finaliza una partida
				case 7:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							// Field 3 is appended after the finished-game text. Field 2 is still
							// the game id used in the board branch.
							String cadena = res.getString(R.string.notify_finalizo)+" "+msg_split[3];
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
						
					// Si estamos en el Chat o en el Tablero de la partida lo refrescamos
					} else if (tablero_activity != null) {
						if (tablero_activity.getTableroview().getId_partida().equals(msg_split[2])) {
							
							if (chat_activity != null) {
								chat_activity.finish();
							}

							if (post_activity != null) {
								post_activity.finish();
							}
							
				            tablero_activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	 // As in case 3: the board may be paused and cleared before this runs.
							    	 if (tablero_activity != null) {
							    		 tablero_activity.getTableroview().recibeJugada();
							    	 }
							     }
				            });
						}
					}
					
					break;
							
				// Cuando se suspende una partida
				case 8:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
							
						} else {
							
							String cadena = "";
							
							if (msg_split[3].equals("true")) {
								// As in case 2, field 3 is the flag and field 4 the name.
								cadena = res.getString(R.string.notify_sehasuspendido)+" "+msg_split[4]+" "+res.getString(R.string.notify_alnohacer);
							} else {
								cadena = msg_split[4]+" "+res.getString(R.string.notify_nohahecho);
							}
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
							} else {
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}	
						
						
					// Si estamos en el Chat o en el Tablero de la partida lo refrescamos
					} else if (tablero_activity != null) {
						if (tablero_activity.getTableroview().getId_partida().equals(msg_split[2])) {
							
							if (chat_activity != null) {
								chat_activity.finish();
							}

							if (post_activity != null) {
								post_activity.finish();
							}
							
							tablero_activity.getTableroview().refrescaPartida();
						}
					}
					
					break;
					
				// Quedan 15 min para que nos toque jugar!	
				case 9:
					
					// Mostramos la notificacion Toast/Nativa en caso de que no estemos en el Chat o en el Tablero
					if (chat_activity == null && tablero_activity == null) {
						if (listar_activity != null) {
							// Refrescamos la lista de partidas en activas si estamos en la AngrySticks
							listar_activity.runOnUiThread(new Runnable() {
							     public void run() {
							    	 listar_activity.refrescaLista(true);
							     }
							});
						} else {
							// Field 3 must be an integer; it is passed to formateaHoras. Field 2
							// goes at the end of the text.
							String cadena = res.getString(R.string.notify_enn)+" "+GlobalBean.formateaHoras(Integer.valueOf(msg_split[3]))+" "+res.getString(R.string.notify_en15min)+" "+msg_split[2];			
							
							if (other_activity != null) {
								final String fcadena = cadena;
								other_activity.runOnUiThread(new Runnable() {
								    public void run() {
										Toast.makeText(other_activity, fcadena, Toast.LENGTH_SHORT)
													.show();
									}	
								});
							} else {	
								// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
								Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena ,res.getString(R.string.app_name),notificationIntent);
							}
						}
					
					// Si estamos en el Chat o en el Tablero de la partida lo refrescamos
					} else if (tablero_activity != null) {
						// Any open board is refreshed, whatever game it shows. No game id is
						// compared for this event.
						tablero_activity.getTableroview().refrescaPartida();
					}
					
					break;
					
				default:
					
					// Creamos un Intent para la Activity AngrySticks por si hiciera falta abrirla desde la notificación
					Intent notificationIntent = new Intent(context, AngrySticksActivity.class);
					// Unknown event numbers always raise a system notification with field 2 as
					// text, even if a screen is showing.
					MensajesManager.mostrarNotificacion(context, msg_split[2],res.getString(R.string.app_name),notificationIntent);

					break;	
			}

		}		
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The new registration id is handed to GCMManager.registraServer before the success is
		// logged.
		GCMManager.registraServer(regId);
		GlobalBean.d("GCMTest REGISTRATION: Registrado OK." + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		GlobalBean.d("GCMTest REGISTRATION: Desregistrado OK.");
	}

}
