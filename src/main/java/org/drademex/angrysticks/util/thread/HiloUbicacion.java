/*
 * Finds the device's last known position on a worker thread, then reverse-geocodes it and writes
 * the address to the log. It registers a listener on GPS and reads GPS's last fix. If there is
 * none and the network provider is enabled, it asks the network instead; otherwise it asks the
 * passive provider. lat and lng stay 0,0 when the chosen provider has no fix. Results are only
 * logged, and the listener is removed at the end.
 */
package org.drademex.angrysticks.util.thread;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.drademex.angrysticks.util.GlobalBean;

public class HiloUbicacion extends Thread{
	private LocationListener locationListener;
	private LocationManager lm;
	private double lat,lng;
	private Activity act;
	
	public HiloUbicacion(Activity act){
		this.act=act;
	}
	
	public void run(){
		GlobalBean.d("Arrancando Hilo Ubicacion");
		
		Looper.myLooper();
		// requestLocationUpdates with a listener needs a Looper on the calling thread, so one is
		// prepared first; a thread can prepare only once.
		Looper.prepare();
		
		lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		
		locationListener = new MyLocationListener();

		// Locatización
		GlobalBean.d("Limpiando ubicaciones");
		lm.removeUpdates(locationListener);

		GlobalBean.d("Pidiendo al GPS");
		// Updates are asked for at most every 30 s or 30 m.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					30000L,
					30.0F, locationListener);

		GlobalBean.d("Fin GPS");

		// Formato con punto decimal para que parseDouble lo entienda
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

		Location locationM = lm
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (locationM != null) {

			// A default US NumberFormat keeps at most three decimals, so latitude 40.416775
			// becomes 40.417; the network and passive branches keep full precision.
			lat = Double.parseDouble(numberFormat.format(locationM
						.getLatitude()));
			lng = Double.parseDouble(numberFormat.format(locationM
						.getLongitude()));

			GlobalBean.d("Location generada por GPS: " + lat + ", " + lng);

		} else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						30000L,
						30.0F, locationListener);

			GlobalBean.d("Fin RED");

			locationM = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (locationM != null) {

				lat = locationM.getLatitude();
				lng = locationM.getLongitude();

				GlobalBean.d("Location generada por RED: " + lat + ", " 
					+ lng);

			}
		} else {

				GlobalBean.d("Pidiendo a PASIVO");
				lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
						30000L,
						30.0F, locationListener);

				GlobalBean.d("Fin PASIVO");

				locationM = 
					lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

				if (locationM != null) {

					lat = locationM.getLatitude();
					lng = locationM.getLongitude();

				}

				//Si es null, se queda en 0,0

				GlobalBean.d("Location generada por COURSE: " + lat + ", " + 
					lng);

			}
			
			// Geocodes whatever lat/lng hold, including 0,0 when no provider had a fix.
			pintaLocal();
			// The values are read: the listener is let go, so nothing keeps it or the screen.
			lm.removeUpdates(locationListener);
	}
	
	void pintaLocal(){
			
			Geocoder gcd = new Geocoder(act, Locale.getDefault());
			List<Address> addresses;
			
			try {
				// At most one address is asked for, so the loop below runs once at most; a lookup
				// failure is only printed.
				addresses = gcd.getFromLocation(lat, lng,1);

				if (addresses.size() > 0) { 
					for (int i=0;i<addresses.size();i++){

						GlobalBean.d(addresses.get(i).getLocality());

						Address ad=addresses.get(i);

						// Address fields the geocoder lacks appear as "null" in this text.
						String txt="Pais: "+ad.getCountryName()+" ("+ad.getCountryCode()+"), "+
									ad.getAdminArea()+", "+
									ad.getSubAdminArea()+", "+
									ad.getLocality()+", CP: "+
									ad.getPostalCode()+", ";
						//Aquí pintar texto de la ubicación
						GlobalBean.d("Ubicacion: "+txt);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		

	/**
	 * Listener que registra run() en el LocationManager; sólo deja en el log lo que recibe.
	 */
	private class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location location) {
			GlobalBean.d("Ubicacion recibida: " + location.getLatitude() + ", " + location.getLongitude()
					+ " (" + location.getProvider() + ")");
		}

		public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
			GlobalBean.d("Proveedor " + provider + " estado " + status);
		}

		public void onProviderEnabled(String provider) {
			GlobalBean.d("Proveedor activado: " + provider);
		}

		public void onProviderDisabled(String provider) {
			GlobalBean.d("Proveedor desactivado: " + provider);
		}
	}
	}
