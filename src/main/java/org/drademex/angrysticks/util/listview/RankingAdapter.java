/*
 * Binds a list of ranking rows, each a map of string fields, to row views, and turns a tap on a
 * row into the chosen opponent. getView reads the map for a position and builds a display name
 * from the name parts that are not blank. It builds a location line from the fullest available mix
 * of region, city and town, and loads a square profile picture through the ImageLoader.
 * onItemClick rebuilds a UsuarioBean from the same map, stores it in GlobalBean and closes the
 * hosting activity with RESULT_OK, so the caller reads the opponent from GlobalBean and not from
 * the result intent, which carries no extras.
 */
package org.drademex.angrysticks.util.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookUtil;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.manager.FlagManager;

public class RankingAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	 
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances with one from its
     * own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    ProgressDialog pg;
    
    
    public RankingAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
         
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The id is the position itself, so ids follow the list order rather than the user.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused as it is; every widget below is set on each call, so no value
        // from the previous row stays visible.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_usuariosranking_row, null);

        TextView username = (TextView)vi.findViewById(R.id.buscar_username);
        TextView puntos = (TextView)vi.findViewById(R.id.buscar_puntos);
        ImageView pais = (ImageView)vi.findViewById(R.id.buscar_imagenflag);
        ImageView idFacebook = (ImageView)vi.findViewById(R.id.buscar_imagefacebook);
        TextView pos = (TextView)vi.findViewById(R.id.ranking_pos);
        TextView ubi = (TextView)vi.findViewById(R.id.buscar_ubicacion);
         
        HashMap<String, String> item = (HashMap<String, String>) getItem(position);
        
        String nom = item.get("nombre");
        String ap1 = item.get("apellido1");
        String ap2 = item.get("apellido2");
        
        String comp = "";
        
        
        // A name part is skipped when it is null, empty or the literal text "null"; e.g. nombre
        // "Ana", apellido1 "null", apellido2 "Ruiz" gives "Ana Ruiz".
        if(nom!=null && !"".equals(nom)&& !"null".equals(nom)) {
        	comp = comp + nom + " ";
        }
        if(ap1!=null && !"".equals(ap1) && !"null".equals(ap1)) {
        	comp = comp + ap1 + " ";
        }
        if(ap2!=null && !"".equals(ap2) && !"null".equals(ap2)) {
        	comp = comp + ap2;
        }
        // The joined name can end in a space when the second surname is missing, e.g. "Ana "; it
        // goes through StringUtil.recorta before display.
        username.setText(StringUtil.recorta(comp));

        // Shown as "<label>: <value>"; a missing "puntos" key prints the text null.
        puntos.setText(activity.getString(R.string.ranking_puntos) + ": " + item.get("puntos"));
		
        pais	.setImageResource(FlagManager.getFlag(item.get("cod_pais")));
		pos.setText(item.get("pos"));
		
		String com_aut		= item.get("com_aut");
		String ciudad 		= item.get("ciudad");
		String pueblo 		= item.get("pueblo");
		
		// A part counts only when it is longer than one character, and the fullest combination is
		// tried first; e.g. com_aut empty, ciudad "Madrid", pueblo "Getafe" gives "Madrid,
		// Getafe", while a city with no region and no town falls through to the blank case.
		if(com_aut!=null && com_aut.length()>1 && ciudad!=null && ciudad.length()>1 && pueblo!=null && pueblo.length()>1){
			ubi.setText(com_aut+", "+ciudad+", "+pueblo);
		}else if(ciudad!=null && ciudad.length()>1 && pueblo!=null && pueblo.length()>1){
			ubi.setText(ciudad+", "+pueblo);
		}else if(com_aut!=null && com_aut.length()>1 && ciudad!=null && ciudad.length()>1){
			ubi.setText(com_aut+", "+ciudad);
		}else if(pueblo!=null && pueblo.length()>1){
			ubi.setText(pueblo);
		}else {
			// A space is set rather than skipping the call, so a location left by a recycled row
			// is cleared.
			ubi.setText(" ");
		}
		String idF = item.get("id_facebook");
		// A null id and "0" both request the picture for id "0", so every row issues an image
		// request.
		if(idF==null || "0".equals(idF)){
			imageLoader.DisplayImage(FacebookUtil.getUrlById("0", "square"), idFacebook);
		} else {
			imageLoader.DisplayImage(FacebookUtil.getUrlById(idF, "square"), idFacebook);
		}
		
        return vi;
    }

	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		
		// Integer.valueOf throws NumberFormatException when "id" or "puntos" is missing or not
		// numeric; the fixed "ANGRYSTICKS" and empty strings fill constructor slots the map has no
		// key for.
		UsuarioBean oponente = new UsuarioBean(
				Integer.valueOf(item.get("id")),
				item.get("nombre"),
				item.get("apellido1"),
				item.get("apellido2"),
				item.get("EMAIL"),
				item.get("PASSWORD"),
				item.get("pais"),
				item.get("cod_pais"),
				item.get("com_aut"),
				item.get("ciudad"),
				item.get("pueblo"),
				item.get("CP"),
				"ANGRYSTICKS","",
				Integer.valueOf(item.get("puntos")),
				item.get("id_facebook"),
				"");
		
		// Stored before finish so the opponent is already set when the calling activity handles
		// the result.
		GlobalBean.setOponente(oponente);
		Intent intent = new Intent();
		
        activity.setResult(Activity.RESULT_OK, intent);
        
        activity.finish();
		
	}
}
