/*
 * Turns the device's cached position into text through the Android Geocoder, without requesting a
 * fresh fix. getCurrentLocality2 takes the GPS provider's last known location, falls back to the
 * network provider, and returns the first address line via getAddressByLocation.
 * getCurrentLocality lets LocationManager choose the best enabled coarse, low-power, no-cost
 * provider and returns the result's locality through doWork_GetLocality. Both assign the shared
 * mLocationManager field before using it and give an empty string when no location is available.
 */
package com.jalviria.VacronGo.util;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class GetLocation {
	/**
	 * Assigned by each public getter; doWork_GetLocality depends on getCurrentLocality having set
	 * it first.
	 */
	private LocationManager mLocationManager = null;
	private Context cont; 
	public GetLocation(Context cont) {
		this.cont = cont;
	}
	public String getCurrentLocality2() {
		mLocationManager = (LocationManager) cont
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// get network status
		boolean isNetworkEnabled = mLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		String sLocality = "";
		// With both providers disabled no lookup happens and the empty string is returned.
		if (isGPSEnabled || isNetworkEnabled) {
			Location location = null;
			if (isGPSEnabled)
				location = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// Fall back to the network provider when GPS gave no location
			if (isNetworkEnabled) {
				if (location == null) {
					location = mLocationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			if (location != null) {
				sLocality = getAddressByLocation(location);
			}
		}
		return sLocality;
	}
	public String getCurrentLocality() {
		mLocationManager = (LocationManager) cont
				.getSystemService(Context.LOCATION_SERVICE);
		return (doWork_GetLocality());
	}

	/**
	 * Asks for one reverse-geocoded result; an empty result list makes get(0) throw, and the catch
	 * turns that, like a geocoder I/O failure, into the empty string.
	 */
	public String getAddressByLocation(Location location) {
		String returnAddress = "";
		if (location != null) {
			try {
				double geoLng = location.getLongitude();
				double geoLat= location.getLatitude();
				Geocoder gc = new Geocoder(cont);
				List<Address> lstAddress = gc.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
				Address address = lstAddress.get(0);
				returnAddress = address.getAddressLine(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnAddress;
	}
    private String doWork_GetLocality() {
    	String msg = "";
        // create a Criteria object
        Criteria criteria = new Criteria();
        // set accuracy to coarse (not much accuracy = more speed)
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // set all other requirements to NO
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // pick the best enabled provider matching the criteria
    	String provider = mLocationManager.getBestProvider(criteria, true);
        // use that provider's last known location; with every provider off there is none
    	Location location = provider == null ? null : mLocationManager.getLastKnownLocation(provider);
    	if (location != null) {
            Geocoder gc = new Geocoder(cont);
            try {
        	List<Address> sourceList = gc.getFromLocation(location.getLatitude(),
                location.getLongitude(), 1);
        	// An empty result keeps msg empty; an address without a locality makes getLocality
        	// return null, which is then returned as is.
        	if (sourceList.size() > 0) {
        		Address returnAddress = sourceList.get(0);
        		msg = returnAddress.getLocality();
       				}
            } catch (Exception e) {
            	Log.d("TAG", e.getLocalizedMessage() + "   err" );
            }
    	}
		return msg;
	}
}
