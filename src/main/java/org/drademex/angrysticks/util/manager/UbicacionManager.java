package org.drademex.angrysticks.util.manager;

import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.drademex.angrysticks.util.GlobalBean;

/**
 * Ubicación del dispositivo: si hay un proveedor de localización activo y, desde la última
 * posición conocida y el Geocoder, el país, comunidad, ciudad, pueblo y código postal ("" si no se
 * saben). La dirección se busca la primera vez que se pide un dato.
 */
public class UbicacionManager {

	private static final String[] PROVEEDORES = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private Context ctx;
	private LocationManager lm;
	private Address direccion;
	private boolean buscada;

	public UbicacionManager(Context ctx) {
		this.ctx = ctx;
		this.lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/** true si el GPS o la red pueden dar la posición. */
	public boolean isActive() {
		try {
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			GlobalBean.d("UbicacionManager.isActive: " + e);
			return false;
		}
	}

	private Address getDireccion() {
		if (!buscada) {
			buscada = true;
			try {
				Location loc = null;
				for (int i = 0; i < PROVEEDORES.length && loc == null; i++) {
					try {
						loc = lm.getLastKnownLocation(PROVEEDORES[i]);
					} catch (Exception e) {
						GlobalBean.d("UbicacionManager: " + PROVEEDORES[i] + " " + e);
					}
				}
				if (loc != null) {
					List<Address> lista = new Geocoder(ctx, Locale.getDefault())
							.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (lista != null && !lista.isEmpty()) {
						direccion = lista.get(0);
					}
				}
				GlobalBean.d("UbicacionManager: " + loc + " -> " + direccion);
			} catch (Exception e) {
				GlobalBean.d("UbicacionManager: sin ubicacion, " + e);
			}
		}
		return direccion;
	}

	private static String texto(String s) {
		return s == null ? "" : s;
	}

	public String getPais() {
		return getDireccion() == null ? "" : texto(direccion.getCountryName());
	}

	public String getCodPais() {
		return getDireccion() == null ? "" : texto(direccion.getCountryCode());
	}

	public String getComAut() {
		return getDireccion() == null ? "" : texto(direccion.getAdminArea());
	}

	public String getCiudad() {
		return getDireccion() == null ? "" : texto(direccion.getSubAdminArea());
	}

	public String getPueblo() {
		return getDireccion() == null ? "" : texto(direccion.getLocality());
	}

	public String getCp() {
		return getDireccion() == null ? "" : texto(direccion.getPostalCode());
	}
}
