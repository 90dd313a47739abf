// Stand-in for nammu (pl.tajchert:nammu), which is not served: hands permission checks and
// requests on to the Android permission API and calls back the PermissionCallback of each request
// when the activity forwards its onRequestPermissionsResult.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public final class Nammu {

    /** Request codes handed out by askForPermission; the low byte keeps FragmentActivity's checks quiet. */
    private static final int FIRST_REQUEST_CODE = 100;

    private static Context sContext;
    private static int sNextRequestCode = FIRST_REQUEST_CODE;
    private static final Map<Integer, PermissionCallback> PENDING = new HashMap<>();

    private Nammu() {
    }

    public static void init(Context pContext) {
        sContext = pContext.getApplicationContext();
    }

    /** True when the permission is granted; false before init. */
    public static boolean checkPermission(String pPermission) {
        return sContext != null
                && ContextCompat.checkSelfPermission(sContext, pPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity pActivity, String pPermission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(pActivity, pPermission);
    }

    public static void askForPermission(Activity pActivity, String pPermission, PermissionCallback pCallback) {
        askForPermission(pActivity, new String[]{pPermission}, pCallback);
    }

    public static void askForPermission(Activity pActivity, String[] pPermissions, PermissionCallback pCallback) {
        int requestCode;
        synchronized (PENDING) {
            requestCode = sNextRequestCode;
            sNextRequestCode = sNextRequestCode >= 0xff ? FIRST_REQUEST_CODE : sNextRequestCode + 1;
            PENDING.put(requestCode, pCallback);
        }
        ActivityCompat.requestPermissions(pActivity, pPermissions, requestCode);
    }

    /** Calls back the request's callback: granted only when every permission asked was granted. */
    public static void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        PermissionCallback callback;
        synchronized (PENDING) {
            callback = PENDING.remove(pRequestCode);
        }
        if (callback == null) {
            return;
        }
        boolean granted = pGrantResults != null && pGrantResults.length > 0;
        if (granted) {
            for (int result : pGrantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
