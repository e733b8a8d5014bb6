/*
 * Feeds the open-games ListView from HashMap<String,String> rows of server fields and handles taps
 * on them inside PartidasAbiertasActivity. getView fills the same row layout used for the player's
 * own games, with a fixed join prompt, the remaining time, the move time and a rated or unrated
 * mark, or a "nothing available" text for the placeholder row whose ID_PARTIDA is "EMPTY". Tapping
 * that placeholder ends the activity with result code 1. Tapping a real game stores its creator in
 * GlobalBean as the opponent and asks the activity to join it through apuntarsePartida.
 */
package org.drademex.angrysticks.util.listview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookUtil;
import org.drademex.angrysticks.login.PartidasAbiertasActivity;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.manager.FlagManager;

/**
 * The Class PartidasAbiertasAdapter, clase especializada en mostrar
 * las partidas abiertas en el listview.
 */
public class PartidasAbiertasAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    
    /** The activity. */
    private Activity activity;
    
    /** The data. */
    private ArrayList<HashMap<String, String>> data;
    
    /** The inflater. */
    private static LayoutInflater inflater=null;
    
    /** The image loader. */
    public ImageLoader imageLoader; 
    /**
     * Text and flag bitmaps in this adapter all come from dim.getRes(), not from the activity's
     * resources.
     */
    public Dimension dim;

    /**
     * Instantiates a new partidas abiertas adapter.
     * 
     * @param a the a
     * @param d the d
     */
    public PartidasAbiertasAdapter(Activity a, ArrayList<HashMap<String, String>> d,Dimension dim) {
        activity = a;
        data=d;
        // The inflater is static and shared, so each constructor call replaces it for every
        // instance of this class.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        this.dim=dim;
    }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getCount()
    */
   public int getCount() {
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
        return position;
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field shown below is set again on each call.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_movimientospendientes_row, null);
    
        TextView nombre_jugador = (TextView)vi.findViewById(R.id.title); // title
        TextView informacion = (TextView)vi.findViewById(R.id.artist);
        TextView jugada = (TextView)vi.findViewById(R.id.movimientosrestantes);
        TextView puntos = (TextView)vi.findViewById(R.id.puntos);
        TextView restante = (TextView)vi.findViewById(R.id.restante);
        TextView tiempomovimiento=(TextView)vi.findViewById(R.id.tiempomovimiento);
        ImageView imagen=(ImageView)vi.findViewById(R.id.list_image); // thumb image
        ImageView bandera = (ImageView)vi.findViewById(R.id.imagenflag); 
        // Hidden unless the row is a real game, which shows it again at the end.
        tiempomovimiento.setVisibility(View.INVISIBLE);
        HashMap<String, String> partida = new HashMap<String, String>();
        partida = data.get(position);
        String puntua=" (P)";
        String idF;
        
        
        // The trimmed ID_PARTIDA "EMPTY" marks the placeholder row; clicking it returns result
        // code 1 to the caller.
        if(partida.get("ID_PARTIDA").trim().equals("EMPTY")){//Si no empezo ningun juego, partida vacia
        	nombre_jugador.setText(dim.getRes().getString(R.string.paa_nohay));
            informacion.setText(dim.getRes().getString(R.string.paa_presshere));
            restante.setText("");
            jugada.setText("");
            puntos.setText("");
            bandera.setVisibility(View.INVISIBLE);
        }else{
            nombre_jugador.setText(StringUtil.recorta(partida.get("NOMBRE")+" "+partida.get("APELLIDO1")+" "+partida.get("APELLIDO2")));
            puntos.setText(dim.getRes().getString(R.string.text_points)+" "+partida.get("PUNTOS"));
            // Unlike the games list, the flag is always shown here, taking whatever drawable
            // FlagManager.getFlag returns for PAIS.
            bandera.setImageBitmap(BitmapFactory.decodeResource(dim.getRes(), FlagManager.getFlag(partida.get("PAIS"))));
            bandera.setVisibility(View.VISIBLE);
            idF = partida.get("IDFACEBOOK");
            
            // A missing IDFACEBOOK or "0" shows the placeholder picture; otherwise the square
            // Facebook picture URL is handed to the ImageLoader.
            if (idF == null || "0".equals(idF)) {
            	imagen.setImageResource(R.drawable.no_user_image);
            } else {
            	imageLoader.DisplayImage(FacebookUtil.getUrlById(idF,"square"), imagen);
            }

            GlobalBean.d("Error en: "+partida.get("TIME")+" "+partida.get("NOMBRE")+partida.get("APELLIDO1"));
            // TIME arrives as a colon-separated string and its pieces are formatted by
            // GlobalBean.formateaHora.
            String tiempoRestante=GlobalBean.formateaHora(partida.get("TIME").split("\\:"));
            
            // Any PUNTUA other than "true" marks the game unrated with " (NP)".
            if(!partida.get("PUNTUA").equals("true"))
            puntua=" (NP)";
            
            informacion.setText(dim.getRes().getString(R.string.paa_presshere));
            jugada.setText(dim.getRes().getString(R.string.paa_partidaaceptada));
            restante.setText(dim.getRes().getString(R.string.la_quedan)+" "+tiempoRestante);
            tiempomovimiento.setVisibility(View.VISIBLE);
            tiempomovimiento.setTextColor(Color.RED);
            tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(partida.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua);
        }
        return vi;
    }
    
    /**
     * On item click.
     * 
     * @param parent the parent
     * @param view the view
     * @param position the position
     * @param id the id
     */   
   public void onItemClick(AdapterView<?> parent, View view,int position, long id) { 
    	// getItem returns the same HashMap rows shown by getView.
    	HashMap<String,String> item = (HashMap<String, String>) getItem(position);
        if(item.get("ID_PARTIDA").trim().equals("EMPTY")){//Partida vacia, Nueva entrada
        	// Result code 1 with an empty intent tells the calling screen that the placeholder was
        	// chosen.
        	Intent intent = new Intent();
        	((PartidasAbiertasActivity)activity).setResult(1, intent);
        	((PartidasAbiertasActivity)activity).finish();
        }else{
        	
        	// Only the name, country, points and Facebook id come from the row, and the id is 0.
        	// Integer.valueOf throws if PUNTOS is not numeric.
        	UsuarioBean oponente = new UsuarioBean(0, item.get("NOMBRE"), item.get("APELLIDO1"), item.get("APELLIDO2"),null,"",item.get("PAIS"),"","","","","","ANGRYSTICKS",null,Integer.valueOf(item.get("PUNTOS")),item.get("IDFACEBOOK"),"");
        	// Set before joining, so the opponent is already stored when apuntarsePartida runs.
        	GlobalBean.setOponente(oponente);

        	((PartidasAbiertasActivity)activity).apuntarsePartida(item.get("ID_PARTIDA"));
            
        }
    }
   
   

}
