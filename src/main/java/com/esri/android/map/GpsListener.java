package com.esri.android.map;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

/**
 * Listener to location changes.
 */
class GpsListener implements LocationListener {
	final LocationDisplayDelegate delegate;
	
	GpsListener(LocationDisplayDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onLocationChanged(Location location) {
         try {
     		boolean shouldUpdateLocation = true;
        	
     		// Filtering only applies once a location is held. The first update, and the first
     		// after clearLocation, are always applied.
     		if (delegate.currentLocation != null) {
        		if (delegate.locationFilterCallback != null) {
        			// use the callback's logic for determining when to use the location
        			shouldUpdateLocation = delegate.locationFilterCallback.canApplyNewLocation(delegate.currentLocation, location);
        		} else {
        			// use default logic to determine when to update location
     				double accuracyThreshold = delegate.currentLocation.getAccuracy() * LocationDisplayDelegate.ACCURACY_FACTOR;
     				// Example: the current fix has 5 m accuracy, so the threshold is 15 m. A 20 m
     				// fix arriving within 30 s is dropped, a 12 m fix is accepted, and any fix 10
     				// m or better or 30 s newer is accepted.
     				double newAccuracy = location.getAccuracy();
     				
     				if (newAccuracy > LocationDisplayDelegate.MIN_ACCURACY_THRESHOLD && 
     						newAccuracy > accuracyThreshold && 
     						location.getTime() - delegate.currentLocation.getTime() < LocationDisplayDelegate.STALE_FIX_MILLIS) {
     					
     					shouldUpdateLocation = false;
     				}
        		}
        	} else {
        		// this is the very first location update; set symbologies appropriately (in case it was initially acquiring)
        		try {
	    			// Replaces the acquiring symbol that initializeNative or clearLocation put in
	    			// all three slots.
	    			delegate.manager.nativeSetDefaultSymbol(delegate.mapView.nativeMap.handle, delegate.defaultSymbolJson);
	    			delegate.manager.nativeSetCourseSymbol(delegate.mapView.nativeMap.handle, delegate.courseSymbolJson);
	    			delegate.manager.nativeSetHeadingSymbol(delegate.mapView.nativeMap.handle, delegate.headingSymbolJson);
        		} catch (Exception e) {
        			Log.w("ArcGIS", 
        					"Could not update the GPS symbols after obtaining a location fix. There was a problem serializing the symbols to JSON");
        		}
        	}
        	
        	if (shouldUpdateLocation) {
	        	// update the location
	            delegate.currentLocation = location;
	
	            // update the native gps routines with the new location
	            delegate.updateNativeLocation(location);
	
	            if (delegate.locationListener != null) {
	                // Rejected fixes never reach the listener.
	                delegate.locationListener.onLocationChanged(location);
	            }
        	}
        } catch (NullPointerException ex) {
             // this will happen on background location update when map view is recycled
             if ((delegate.mapView == null) || (delegate.mapView.isRecycled()))
                     return;
             // Only NullPointerExceptions from a missing or recycled map view are expected here;
             // anything else propagates.
             throw ex;
        }
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (delegate.locationListener != null) {
			delegate.locationListener.onProviderDisabled(provider);
		}
		
		// Checked after notifying the listener. Only when both providers are off does the display
		// fall back.
		if (!delegate.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
        		!delegate.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			
			// if there are no providers left, fall back to the location acquiring symbology
			delegate.clearLocation();
        } 
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Any provider not named "gps" (ignoring case) is treated as the network provider.
		int providerIndex = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? LocationDisplayDelegate.GPS_PROVIDER_INDEX : LocationDisplayDelegate.NETWORK_PROVIDER_INDEX;
		delegate.requestLocationUpdates(providerIndex);
		
        if (delegate.locationListener != null) {
            delegate.locationListener.onProviderEnabled(provider);
        }
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status == LocationProvider.AVAILABLE) {
			int providerIndex = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? LocationDisplayDelegate.GPS_PROVIDER_INDEX : LocationDisplayDelegate.NETWORK_PROVIDER_INDEX;
			delegate.requestLocationUpdates(providerIndex);
		}

		if (delegate.locationListener != null) {
			delegate.locationListener.onStatusChanged(provider, status, extras);
		}
	}

}
