/*
 * Shows a list of friend rows, each a map of strings, in a list view and turns a tap into the
 * chosen opponent. getView fills a recycled or newly inflated row with the name, the points and,
 * when an id is present, a remote picture loaded through ImageLoader. onItemClick copies "id",
 * "nombre" and "idfacebook" into the opponent held by GlobalBean and finishes the activity with
 * RESULT_OK and an empty Intent. The caller therefore reads the choice from GlobalBean, not from
 * the result Intent.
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

public class BuscarAmigosAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater=null;
    public	ImageLoader imageLoader;
    public Dimension dim;
    ProgressDialog pg;
	
    public BuscarAmigosAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension dim) {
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
        
        // A recycled row view is reused when the list passes one; otherwise list_buscaramigos_row
        // is inflated. The three child views are looked up again on every call.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_buscaramigos_row, null);

        TextView username = (TextView)vi.findViewById(R.id.buscar_username); 
        TextView puntos = (TextView)vi.findViewById(R.id.buscar_puntos); 
        ImageView idFacebook = (ImageView)vi.findViewById(R.id.buscar_imagefacebook);
        
        HashMap<String, String> item = new HashMap<String, String>();
        item = (HashMap<String, String>) getItem(position);
        
        username.setText(item.get("nombre"));
        puntos.setText("Puntos: " + item.get("puntos"));
        String idF = item.get("idfacebook");
        // When "idfacebook" is missing or "0", no image is requested and the image view is left as
        // it was.
        if(idF!=null && !"0".equals(idF)) {
        	imageLoader.DisplayImage(FacebookUtil.getUrlById(idF,"square"), idFacebook);
        }

        return vi;
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
        HashMap<String, String> item = new HashMap<String, String>();
        item = (HashMap<String, String>) getItem(position);
        
        // The existing opponent object is updated in place. "id" must hold an integer string, or
        // Integer.valueOf throws NumberFormatException and nothing is returned to the caller.
        UsuarioBean oponente = GlobalBean.getOponente();
        oponente.setId(Integer.valueOf(item.get("id")));
        oponente.setNombre(item.get("nombre"));
        oponente.setIdFacebook(item.get("idfacebook"));
        GlobalBean.setOponente(oponente);
       
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
	}
}
