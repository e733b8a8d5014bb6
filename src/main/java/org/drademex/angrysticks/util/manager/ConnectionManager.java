/*
 * Sends form-encoded POST requests to the server named by GlobalBean and turns the reply into a
 * trimmed string or a list of lines. Each call builds a new HttpClient with its own connect and
 * read timeouts, 10000 and 5000 ms unless given, reads the body as ISO-8859-1 and checks for two
 * sentinel replies. A transport error, "MAINTENANCE_MODE" or "TOKEN_INACTIVE" opens
 * MaintenanceActivity in the matching mode and then throws ConnectionException, so callers must
 * catch it after that screen has already been started. verificaConexion separately reports whether
 * any network is connected.
 */
package org.drademex.angrysticks.util.manager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.drademex.angrysticks.MaintenanceActivity;
import org.drademex.angrysticks.util.ConnectionException;
import org.drademex.angrysticks.util.GlobalBean;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionManager {


	Activity activity;
	/**
	 * Not set in this class, so it is passed to openMaintenanceActivity as 0 unless other code in
	 * the package assigns it.
	 */
	int requestCode;
	
	public ConnectionManager (Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Each line, the last one included, gets a trailing '\n', which postData removes with trim;
	 * the reader is not closed here.
	 */
	private String readFromBuffer(BufferedReader br) throws IOException{
		StringBuilder text = new StringBuilder();
		try {
			String line;
			while (( line = br.readLine()) != null) {
			    text.append(line);
			    text.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A body cut short is a failed call, not a shorter answer.
			throw e;
		}

		return text.toString();
	}
	
	public String postData(String url, List<BasicNameValuePair> params) throws ConnectionException {
		// Reads params.get(1), so this overload needs at least two parameters or it throws
		// IndexOutOfBoundsException before any request is made.
		GlobalBean.d("URL: "+url+" "+params.get(1).getName());
		
	    // Defaults: 10 seconds to connect, 5 seconds of waiting for data, and NORETURNCODE as the
	    // return code.
	    return postData(url, params, 10000, 5000, MaintenanceActivity.NORETURNCODE);
	}
	
	public List<String> postDataList(String url, List<BasicNameValuePair> params) throws ConnectionException {
		GlobalBean.d("postDataList URL: "+url+" ");
		
	    return postDataList(url, params, 10000, 5000, MaintenanceActivity.NORETURNCODE);
	}
	
	public String postData(String url, List<BasicNameValuePair> params, int returnCode) throws ConnectionException {		
	    return postData(url, params, 10000, 5000, returnCode);
	}
	
	public List<String> postDataList(String url, List<BasicNameValuePair> params, int returnCode) throws ConnectionException {		
	    return postDataList(url, params, 10000, 5000, returnCode);
	}
	
	public String postData(String url, List<BasicNameValuePair> params, int conTime, int soTime, int returnCode) throws ConnectionException{
	    String html = "";
	    HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, conTime);
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    HttpConnectionParams.setSoTimeout(httpParameters, soTime);
	
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    
	    GlobalBean.d("URL2: "+GlobalBean.getServidor()+url);
	    
	    // The url is appended to the server base from GlobalBean, so callers pass only the path
	    // part.
	    HttpPost httppost = new HttpPost(GlobalBean.getServidor()+url);

	    try {
	        httppost.setEntity(new UrlEncodedFormEntity(params));
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	                
	        // Decoded as ISO-8859-1 whatever charset the response declares.
	        html = readFromBuffer(new BufferedReader(new InputStreamReader(entity.getContent(), "ISO-8859-1")));        
	    } catch (ClientProtocolException cpe) {
	    	GlobalBean.d("ClientProtocolException :"+cpe);
	        cpe.printStackTrace();
	        html = "-1|" + cpe.getMessage();
	        // The maintenance screen opens before the throw, with returnCode forwarded so it can
	        // report back to the caller.
	        GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOPROBLEMAS, returnCode);
	        throw new ConnectionException();
	    } catch (IOException ioe) {
	    	GlobalBean.d("IOException :"+ioe);
	        ioe.printStackTrace();
	        html = "-1|" + ioe.getMessage();
	        GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOPROBLEMAS, returnCode);
            throw new ConnectionException();
	    } 
	    
	    // Checked after trim, so the sentinel must be the whole body; surrounding spaces and the
	    // added newline don't matter.
	    if(html.trim().equals("MAINTENANCE_MODE")){
	    	GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOMANTENIMIENTO, returnCode);
            throw new ConnectionException();
	    } else if(html.trim().equals("TOKEN_INACTIVE")){
	    	GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOTOKEN, returnCode);
            throw new ConnectionException();
	    }
	    // Returned trimmed, e.g. a body "OK\n" gives "OK".
	    return html.trim();
	}
	
	/**
	 * Same request and error handling as postData, but keeps the body as a list of lines.
	 */
	public List<String> postDataList(String uri, List<BasicNameValuePair> params, int conTime, int soTime, int returnCode) throws ConnectionException{
	    int timeoutConnection = conTime;
	    int timeoutSocket = soTime;
	    
	    HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    
	    GlobalBean.d("URL: "+GlobalBean.getServidor()+uri);
	    
	    HttpPost httppost = new HttpPost(GlobalBean.getServidor()+uri);
	    String NL = System.getProperty("line.separator");
	    StringBuffer sb = new StringBuffer("");
	    List<String> ls = new ArrayList<String>();
	    
	    try {
	        httppost.setEntity(new UrlEncodedFormEntity(params));
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        
	    	BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "ISO-8859-1"));
	 	    String line = "";
	        while ( null != (line = in.readLine())) {
	        	sb = sb.append(line + NL);
	        	// Each line is stored without its terminator, and blank lines are kept as empty
	        	// strings.
	        	ls.add(line);
	        }
	        in.close();
	        
	    } catch (ClientProtocolException cpe) {
	    	GlobalBean.d("ClientProtocolException :"+cpe);
	        cpe.printStackTrace();
	        GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOPROBLEMAS, returnCode);
	        throw new ConnectionException();
	    } catch (IOException ioe) {
	    	GlobalBean.d("IOException :"+ioe);
	        ioe.printStackTrace();
	        GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOPROBLEMAS, returnCode);
            throw new ConnectionException();
	    } 
	    // Only the first line is checked: "MAINTENANCE_MODE " first triggers the screen, but the
	    // same word on a later line is returned as data; an empty body returns an empty list with
	    // no error.
	    if(!ls.isEmpty()){
		    if(ls.get(0).trim().equals("MAINTENANCE_MODE")){
		    	GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOMANTENIMIENTO, returnCode);
	            throw new ConnectionException();
		    } else if(ls.get(0).trim().equals("TOKEN_INACTIVE")){
		    	GlobalBean.openMaintenanceActivity(activity, this.requestCode, MaintenanceActivity.MODOTOKEN, returnCode);
	            throw new ConnectionException();
		    }
	    }
	    return ls;
	}
	
	public boolean verificaConexion(Context ctx){
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// No sólo wifi, también GPRS
		NetworkInfo[] redes = connec.getAllNetworkInfo();
		
		// One connected network is enough; e.g. wifi disconnected and mobile connected gives true.
		// The loop runs to the end, which does not change the result.
		for (int i = 0; i < redes.length; i++) {
			
		// connected to the internet
		if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
			 bConectado = true;
		} 
		}
		
		// Also false when the system reports no networks at all.
		return bConectado;
		
	}
}
