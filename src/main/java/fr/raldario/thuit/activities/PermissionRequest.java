/*
 * Checks runtime permissions through the Nammu library and reports back through its
 * PermissionCallback. If the permissions are already granted, the callback runs at once.
 * Otherwise, when Android says a rationale should be shown, a dialog shows the given rationale
 * string and asks for the permission only when OK is pressed; if not, it asks directly. The public
 * helpers choose the permissions and the rationale text.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import fr.raldario.thuit.R;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class PermissionRequest {

    private static void checkPermissions(final Activity pActivity, final String[] pPermissions, final int pRationale, final PermissionCallback pCallback) {
        // A permission counts as granted if either Nammu or ContextCompat reports it; one missing
        // permission makes the whole array get requested.
        boolean granted = true;
        for(String permission : pPermissions) {
            if(!Nammu.checkPermission(permission)
                    && ContextCompat.checkSelfPermission(pActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            boolean ask = false;
            for(String permission : pPermissions) {
                // The rationale dialog appears if any one of the permissions wants a rationale.
                if (Nammu.shouldShowRequestPermissionRationale(pActivity, permission)) {
                    ask=true;
                    break;
                }
            }
            if (ask) {
                // The dialog has only an OK button, so closing it any other way sends no request
                // and never calls the callback.
                AlertDialog alertDialog = new AlertDialog.Builder(pActivity)
                        .setMessage(pActivity.getString(pRationale))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Nammu.askForPermission(pActivity, pPermissions, pCallback);
                            }
                        })
                        .create();

                alertDialog.show();

            }
            else {
                Nammu.askForPermission(pActivity, pPermissions, pCallback);
            }
        }
        else {
            pCallback.permissionGranted();
        }
    }

    private static void checkPermission(final Activity pActivity, final String pPermission, final int pRationale, final PermissionCallback pCallback) {
        // The single-permission path checks only through Nammu, unlike checkPermissions.
        if (Nammu.checkPermission(pPermission)) {
            pCallback.permissionGranted();
        }
        else if (Nammu.shouldShowRequestPermissionRationale(pActivity, pPermission)) {
            AlertDialog alertDialog = new AlertDialog.Builder(pActivity)
                    .setMessage(pActivity.getString(pRationale))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                Nammu.askForPermission(pActivity, pPermission, pCallback);
                        }
                    })
                    .create();

            alertDialog.show();

        }
        else{
            Nammu.askForPermission(pActivity, pPermission, pCallback);
        }
    }

    public static void checkCameraPermission(final Activity pActivity, int pRationale, final PermissionCallback pCallack) {
        // The camera rationale text is chosen by the caller; the phone and location helpers use
        // fixed strings.
        checkPermission(pActivity, Manifest.permission.CAMERA, pRationale, pCallack);
    }

    public static void checkCallPermission(final Activity pActivity, final PermissionCallback pCallack) {
        checkPermission(pActivity, Manifest.permission.CALL_PHONE, R.string.permission_label_phone_rationale, pCallack);
    }

    public static void checkLocationPermission(final Activity pActivity, final PermissionCallback pCallack) {
        // Coarse and fine location are requested together as a single request.
        checkPermissions(pActivity,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                R.string.permission_label_location_rationale,
                pCallack);
    }
}
