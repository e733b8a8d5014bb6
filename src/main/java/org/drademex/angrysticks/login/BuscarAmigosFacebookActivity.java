package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.Facebook;
import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.facebook.Util;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.UsuariosComparator;
import org.drademex.angrysticks.util.listview.BuscarAmigosAdapter;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.thread.HiloAmigosFacebook;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clase que muestra la actividad de BuscarAmigosFacebookActivity. Muestra la lista de amigos de Facebook
 */
public class BuscarAmigosFacebookActivity extends Activity implements View.OnClickListener{


	MensajesManager msg = new MensajesManager(this);


	ListView lista_buscaramigos;
	ProgressBar progressbar;
	
	
    /**
     * Metodo onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buscarusuariosporfacebook);   
     
        
        Typeface font= Typeface.createFromAsset(getAssets(), "GIGI.TTF");        
        
        TextView txtCabBuscarAmigos=(TextView) findViewById(R.id.cabeceraamigosfacebook);
        
        lista_buscaramigos=(ListView) findViewById(R.id.lista_buscaramigos);
        
        txtCabBuscarAmigos.setTypeface(font);
        
        progressbar=(ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);
        
		
		// The action code BUSCAUSUARIOFACEBOOK must match the case in the handler. Until a message with that code
		// arrives, the progress bar shown above stays visible and the list stays empty.
		HiloAmigosFacebook ha= new HiloAmigosFacebook(GlobalBean.getFacebookConnector().getFacebook(),BuscarAmigosFacebookActivity.this,handler,MensajeHilo.BUSCAUSUARIOFACEBOOK,true);
		ha.start();
        

    }
    
    /**
     * Método que nos devuelve la lista d elos amigos de Facebook de un usuario de Facebook mediante la utilización
     * de un hilo
     */
    public  void getFriendsList() {
    	// Runs the Graph API "me/friends" request on a separate thread so the network call stays
    	// off the UI thread.
    	FacebookConnector fc=GlobalBean.getFacebookConnector();
        final Facebook fac= fc.getFacebook();
        
        Thread thread = new Thread(){

            @SuppressWarnings({"unchecked", "rawtypes"})
			public void run() {
                try {
                    //run the graph api via the helper                  
                	
                	
                    JSONObject json = Util.parseJson(fac.request("me/friends"));
                    //get the friends data list
                    JSONArray jArray;
                    // getJSONArray throws if the response has no "data" array. The catch below
                    // then swallows it and no adapter is set.
                    jArray = json.getJSONArray("data");
                    

                    
                    ArrayList<HashMap<String, String>> usuarios= new ArrayList<HashMap<String, String>>();
                    for(int i = 0; i<jArray.length(); i++){
                        JSONObject json_data = jArray.getJSONObject(i);
                        // A raw HashMap lets the Object values from JSONObject.get be stored
                        // without a cast. Each row has keys "idfacebook" and "nombre", taken from
                        // "id" and "name".
                        HashMap hsh;
                        
                        
                        hsh = new HashMap(); 
                        hsh.put("idfacebook", json_data.get("id"));
                        hsh.put("nombre", json_data.get("name"));
                        usuarios.add(hsh);
                        
                    }
                    
                    
                   
	    			Dimension dim= new Dimension(0,0,getResources());
	    			final BuscarAmigosAdapter adapterT= new BuscarAmigosAdapter(BuscarAmigosFacebookActivity.this, usuarios,dim);
	    			// The list belongs to the UI thread.
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					lista_buscaramigos.setAdapter(adapterT);
	    					lista_buscaramigos.setOnItemClickListener(adapterT);
	    				}
	    			});
                    
                } catch (Exception e) { e.printStackTrace(); }
            }
        };

        thread.start();
    }
    
    /**
     * Handler de Mensajes
     */
	Handler handler = new Handler(){
		// The Handler is created with the activity on the main thread, so handleMessage runs on
		// the UI thread, where the list, adapter and progress bar may be touched.
		@Override
        public void handleMessage(Message men){
        	super.handleMessage(men);
   
		   	// men.obj is assumed to be a MensajeHilo. Any other object makes this cast throw
		   	// ClassCastException.
		   	MensajeHilo mh=(MensajeHilo)men.obj;   
	    	
		    MensajesManager msg= new MensajesManager(BuscarAmigosFacebookActivity.this);
		       
		       
		      
	        switch(mh.getAccion()){
		       	   		        
		       
		        	case MensajeHilo.BUSCAUSUARIOFACEBOOK:
		        		
		        		ArrayList<HashMap<String, String>> usuarios= mh.getLista();
		        		Dimension dim= new Dimension(0,0,getResources());
		        		
		        		// Sorts the thread's list in place with the no-argument
		        		// UsuariosComparator, before the adapter gets it, so rows appear in sorted
		        		// order.
		        		Collections.sort(usuarios, new UsuariosComparator());
		        		
		        		
		        		BuscarAmigosAdapter adapterT= new BuscarAmigosAdapter(BuscarAmigosFacebookActivity.this, usuarios,dim);
		    			lista_buscaramigos.setAdapter(adapterT);
		    			lista_buscaramigos.setOnItemClickListener(adapterT);
		    			
		    				    			
		    			// INVISIBLE hides the bar but keeps its layout space.
		    			progressbar.setVisibility(View.INVISIBLE);
		    			
		    			// A null divider removes the separator lines between rows.
		    			lista_buscaramigos.setDivider(null);
		    			
		    			
		        		
		        		break;
		        
		        
		         default:
		         break;
		         
		         }
         
        }  
	};

	/**
	 * Método onClick.
	 * Al pulsar el botón de buscar se lanza la búsqueda de usuarios.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
	        case R.id.buscar_buscar:
	        	buscar();
	        	break;
	        	
	        default:
	        	break;
	
	 }
	}
	
	/**
	 * Sends the typed text and the current user's id to the search URL. The result comes back to
	 * handler tagged with action BUSCAUSUARIONICKEMAIL.
	 */
	private void buscar(){
		
		
    	 MensajesManager msg= new MensajesManager(this);
 		
 		
 		
 		
	     	EditText et=(EditText)findViewById(R.id.buscar_nameonick_edit);
	     	String nombre=et.getText().toString();
	     	
	     	
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.buscando_usuarios));
	     	
	     	
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    
	    params.add(new BasicNameValuePair("nombre", nombre));
	    // GlobalBean.getUsuario() must be non-null here. The id is sent as a decimal string, e.g.
	    // 42 becomes "42".
	    params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
	    
		String url= GlobalBean.getUriBuscarUsuByNickOrEmail();
		
		GlobalBean.d("Buscar en "+url);
	     	
	   	HiloHtml hh = new HiloHtml(pg,this,handler, url, params,MensajeHilo.BUSCAUSUARIONICKEMAIL);
	    hh.start();
     	
     
	}
	
	/**
	 * Cuando salgo de la actividad, siempre ponemos el other_activity en null. De esta forma 
	 * cuando llegue el push de GCM lo tendremos en cuenta.
	 */
	@Override
    protected void onPause(){
    	super.onPause();
    	// other_activity points at this screen only while it is in the foreground.
    	GCMIntentService.other_activity=null;
    }
    
    /**
     * Cuando estoy en la actividad, siempre ponemos el other_activity a la actividad donde estoy.
     * De esta forma cuando llegue el push de GCM lo tendremos en cuenta.
     */
    @Override
    protected void onResume(){
      super.onResume();
      GCMIntentService.other_activity=this;   
     }        
}
