/*
 * Feeds a ListView with the player's games, each a HashMap<String,String> row of server fields,
 * and handles taps on those rows. getView fills a reused row layout according to the numeric
 * ESTADO field. A row whose ID_PARTIDA is "EMPTY" acts as a placeholder, and rows with unread
 * messages get an animated badge that is kept in the row's tag. onItemClick stores the tapped
 * opponent in GlobalBean, then opens the create-game screen or the board, or for a state-1 game
 * where IS_TURNO is not "true" shows an accept/reject popup. That popup runs enviaRespuestaTask,
 * which posts the answer through ConnectionManager and, on an "OK" reply, opens the board or
 * refreshes the list.
 */
package org.drademex.angrysticks.util.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookUtil;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.manager.ConnectionManager;
import org.drademex.angrysticks.util.manager.FlagManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class LazyAdapter, especializa el Adapter
 * para lanzar las partidas y tableros solicitados.
 */
public class LazyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

    /** The activity. */
    private Activity activity;
    
    /** The data. */
    private ArrayList<HashMap<String, String>> data;
    
    /** The inflater. */
    private static LayoutInflater inflater=null;
    
    /** The image loader. */
    public ImageLoader imageLoader; 
    
    /**
     * Activity resources, cached once for the string lookups in getView and NewQuickAction.
     */
    private Resources res;
    /**
     * Supplies, through getRes(), the Resources used to decode the flag bitmaps.
     */
    public Dimension dim;
    
    /**
     * Constructor del LazyAdapter.
     * 
     * @param a The a
     * @param d The d
     */
    public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d,Dimension dim) {
        activity = a;
        data=d;
        // The inflater is static, so each new adapter overwrites the one shared by every instance
        // of this class.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built on the application context rather than the activity, so the loader does not hold a
        // reference to this activity.
        imageLoader=new ImageLoader(activity.getApplicationContext());
        this.dim=dim;
        res=activity.getResources();
    }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getCount()
    */
   public int getCount() {
       // The count includes the "EMPTY" placeholder row when the caller put one in the list.
       return data.size();
   } 

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return data.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows are inserted or removed.
        return position;
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list passes back scrolled-off rows as convertView, so every field below must be set
        // again or it keeps the previous game's value.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_movimientospendientes_row, null);
    
        TextView nombre_jugador = (TextView)vi.findViewById(R.id.title); 
        TextView informacion = (TextView)vi.findViewById(R.id.artist); 
        TextView jugada = (TextView)vi.findViewById(R.id.movimientosrestantes);
        TextView puntos = (TextView)vi.findViewById(R.id.puntos);
        TextView restante = (TextView)vi.findViewById(R.id.restante);
        TextView tiempomovimiento = (TextView)vi.findViewById(R.id.tiempomovimiento);
        ImageView imagen = (ImageView)vi.findViewById(R.id.list_image); 
        ImageView bandera = (ImageView)vi.findViewById(R.id.imagenflag); 
        // Hidden by default; each handled ESTADO case makes it visible again with its own text.
        tiempomovimiento.setVisibility(View.INVISIBLE);
        // A recycled row may still carry the unread badge, and the hidden points, of the game it showed before.
        if (vi.getTag() instanceof BadgeView)
        	((BadgeView) vi.getTag()).hide();
        // Restored because the unread-badge branch below hides the points of rows that have unread
        // messages.
        puntos.setVisibility(View.VISIBLE);
        HashMap<String, String> partida = new HashMap<String, String>();
        partida = data.get(position);
        // Suffix added to the move-time text; it becomes " (NP)" when PUNTUA is anything but
        // "true".
        String puntua=" (P)";
        String idF;
        // The trimmed ID_PARTIDA "EMPTY" marks the placeholder row shown when there are no games;
        // onItemClick sends that row to openCrearPartida.
        if(partida.get("ID_PARTIDA").trim().equals("EMPTY")){//Si no empezo ningun juego, partida vacia
        	nombre_jugador.setText(res.getString(R.string.la_nohaypartidas));
            informacion.setText(res.getString(R.string.la_pressherenewgame));
            restante.setText("");
            jugada.setText("");
            puntos.setText("");
            bandera.setVisibility(View.INVISIBLE);
            imagen.setImageResource(R.drawable.no_user_image);
        }else{
            // Both times arrive as colon-separated strings; the pieces are handed to
            // GlobalBean.formateaHora for display, and tiempoLastUpdate is only used in state 2.
            String tiempoLastUpdate=GlobalBean.formateaHora(partida.get("LAST_UPDATE").split("\\:"));
            String tiempoRestante=GlobalBean.formateaHora(partida.get("TIME").split("\\:"));
            restante.setText(res.getString(R.string.la_quedan)+" "+tiempoRestante);
            nombre_jugador.setText(StringUtil.recorta(partida.get("NOMBRE")+" "+partida.get("APELLIDO1")+" "+partida.get("APELLIDO2")));
            puntos.setText(res.getString(R.string.text_points)+" "+partida.get("PUNTOS"));
            final String strPais = partida.get("PAIS");
            // The flag is hidden only when PAIS is the empty string; any other value, null
            // included, goes to FlagManager.getFlag for a drawable id.
            if (strPais != null && "".equals(strPais)) {
            	bandera.setVisibility(View.GONE);
            } else {
            	bandera.setImageBitmap(BitmapFactory.decodeResource(dim.getRes(), FlagManager.getFlag(strPais)));
            	bandera.setVisibility(View.VISIBLE);
            }
            idF = partida.get("IDFACEBOOK");
            // A missing IDFACEBOOK or "0" shows the placeholder picture; otherwise the square
            // Facebook picture URL is handed to the ImageLoader.
            if (idF == null || "0".equals(idF)) {
            	imagen.setImageResource(R.drawable.no_user_image);
            } else {
            	imageLoader.DisplayImage(FacebookUtil.getUrlById(idF,"square"), imagen);
            }
			
            // Only the exact string "true" counts as a rated game; any other value gives the "
            // (NP)" suffix.
            if(!partida.get("PUNTUA").equals("true"))
            	puntua=" (NP)";
            //Lanzar las acciones de las partidas
	        switch(Integer.valueOf(partida.get("ESTADO"))){
	            // Integer.valueOf throws NumberFormatException if ESTADO is not numeric. States
	            // without a case (4, 6 or others) change none of the texts here.
	            case 0: //Finalizada
	                GlobalBean.d(res.getString(R.string.text_points)+ " " +partida.get("PUNTOS_USU")+ " " +partida.get("PUNTOS_OPO"));
	                // The result comes from comparing the two scores, for example PUNTOS_USU 12
	                // against PUNTOS_OPO 9 gives the congratulation text, 9 against 12 the sorry
	                // text, and equal scores the draw text.
	                if(Integer.valueOf(partida.get("PUNTOS_USU"))>Integer.valueOf(partida.get("PUNTOS_OPO"))){
	                  informacion.setText(res.getString(R.string.la_finalizada));
	                  jugada.setText(res.getString(R.string.la_enhorabuena));
	                  restante.setText("");
	                }else{
	                	if(Integer.valueOf(partida.get("PUNTOS_USU"))<Integer.valueOf(partida.get("PUNTOS_OPO"))){
	                    informacion.setText(res.getString(R.string.la_finalizada));
	                    jugada.setText(res.getString(R.string.la_losentimos));
	                    restante.setText("");
	                  }else{
	                    informacion.setText(res.getString(R.string.la_finalizada));
	                    jugada.setText(res.getString(R.string.la_empate));
	                    restante.setText("");
	                  }
	                }
	                tiempomovimiento.setVisibility(View.VISIBLE);
	                tiempomovimiento.setTextColor(Color.RED);
	                tiempomovimiento.setText(puntua);
	                // Finished games show the rating plus the points gained in brackets, e.g.
	                // "<points label> 1200 (15)".
	                puntos.setText(res.getString(R.string.text_points) + " " + partida.get("PUNTOS") + " (" + partida.get("PUNTOS_OBT")+")");
	              break;
	          case 1: //Pendiente de aceptar
	        	  // IS_TURNO "true" here shows the waiting-for-the-other-player texts; otherwise
	        	  // the player must answer, which matches onItemClick opening the accept/reject
	        	  // popup for state 1 when IS_TURNO is not "true".
	        	  if(partida.get("IS_TURNO").equals("true")){
	                      informacion.setText(res.getString(R.string.la_esperandosu));
	                      jugada.setText(res.getString(R.string.la_esperandoque));
                  }else{
                      informacion.setText(res.getString(R.string.la_esperandotu));
                      jugada.setText(res.getString(R.string.la_presshere));
                  }
	              tiempomovimiento.setVisibility(View.VISIBLE);
	              tiempomovimiento.setTextColor(Color.RED);
	              tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(partida.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua);
	              break;
	          case 2: //En juego
	        	  if(partida.get("IS_TURNO").equals("true")){
	        		  // JUGADA "1" means no move has been made yet, so there are no last points or
	        		  // last-update time to show.
	        		  if(partida.get("JUGADA").equals("1")){
                          informacion.setText(res.getString(R.string.la_eljuego));
                          jugada.setText(res.getString(R.string.la_hazla));
	        		  }else{
                          // Describes the previous move as LASTPOINT points made tiempoLastUpdate
                          // ago, followed by the current move number.
                          informacion.setText(res.getString(R.string.la_jugox)+" "+partida.get("LASTPOINT")+" "+res.getString(R.string.la_puntos_hace)+" "+tiempoLastUpdate+" "+res.getString(R.string.la_hace));
                          jugada.setText(res.getString(R.string.la_jugada)+" "+partida.get("JUGADA"));
	        		  }
	        	  }else{
	        		  if(partida.get("JUGADA").equals("1")){	        		 
                          informacion.setText(res.getString(R.string.la_eljuego));
                          jugada.setText(res.getString(R.string.la_esperandoque));
	        		  }else{
                          informacion.setText(res.getString(R.string.la_jugastex)+" "+partida.get("LASTPOINT")+" "+res.getString(R.string.la_puntos_hace)+" "+tiempoLastUpdate+" "+res.getString(R.string.la_hace));
                          jugada.setText(res.getString(R.string.la_jugada)+" "+partida.get("JUGADA"));
	        		  }
	        	  }
                  tiempomovimiento.setVisibility(View.VISIBLE);
                  tiempomovimiento.setTextColor(Color.RED);
                  tiempomovimiento.setText(puntua);
	              break;
	          case 3: //Expired
	        	  if(partida.get("IS_TURNO").equals("true")){
	        		  // IS_TURNO decides who let the time run out: "true" shows the sorry text,
	        		  // otherwise the congratulation text.
	        		  informacion.setText(res.getString(R.string.la_tehaexpirado));
	        		  jugada.setText(res.getString(R.string.la_losentimos));
	        		  restante.setText(res.getString(R.string.la_expired));
	        	  }else{
	        		  informacion.setText(res.getString(R.string.la_lehaexpirado));
	        		  jugada.setText(res.getString(R.string.la_enhorabuena));
	        		  restante.setText(res.getString(R.string.la_expired));
	        	  }
	        	  tiempomovimiento.setVisibility(View.VISIBLE);
	              tiempomovimiento.setTextColor(Color.RED);
                  tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(partida.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua);
                  puntos.setText(res.getString(R.string.text_points)+" "+partida.get("PUNTOS")+ " (" + partida.get("PUNTOS_OBT")+")");
	              break;
	          case 5: //Partida Rendida
	        	  // IS_TURNO "true" means the player surrendered; otherwise the opponent did.
	        	  if(partida.get("IS_TURNO").equals("true")){
	                  informacion.setText(res.getString(R.string.la_finalizada));
	                  jugada.setText(res.getString(R.string.la_tehasrendido));
	                  restante.setText("");
	        	  }else{
	                  informacion.setText(res.getString(R.string.la_finalizada));
	                  jugada.setText(res.getString(R.string.la_tuoponenteseharendido));
	                  restante.setText("");
	        	  }
	        	  tiempomovimiento.setVisibility(View.VISIBLE);
	              tiempomovimiento.setTextColor(Color.RED);
	              tiempomovimiento.setText(puntua);
	              puntos.setText(res.getString(R.string.text_points)+" "+partida.get("PUNTOS") + " (" + partida.get("PUNTOS_OBT") + ")");
	              break;
	          case 8: //Suspendida
                  if(partida.get("IS_TURNO").equals("true")){
                	  informacion.setText(res.getString(R.string.la_sehasuspendido));
                	  jugada.setText(res.getString(R.string.la_nohasrealizado));
                	  restante.setText(res.getString(R.string.la_suspendida));
                  }else{
                	  informacion.setText(res.getString(R.string.la_sehasuspendido));
                	  jugada.setText(res.getString(R.string.la_tuoponentenoha));
                	  restante.setText(res.getString(R.string.la_suspendida));
                  }
	        	  tiempomovimiento.setVisibility(View.VISIBLE);
	              tiempomovimiento.setTextColor(Color.RED);
	              tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(partida.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua);
            	  break;
	          case 7: //Abierta, esperando jugador
	        	  // An open game has no opponent yet, so the name line is replaced by a fixed
	        	  // label.
	        	  nombre_jugador.setText(res.getString(R.string.la_partidaabierta));
	              puntos.setText(res.getString(R.string.text_points)+" "+partida.get("PUNTOS"));
                  // Only a real IDFACEBOOK reloads the picture; otherwise the picture set a few
                  // lines above is kept.
                  idF = partida.get("IDFACEBOOK");
                  if (idF == null || "0".equals(idF)) {
                  } else {
                	  imageLoader.DisplayImage(FacebookUtil.getUrlById(idF,"square"), imagen);
                  }
	              informacion.setText(res.getString(R.string.la_esperandojugador));
	              // Overwrites the points set just above with the accepted range, e.g. MIN 1000
	              // and MAX 1500 give "<points label> 1000-1500".
	              puntos.setText(res.getString(R.string.text_points)+" "+partida.get("MIN")+"-"+partida.get("MAX"));
	              jugada.setText("");
	              bandera.setVisibility(View.INVISIBLE);
	              tiempomovimiento.setVisibility(View.VISIBLE);
	              tiempomovimiento.setTextColor(Color.RED);
	              tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(partida.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua);
	        	  break;
        	}
        
            // Integer.valueOf throws if NOREADMSJ is missing or not numeric; zero or negative
            // values add no badge.
            int noread=Integer.valueOf(partida.get("NOREADMSJ"));
            if(noread>0){
                // The badge is drawn over the points area, so the points are hidden while it
                // shows.
                puntos.setVisibility(View.INVISIBLE);
                final RelativeLayout listaitem=(RelativeLayout)vi.findViewById(R.id.listaitem);
            	BadgeView badge = new BadgeView(activity, listaitem);
            	// Kept in the row's tag so that, if this view is recycled, the check at the top of
            	// getView can hide the badge.
            	vi.setTag(badge);
                badge.setText("+"+noread);
                badge.setBadgePosition(4);
                badge.setBadgeMargin(4,4);
                // Slides the badge in from 70 pixels to the left of its place, bouncing over 1000
                // ms, and toggle shows it with that animation.
                TranslateAnimation anim = new TranslateAnimation(-70, 0, 0, 0);
                    anim.setInterpolator(new BounceInterpolator());
                    anim.setDuration(1000);
                    
                badge.toggle(anim, null);
            }
        }
        
        return vi;
    }
    
    /** 
     * Metodo implementado para seleccionar una
     * de las partidas pendientes en la lista
     * en la lista del LazyAdapter.
     **/  
   public void onItemClick(AdapterView<?> parent, final View view,int position, long id) { 
    	// getItem returns the same HashMap rows that getView displays.
    	HashMap<String,String> item = (HashMap<String,String>)getItem(position);
        if(item.get("ID_PARTIDA").trim().equals("EMPTY")){//Partida vacia, Nueva entrada
            ((AngrySticksActivity)activity).openCrearPartida();
        }else{
        	// Only the name, country, points and Facebook id come from the row; the id is 0 and
        	// the other fields are blank or null. Integer.valueOf throws if PUNTOS is not numeric.
        	UsuarioBean oponente = new UsuarioBean(0,
        			item.get("NOMBRE"),
        			item.get("APELLIDO1"),
        			item.get("APELLIDO2"),
        			null, "",
        			item.get("PAIS"),
        			"", "", "", "", "",
        			"ANGRYSTICKS", null,
        			Integer.valueOf(item.get("PUNTOS")),
        			item.get("IDFACEBOOK"), "");
        	
        	// The opponent is stored before any branch, so it is set even for open games, which
        	// open nothing.
        	GlobalBean.setOponente(oponente);

            // State 7 (open, waiting for a player) does nothing further.
            if(Integer.valueOf(item.get("ESTADO"))!=7){//Las partidas abiertas no se abren
                // A pending game the player has not answered gets the accept/reject menu; any
                // other state opens the board directly.
                if((Integer.valueOf(item.get("ESTADO"))==1) && !item.get("IS_TURNO").equals("true")){ //Aceptar o rechazar la partida
                    NewQuickAction(position,view,item.get("ID_PARTIDA"));
                }else{
                    ((AngrySticksActivity)activity).openTablero(item.get("ID_PARTIDA"));
                }
            }
        }
    } 
   
		/**
		 * Muestra el menu para aceptar o rechazar la partida.
		 */
		private void NewQuickAction(int position,final View view,final String id_partida) {
			// Action ids 1 and 2 are what the click listener below checks; only id 1 counts as
			// accept.
			ActionItem accept = new ActionItem(1, res.getString(R.string.user_accept_label), activity.getResources().getDrawable(R.drawable.menu_ok));
			ActionItem reject = new ActionItem(2,res.getString(R.string.la_rechazar), activity.getResources().getDrawable(R.drawable.menu_cancel));			
			final QuickAction mQuickAction 	= new QuickAction(activity);
			
			mQuickAction.addActionItem(accept);
			mQuickAction.addActionItem(reject);
			
			//setup the action item click listener
			mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
				@Override
				public void onItemClick(QuickAction quickAction, int pos, int actionId) {
					@SuppressWarnings("unused")
					ActionItem actionItem = quickAction.getActionItem(pos);
					 // The answer goes to the task as "true" or "false" in the first argument and
					 // the game id in the second, which is the order doInBackground reads them in.
					 if (actionId == 1) { //Accept; 1 true 
						 	enviaRespuestaTask task 	= new enviaRespuestaTask();
					        task.execute("true",id_partida);
				     } else { //Reject false 
				        enviaRespuestaTask task 	= new enviaRespuestaTask();
				        task.execute("false",id_partida);
				     }
				}
			});
			
			mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {			
				@Override
				public void onDismiss() {
				
				}
			});
			// The popup is anchored to the tapped row view.
			mQuickAction.show(view);
		}
   /**
    * Tarea asíncrona que envía la respuesta (aceptar o rechazar) a la partida.
    */
   private class enviaRespuestaTask extends AsyncTask<String, Integer, String> {
	   /**
	    * Created in onPreExecute on the UI thread and dismissed after the reply has been handled.
	    */
	   ProgressDialog pg;
         
       /** 
        * Muestra el dialogo de carga.
        */
       @Override
       protected void onPreExecute() {
    	   GlobalBean.d(" enviaRespuestaTask Lanza onPreExecute");
           pg = new ProgressDialog(activity);
           pg.setMessage(res.getString(R.string.text_loading));
           pg.show();
       }
         
       /**
        * Se lanza la petición a través del ConnectionMAnager.
        * 
        * @param response the response
        * 
        * @return the string
        */
 	  @Override
 	  protected String doInBackground(String ...response) {
 		  GlobalBean.d("enviaRespuestaTask Lanza doInBackground");
 		  // Builds the POST form for the game servlet: the game, the answer and the current user's
 		  // id, token and email from GlobalBean.
 		  ConnectionManager cm= new ConnectionManager(activity);
 		  List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
 		  params.add(new BasicNameValuePair("ACTION", "5"));
 		  params.add(new BasicNameValuePair("PARTIDA", response[1]));
 		  params.add(new BasicNameValuePair("ACEPTA", response[0]));
 		  params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
 		  params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
 		  params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
 		  
 		  GlobalBean.d("Responses:"+response[1]);
 		  GlobalBean.d("Responses:"+response[0]);
 		  // If postData throws ConnectionException, ret stays empty, so the result begins with an
 		  // empty field and onPostExecute shows the error toast.
 		  String ret="";
 		try {
 			ret = cm.postData(GlobalBean.getUriGameServlet(),params);
 		} catch (ConnectionException e) {
 			pg.dismiss();
 		}
 		  // Packs the reply with the inputs for onPostExecute, e.g. reply "OK", answer "true" and
 		  // game "42" give "OK|true|42". A reply containing '|' would shift these fields.
 		  return ret+"|"+response[0]+"|"+response[1];
 	  }

       @Override
       protected void onPostExecute(String ret) {
    	   if(ret!=null){
    		   GlobalBean.d("enviaRespuestaTask Lanza onPostExecute:"+ret);
    		   // resultados[0] is the server reply, [1] the answer sent and [2] the game id.
    		   String[] resultados=ret.split("\\|");

    		   if (resultados[0].trim().equals("OK")) {//Respuesta correcta
    			   // An accepted game opens its board at once; after a rejection the list is
    			   // reloaded instead.
    			   if(resultados[1].trim().equals("true")){//SI
    				   GlobalBean.d("enviaRespuestaTask RESPUESTA SI:");
    				   ((AngrySticksActivity)activity).openTablero(resultados[2]);
    			   }else{
    				   ((AngrySticksActivity)activity).refrescaLista(false);
    			   }
    		   } else {
    			   // The toast shows the whole packed string, including the answer and the game
    			   // id.
    			   Toast.makeText(activity.getBaseContext(), "ERROR: " + ret,Toast.LENGTH_LONG).show();
    		   }
               // Dismissed after the success or error handling, in both branches.
               pg.dismiss();
    	   }
       } 
   }
   
}
