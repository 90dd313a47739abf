/*
 * Shows a Google map with a marker for each unfinished appointment's patient and frames the camera
 * around those points plus the device's last known position. The appointment list comes from the
 * saved state or the launching intent. onMapReady stores the map, enables the my-location layer
 * once location permission is granted, and registers mapLoaded to run when the map finishes
 * loading. onResume reruns mapLoaded once the map exists. Patients without coordinates are
 * geocoded from their address, and the coordinates are written back through the patient DAO.
 * Location updates requested while finding the device position are removed in onPause.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class MapActivity extends ThuitActivity implements OnMapReadyCallback, LocationListener {

    private static final String TAG = "fr.raldario";
    public static final int DEFAULT_MAP_TYPE = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Zoom used when exactly one point is available to show.
     */
    public static final int INIT_ZOOM = 10;
    /**
     * Padding, in pixels, kept between the framed points and the map edge.
     */
    public static final int EDGE_OFFSET = 20;
    /**
     * Minimum interval in milliseconds between location updates passed to requestLocationUpdates.
     */
    public static final int REFRESH_VIEW_TS = 4000;

    /**
     * The same key serves the launch extra and the saved state, so onCreate can read the list from
     * either bundle.
     */
    private static final String EXTRA_LIST = "fr.raldario.thuit.activities.MapActivity.mList";

    private GoogleMap mGoogleMap;
    private ArrayList<AppointmentBeans> mList;

    @Override
    protected void onCreate(Bundle pSavedState) {

        super.onCreate(pSavedState);
        setContentView(R.layout.fragment_map);

        // After recreation the list comes from the saved state; on first launch it comes from the
        // extras that newInstance put in the intent.
        Bundle bundle = pSavedState != null ? pSavedState : getIntent().getExtras();
        mList = (ArrayList<AppointmentBeans>) bundle.getSerializable(EXTRA_LIST);

        MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, and until then mGoogleMap stays null, which is why onResume
        // checks it.
        map.getMapAsync(this);
    }

    @Override
    protected void onPause() {

        super.onPause();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //noinspection ConstantConditions
        try {
            // Unregisters this activity from the updates requested in getMyLocation; a
            // SecurityException is only reported to Crashlytics.
            locationManager.removeUpdates(this);
        }
        catch(SecurityException pEx){
            FirebaseCrashlytics.getInstance().recordException(pEx);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before onMapReady has run, the first draw is left to the map-loaded callback; later
        // resumes redraw straight away.
        if (mGoogleMap != null) {
            mapLoaded();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to Nammu so the permission callback registered in onMapReady gets
        // invoked.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {

        switch (pMenuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(pMenuItem);
        }
    }

    @Override
    public void onMapReady(final GoogleMap pGm) {

        mGoogleMap = pGm;

        pGm.setMapType(DEFAULT_MAP_TYPE);

        PermissionRequest.checkLocationPermission(this, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                // The layer is enabled only after rechecking that coarse or fine permission is
                // held; a refusal leaves the map without it.
                if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mGoogleMap.setMyLocationEnabled(true);
                }
            }

            @Override
            public void permissionRefused() {
            }
        });

        // Waiting until the map has loaded lets the bounds-based camera update in mapLoaded run
        // once the map has a size.
        pGm.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded();
            }
        });

    }

    /**
     * Clears the map, collects one point per plottable appointment and then the device position,
     * and moves the camera to fit them. With no point at all, the camera is left where it was. For
     * example, two located patients plus the device give three points, framed with 20 pixels of
     * padding.
     */
    private void mapLoaded() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Clearing first stops markers piling up, because this runs on every resume as well as on
        // map load.
        mGoogleMap.clear();

        LatLng ltlng;

        List<LatLng> listLtlng = new ArrayList<LatLng>();

        for (AppointmentBeans app : mList) {

            ltlng = localizeAppointment(app);

            if (ltlng != null){
                listLtlng.add(ltlng);
            }
        }

        // If this throws SecurityException, the appointment points are still framed, just without
        // the device position.
        try {
            ltlng = getMyLocation(locationManager);

            if (ltlng != null) {
                listLtlng.add(ltlng);
            }
        }
        catch(SecurityException pEx){
            FirebaseCrashlytics.getInstance().recordException(pEx);
        }

        // A single point would give zero-size bounds, so it is centred with the fixed INIT_ZOOM
        // instead.
        if (listLtlng.size() == 1) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(listLtlng.get(0), INIT_ZOOM));
        }
        else if (listLtlng.size() > 1) {

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng latLng : listLtlng) {
                boundsBuilder.include(latLng);
            }

            LatLngBounds bounds = boundsBuilder.build();

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, EDGE_OFFSET));
        }
    }

    /**
     * Returns the point for the appointment's patient and adds a marker for it. Returns null when
     * the appointment is over or no position can be found. Stored coordinates are used when both
     * are set; otherwise the address from GeocodingUtils is geocoded. The point is written back to
     * the patient and saved every time, even when it came from stored coordinates. A DAO failure
     * is only reported and does not stop the marker.
     */
    private LatLng localizeAppointment (AppointmentBeans pApp) {

        LatLng retour = null;

        if (pApp.isOver()) {
            return null;
        }

        PatientBeans patient = pApp.getPatient();
        Double latitude = patient.getLatitude();
        Double longitude = patient.getLongitude();
        String address = GeocodingUtils.getAddress(patient);

        // Both coordinates must be present; if only one is set, the address is geocoded.
        if (latitude != null && longitude != null) {
            retour = new LatLng(latitude.doubleValue(), longitude.doubleValue());
        }
        else if (address != null) {

            retour = getLocationFromAddress(address);
        }

        if (retour == null) {
            return null;
        }


        // Memoize lat and long after localisation
        patient.setLatitude(retour.latitude);
        patient.setLongitude(retour.longitude);

        PatientDaoImpl patientDao = new PatientDaoImpl(this);
        try {
            patientDao.update(mEnvironment, patient);
        }
        catch (DaoException pEx){
            FirebaseCrashlytics.getInstance().recordException(pEx);
        }

        // The title is "name firstName" and the snippet is the address string, which can be null.
        mGoogleMap.addMarker(new MarkerOptions()
                .position(retour)
                .title(String.format("%s %s",patient.getName(),patient.getFirstName()))
                .snippet(address)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_black))
        );

        return retour;
    }

    /**
     * Among all providers, picks the last known location with the newest timestamp and subscribes
     * this activity to updates from that provider. Returns null without fine-location permission,
     * or when no provider has a last known location. For example, a fix at time 1000 from one
     * provider and at 1500 from another selects the second.
     */
    private LatLng getMyLocation(LocationManager pLocationManager) {

        if (!Nammu.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }

        Location bestLocation = null;
        String bestProvider = null;

        List<String> providers = pLocationManager.getAllProviders();

        for (String provider : providers) {
            Location location = pLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            if (bestLocation == null || location.getTime() > bestLocation.getTime()) {
                bestLocation = location;
                bestProvider = provider;
            }
        }

        if (bestLocation == null || bestProvider == null) {
            return null;
        }

        // A minimum distance of 0 limits updates only by REFRESH_VIEW_TS. The listener callbacks
        // below are empty, so these updates never move the markers or the camera.
        pLocationManager.requestLocationUpdates(bestProvider, REFRESH_VIEW_TS, 0, this);

        return  new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
    }

    /**
     * Asks the platform Geocoder for up to five matches and uses the first. A null result, an
     * empty list or an IOException all give null.
     */
    private LatLng getLocationFromAddress(String pAddress) {

        Address location;
        Geocoder gcd = new Geocoder(this);
        List<Address> addresses;

        LatLng retour = null;

        try {

            addresses = gcd.getFromLocationName(pAddress, 5);

            if (addresses == null) {
                return retour;
            }

            if (addresses.isEmpty()) {
                return retour;
            }

            location = addresses.get(0);
            location.getLatitude();
            location.getLongitude();

            retour = new LatLng(location.getLatitude(), location.getLongitude());
        }
        catch (IOException ex) {
            // geocoding unavailable: no location
        }

        return retour;
    }

    @Override
    protected void onSaveInstanceState (Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the appointment list across recreation; onCreate reads it from here before looking
        // at the intent.
        bundle.putSerializable(EXTRA_LIST, mList);
    }

    // intents
    public static Intent newInstance(Context pContext, ArrayList<AppointmentBeans> pList) {
        // Puts the list under EXTRA_LIST, where onCreate finds it on first launch.
        Intent intent = new Intent(pContext, MapActivity.class) ;
        intent.putExtra(EXTRA_LIST, pList);
        return intent ;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String pProvider, int pStatus, Bundle pExtras) {

    }

    @Override
    public void onProviderEnabled(String pProvider) {

    }

    @Override
    public void onProviderDisabled(String pProvider) {

    }
}
