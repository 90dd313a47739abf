/*
 * Turns a patient's address fields into display text and a navigation URI, and reads the device's
 * most recent location fix. The two address builders each read the same PatientBeans getters on
 * their own, in different field orders. getMyLocation checks location permission for every
 * provider, reads each provider's last known fix and keeps the newest one. When permission is
 * missing, it asks the Activity for it and returns null.
 */
package fr.raldario.slc_med_core.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import fr.raldario.slc_med_core.beans.PatientBeans;

public final class GeocodingUtils {

    private GeocodingUtils() {
    }

    /**
     * Appends each non-null field in the order adr1, adr2, post code, town, with ", " between
     * them. For example, "1 rue A", null, "75001", "Paris" gives "1 rue A, 75001, Paris", and a
     * patient with every field null gives "".
     */
    public static String getAddress(final PatientBeans pPatient){
        final StringBuilder sb = new StringBuilder();

        if(pPatient.getAdr1() != null){
            sb.append(pPatient.getAdr1()).append(", ");
        }

        if(pPatient.getAdr2() != null){
            sb.append(pPatient.getAdr2()).append(", ");
        }

        if(pPatient.getPostCodeNumber() != null){
            sb.append(pPatient.getPostCodeNumber());
        }

        if(pPatient.getTown() != null) {
            sb.append(", ").append(pPatient.getTown());
        }

        return sb.toString();
    }

    /**
     * Uses the same fields as getAddress, but puts the town before the post code, and appends them
     * unencoded after the "google.navigation:q=" scheme. For example, "1 rue A", null, "Paris",
     * "75001" gives "google.navigation:q=1 rue A, Paris, 75001".
     */
    public static String getNavigationUri(final PatientBeans pPatient) {
        final StringBuilder sb = new StringBuilder("google.navigation:q=");

        if(pPatient.getAdr1() != null){
            sb.append(pPatient.getAdr1()).append(", ");
        }

        if(pPatient.getAdr2() != null){
            sb.append(pPatient.getAdr2()).append(", ");
        }

        if(pPatient.getTown() != null) {
            sb.append(pPatient.getTown());
        }

        if(pPatient.getPostCodeNumber() != null){
            sb.append(", ").append(pPatient.getPostCodeNumber());
        }
        return sb.toString();
    }

    /**
     * Returns the last known location with the latest fix time across all providers, or null
     * when no provider has a fix. When permission is missing, nothing is read and null results.
     */
    public static LatLng getMyLocation(final LocationManager pLocationManager, final Context pContext){
        Location bestLocation = null;
        String locationProvider = null;

        // Permission is checked inside the loop, so when it is missing a request is made once per
        // provider and no fix is read.
        for (final String provider : pLocationManager.getAllProviders()) {
            if (ContextCompat
                        .checkSelfPermission(
                                pContext,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                final android.location.Location l = pLocationManager.getLastKnownLocation(provider);

                // Keep the first location found, or one with a later fix time
                if (l != null && (bestLocation == null
                        || l.getTime() > bestLocation.getTime())) {
                    locationProvider = provider;
                    bestLocation = l;
                }
            }
            else {
                // The cast requires pContext to be an Activity on this path. The request completes
                // asynchronously, with request code 1, so this call still ends by returning null.
                ActivityCompat.requestPermissions(
                        (Activity) pContext,
                        new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        1
                );
            }
        }

        // locationProvider is only ever set together with bestLocation, so both are null or both
        // are set.
        if (bestLocation != null && locationProvider != null) {
            return new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        }

        return null;
    }
}
