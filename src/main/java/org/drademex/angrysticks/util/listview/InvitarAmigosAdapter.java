/*
 * Shows friends with one checkbox each and keeps the selection inside the row maps themselves, as
 * a "selected" entry holding "true" or "false". getView stores a VistaItem in each new row's tag
 * and sets the checkbox from the map. onItemClick toggles the tapped row's checkbox and writes the
 * new state back. getData then gives the caller the same list with the selections recorded in it.
 */
package org.drademex.angrysticks.util.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookUtil;

public class InvitarAmigosAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater=null;
    public	ImageLoader imageLoader;
    public Dimension dim;
    ProgressDialog pg;
	
    public InvitarAmigosAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension dim) {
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
    
    public ArrayList getData() {
    	return data;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        VistaItem vistaitem ;
        // Child views are looked up only when a row is inflated. Recycled rows take them from the
        // VistaItem stored in their tag.
        if(convertView == null){
        	vi = inflater.inflate(R.layout.list_invitaramigos_row, null);
            vistaitem = new VistaItem();
            vistaitem.username = (TextView)vi.findViewById(R.id.buscar_username);
            vistaitem.idFacebook = (ImageView)vi.findViewById(R.id.buscar_imagefacebook);
            vistaitem.chkEstado = (CheckBox)vi.findViewById(R.id.buscar_invite_check);
            vi.setTag(vistaitem);
        }else{
            vistaitem = (VistaItem)vi.getTag();
        }

        HashMap<String, String> item = new HashMap<String, String>();
        item = (HashMap<String, String>) getItem(position);
        
        String sel = item.get("selected");
        
        // The picture is requested for every row, even when "idfacebook" is missing.
        imageLoader.DisplayImage(FacebookUtil.getUrlById(item.get("idfacebook"),"square"), vistaitem.idFacebook);
        vistaitem.username.setText(item.get("nombre"));

        // A missing "selected" entry, or any value other than "true", shows the box unchecked.
        // Setting the box on every call replaces whatever a recycled row showed for its previous
        // item.
        vistaitem.chkEstado.setChecked("true".equals(sel));

        return vi;
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> ite = (HashMap<String, String>) getItem(position);
        // The tapped view must be one built by getView, so that its tag holds a VistaItem.
        VistaItem viewHolder = (VistaItem)view.getTag();
        viewHolder.chkEstado.setChecked(!viewHolder.chkEstado.isChecked());        
		// The map is written after the toggle, so it stores the box's new state, for example
		// "false" becomes "true".
		ite.put("selected", "" + viewHolder.chkEstado.isChecked());
	}
	
	public void onClick(View v) {
	}
	
	/**
	 * Holds one row's three child views so that getView can skip findViewById on recycled rows.
	 */
	static class VistaItem{
		TextView username;
		ImageView idFacebook;
		CheckBox chkEstado;
	}
	
}
