/*
 * Shows user search results in a list and returns the tapped user as the opponent. Each row map
 * supplies name parts, points, a country, place fields and a picture id. getView joins the
 * non-empty name parts, gets a flag drawable from FlagManager and builds a location line from
 * whichever place fields are filled. onItemClick builds a new UsuarioBean from the same map,
 * stores it in GlobalBean and finishes the activity with RESULT_OK and an empty Intent.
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

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookUtil;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.manager.FlagManager;

public class BuscarUsuarioAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater=null;
    public	ImageLoader imageLoader;
    public Dimension dim;
    ProgressDialog pg;
	
    public BuscarUsuarioAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension dim) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.
        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        this.dim = dim;
        pg = new ProgressDialog(activity);
        pg.setMessage(activity.getResources().getString(R.string.text_login));
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        // A recycled row view is reused when one is passed in; otherwise list_buscarusuarios_row
        // is inflated.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_buscarusuarios_row, null);

        TextView username = (TextView)vi.findViewById(R.id.buscar_username); 
        TextView puntos = (TextView)vi.findViewById(R.id.buscar_puntos); 
        ImageView pais = (ImageView)vi.findViewById(R.id.buscar_imagenflag);
        ImageView idFacebook = (ImageView)vi.findViewById(R.id.buscar_imagefacebook);
        TextView ubi = (TextView)vi.findViewById(R.id.buscar_ubicacion); 
        
        HashMap<String, String> item = new HashMap<String, String>();
        item = (HashMap<String, String>) getItem(position);
        
        String nom = item.get("nombre");
        String ap1 = item.get("apellido1");
        String ap2 = item.get("apellido2");
        // Name parts that are null, empty or the literal text "null" are skipped. For example,
        // nombre "X", apellido1 "null" and apellido2 "Z" give "X Z".
        String comp = "";
        if(nom!=null && !"".equals(nom) && !"null".equals(nom))
        	comp += nom + " ";
        if(ap1!=null && !"".equals(ap1) && !"null".equals(ap1))
        	comp += ap1 + " ";
        if(ap2!=null && !"".equals(ap2) && !"null".equals(ap2))
        	comp += ap2;
        username.setText(comp);
        puntos.setText(activity.getString(R.string.ranking_puntos) + ": " + item.get("puntos"));
        
        String strPais = item.get("pais");
        int id_pais = FlagManager.getFlag(strPais);
        pais.setImageResource(id_pais);
        
        String com_aut = item.get("com_aut");
        String ciudad = item.get("ciudad");
        String pueblo = item.get("pueblo");
        // Each place part counts only when it is longer than one character. The first combination
        // whose parts all count wins: all three, then ciudad and pueblo, then com_aut and ciudad,
        // then pueblo alone, and otherwise a single space. For example, com_aut "A", ciudad "C1"
        // and pueblo "P1" give "C1, P1".
        if(com_aut!=null && com_aut.length()>1 && ciudad!=null && ciudad.length()>1 && pueblo!=null && pueblo.length()>1)
        	ubi.setText(com_aut + ", " + ciudad + ", " + pueblo);
        else if(ciudad!=null && ciudad.length()>1 && pueblo!=null && pueblo.length()>1)
        	ubi.setText(ciudad + ", " + pueblo);
        else if(com_aut!=null && com_aut.length()>1 && ciudad!=null && ciudad.length()>1)
        	ubi.setText(com_aut + ", " + ciudad);
        else if(pueblo!=null && pueblo.length()>1)
        	ubi.setText(pueblo);
        else
        	ubi.setText(" ");
        
        String idF = item.get("id_facebook");
        // A missing or "0" id still loads the picture for id "0", so both branches set the image
        // view.
        if(idF!=null && !"0".equals(idF)) {
        	imageLoader.DisplayImage(FacebookUtil.getUrlById(idF,"square"), idFacebook);
        }else{
        	imageLoader.DisplayImage(FacebookUtil.getUrlById("0","square"), idFacebook);
        }

        return vi;
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
        HashMap<String, String> item = new HashMap<String, String>();
        item = (HashMap<String, String>) getItem(position);
        
        // "id" and "puntos" are parsed with Integer.valueOf, which throws NumberFormatException on
        // a null or non-numeric value. The fixed "ANGRYSTICKS" and empty strings fill the
        // constructor parameters that the row does not supply.
        UsuarioBean oponente = new UsuarioBean(
			Integer.valueOf(item.get("id")),
			item.get("nombre"),
			item.get("apellido1"),
			item.get("apellido2"),
			item.get("email"),
			item.get("PASSWORD"),
			item.get("pais"),
			item.get("CODPAIS"),
			item.get("com_aut"),
			item.get("ciudad"),
			item.get("pueblo"),
			item.get("CP"),
			"ANGRYSTICKS",
			"",
			Integer.valueOf(item.get("puntos")),
			item.get("id_facebook"),
			""
		);
        // Unlike BuscarAmigosAdapter, which updates the current opponent object, this replaces it
        // with the new bean.
        GlobalBean.setOponente(oponente);
       
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
	}
}
