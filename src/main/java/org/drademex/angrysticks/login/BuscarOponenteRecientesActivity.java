package org.drademex.angrysticks.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.listview.BuscarUsuariosRecientesAdapter;
import org.drademex.angrysticks.util.manager.ConfiguracionManager;
import org.drademex.angrysticks.util.manager.MensajesManager;
import org.drademex.angrysticks.util.manager.ParametrosManager;
import org.drademex.angrysticks.util.thread.HiloHtml;
import org.drademex.angrysticks.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Clase que muestra la actividad de BuscarOponenteRecientesActivity. Muestra la lista de usuarios con lo que se ha jugado últimamente
 */
public class BuscarOponenteRecientesActivity extends Activity implements View.OnClickListener{


	ListView lista_buscaroponentes;
	ProgressBar progressbar;
	
	

    /**
     * Metodo onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usuariosrecientes);   
     
        
        Typeface font= Typeface.createFromAsset(getAssets(), "GIGI.TTF");        
        
        TextView txtCabBuscarOponente=(TextView) findViewById(R.id.cabecerausuariosrecientes);
       

  
        lista_buscaroponentes=(ListView) findViewById(R.id.lista_usuariosrecientes);
       
    
        
        txtCabBuscarOponente.setTypeface(font);
        
        progressbar=(ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);
        
        // The request starts as soon as the screen is created. Only the current user's id is sent,
        // and GlobalBean.getUsuario() must be non-null.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
       	 
        params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
	    
		String url= GlobalBean.getUriBuscarUsuReciente();
		
		GlobalBean.d("Buscar en "+url);
	     	
	   	// No dialog is passed (null). The progress bar shown above signals loading instead. Action
	   	// BUSCAOPONENTERECIENTE matches the handler's case.
	   	HiloHtml hh = new HiloHtml(null,this,handler, url, params,MensajeHilo.BUSCAOPONENTERECIENTE);
	    hh.start();
        
        
        

    }
    
    /**
     * Handler de Mensajes
     */
	Handler handler = new Handler(){

		@Override
        public void handleMessage(Message men){
        	super.handleMessage(men);
   
		   	MensajeHilo mh=(MensajeHilo)men.obj;       
	    	
	    	ConfiguracionManager  cfg=new ConfiguracionManager(BuscarOponenteRecientesActivity.this);
		    MensajesManager msg= new MensajesManager(BuscarOponenteRecientesActivity.this);
		       
		       
		    String ver=mh.getHtml();
	    
	       switch(mh.getAccion()){
	       	   		        
	     		case MensajeHilo.BUSCAOPONENTERECIENTE:
	     			Dimension dim= new Dimension(0,0,getResources());
	        		
	    			// Rows are separated by "<br/>". Trailing empty segments are dropped by split,
	    			// and rows that parse to an empty map are skipped below.
	    			String[] arrRes=ver.split("<br/>");
	    			
	    			ArrayList<HashMap<String, String>> usuarios= new ArrayList<HashMap<String, String>>();
	    			
		    			for(int i=0;i<arrRes.length;i++){
		    				 GlobalBean.d(arrRes[i]);
		    				 ParametrosManager par= new ParametrosManager("id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook", arrRes[i]);
		    				 if(!par.getDato().isEmpty())
		    					 usuarios.add(par.getDato());
		    			}
		    			
		    			// With no results, a single placeholder row carrying the "no hay" message
		    			// is shown instead of an empty list. Its id "EMPTY" is not a real user id.
		    			if(usuarios.size()==0){
		    				HashMap<String, String> usu= new HashMap<String, String>();
		    				usu.put("id", "EMPTY");
		    				usu.put("nombre", getString(R.string.buscando_nohay));
		    				usuarios.add(usu);
		    			}
		
		    			BuscarUsuariosRecientesAdapter adapterT= new BuscarUsuariosRecientesAdapter(BuscarOponenteRecientesActivity.this, usuarios,dim);
		    			lista_buscaroponentes.setAdapter(adapterT);
		    			lista_buscaroponentes.setOnItemClickListener(adapterT);
		    			// The divider is removed again after setting the adapter, since it was not
		    			// cleared in onCreate here.
		    			lista_buscaroponentes.setDivider(null);
		    			
		    			
		    			// GONE frees the bar's layout space, unlike INVISIBLE.
		    			progressbar.setVisibility(View.GONE);
		    			
		    			
		    			
	        		break;
		        
		        
		         default:
		         break;
		         }
         
        }  
	};
	
	/**
	 * Método onClick.
	 * Ninguna vista de esta actividad tiene acción asociada.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
	        default:
	        	break;
	
	 }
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
