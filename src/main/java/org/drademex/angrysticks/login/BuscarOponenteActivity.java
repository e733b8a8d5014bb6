package org.drademex.angrysticks.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.UsuariosComparator;
import org.drademex.angrysticks.util.listview.BuscarUsuarioAdapter;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Clase que muestra la actividad de BuscarOponenteActivity. Muestra la lista de usuarios que coinciden con
 * la busqueda del string introducida
 */
public class BuscarOponenteActivity extends Activity implements View.OnClickListener{


	ListView lista_buscaroponentes;
	
	
	
    
    /**
     * Metodo onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buscarusuariospornick);   
     
        
        Typeface font= Typeface.createFromAsset(getAssets(), "GIGI.TTF");        
        
        TextView txtCabBuscarOponente=(TextView) findViewById(R.id.cabecerabuscarusuario);
       
        TextView txtIntro=(TextView) findViewById(R.id.buscar_nombre_label);

        Button btBuscar=(Button) findViewById(R.id.buscar_buscar);
  
        lista_buscaroponentes=(ListView) findViewById(R.id.lista_buscaroponentes);
       
        // The divider is removed once here. Later setAdapter calls keep it removed.
        lista_buscaroponentes.setDivider(null);
    
        // Only the search button gets this listener, so onClick only needs the buscar_buscar case.
        btBuscar.setOnClickListener(this);
        
        txtCabBuscarOponente.setTypeface(font);
        
        txtIntro.setTypeface(font);
      

    }
    
    /**
     * Handler de Mensajes
     */
	Handler handler = new Handler(){

		@Override
        public void handleMessage(Message men){
        	super.handleMessage(men);
   
		   	MensajeHilo mh=(MensajeHilo)men.obj;       
	    	
	    	ConfiguracionManager  cfg=new ConfiguracionManager(BuscarOponenteActivity.this);
		    MensajesManager msg= new MensajesManager(BuscarOponenteActivity.this);
		       
		       
		    // ver is split only in case BUSCAUSUARIONICKEMAIL. A null body there would throw NullPointerException.
		    String ver=mh.getHtml();
	    
	       switch(mh.getAccion()){
	       	   		        
	     		// The action code BUSCAUSUARIONICKEMAIL matches the one passed to HiloHtml in buscar.
	     		case MensajeHilo.BUSCAUSUARIONICKEMAIL:
	     			Dimension dim= new Dimension(0,0,getResources());
	        		
	    			// The response holds one user per segment, separated by "<br/>". Java's split
	    			// drops trailing empty strings, so "a<br/>b<br/>" gives two segments, not
	    			// three.
	    			String[] arrRes=ver.split("<br/>");
	    			
	    			ArrayList<HashMap<String, String>> usuarios= new ArrayList<HashMap<String, String>>();
	    				
	    			
		    			for(int i=0;i<arrRes.length;i++){
		    				 GlobalBean.d(arrRes[i]);
		    				 // Each segment is parsed against these pipe-separated key names. The
		    				 // adapter and the comparator below look values up by these names.
		    				 ParametrosManager par= new ParametrosManager("id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook", arrRes[i]);
		    				 // Segments that parse to an empty map are skipped, so they add no
		    				 // blank row.
		    				 if(!par.getDato().isEmpty())
		    					 usuarios.add(par.getDato());
		    			}
		    			
					    // Orders the rows by the "nombre" key before they are shown.
					    Collections.sort(usuarios, new UsuariosComparator("nombre"));
		
					        				
		    			BuscarUsuarioAdapter adapterT= new BuscarUsuarioAdapter(BuscarOponenteActivity.this, usuarios,dim);
		    			lista_buscaroponentes.setAdapter(adapterT);
		    			lista_buscaroponentes.setOnItemClickListener(adapterT);
		    			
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
	 * Sends the typed text and the current user's id. The progress dialog is handed to HiloHtml
	 * together with handler and action code BUSCAUSUARIONICKEMAIL.
	 */
	private void buscar(){
		
    	 MensajesManager msg= new MensajesManager(this);
 		
 		
 		
 		
	     	EditText et=(EditText)findViewById(R.id.buscar_nameonick_edit);
	     	String nombre=et.getText().toString();
	     	
	     	
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.buscando_usuarios));
	     	
	     	
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    
	    params.add(new BasicNameValuePair("nombre", nombre));
	    params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
	    
		String url= GlobalBean.getUriBuscarUsuByNickOrEmail();
		
		GlobalBean.d("Buscar en "+url);
	     	
	   	HiloHtml hh = new HiloHtml(pg,this,handler, url, params,MensajeHilo.BUSCAUSUARIONICKEMAIL);
	    hh.start();
     	
     
	}
	
	/**
	 * Opens the board for the game id_partida with turn 0, move 1, both scores 0 and fixed
	 * vertical and horizontal layouts. The extra names carry the package prefix, and the receiving
	 * activity must read the same names.
	 */
	public void openTablero(String id_partida){
		Intent intent;
    	intent = new Intent(this, TableroActivity.class);
    	intent.putExtra("org.drademex.angrysticks.tablero.id_partida", id_partida);
        intent.putExtra("org.drademex.angrysticks.tablero.turno",0);
        intent.putExtra("org.drademex.angrysticks.tablero.jugada",1);
        intent.putExtra("org.drademex.angrysticks.tablero.vertical","LLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLL");
        intent.putExtra("org.drademex.angrysticks.tablero.horizontal","LLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLL");
        intent.putExtra("org.drademex.angrysticks.tablero.puntos_usu",0);
		intent.putExtra("org.drademex.angrysticks.tablero.puntos_opo",0);
        startActivity(intent);		
	}
	
	/**
	 * Cuando salgo de la actividad, siempre ponemos el other_activity en null. De esta forma 
	 * cuando llegue el push de GCM lo tendremos en cuenta.
	 */
	@Override
    protected void onPause(){
    	super.onPause();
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
