/*
 * Opens the device camera on each resume, picks its largest picture size, applies the chosen flash
 * mode and shows a live preview in a frame; tapping the frame focuses and captures a JPEG. The
 * capture callback writes the bytes to a private file with a random UUID name, then either returns
 * that name to the caller or passes the file to FilterActivity (request code 12) and relays that
 * activity's file name back. The camera is released in onPause and reopened in onResume, so
 * configureCamera runs again after every return to the screen. A static flag gates taps: pause and
 * each tap clear it, and setSafeToTakePicture sets it from outside.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.CameraPreview;
import fr.raldario.thuit.activities.utils.ThuitActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

public class CameraActivity extends ThuitActivity {
	
    /**
     * Key under which the saved picture's file name is returned, both for a direct capture and for
     * a relayed filter result.
     */
    public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.CameraActivity.filename";
    /**
     * These keys serve both as intent extras written by newInstance and as saved-state keys, so
     * onCreate reads either source in the same way.
     */
    public static final String EXTRA_USE_FILTER = "fr.raldario.thuit.activities.CameraActivity.useFilter";

    public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.CameraActivity.filter";
    public static final String EXTRA_SCALE = "fr.raldario.thuit.activities.CameraActivity.scale";

	private static final String TAG = "fr.raldario";
	/**
	 * Static, so it is shared by every instance of this activity; the preview's click handler
	 * captures only while it is true.
	 */
	private static boolean safeToTakePicture = false;
	
	private Camera mCamera;
	private CameraPreview mPreview;
	
	private RelativeLayout mFramePreview;

	private FilterActivity.Filter mFilter;
	private FilterActivity.Scale mScale;

	/**
	 * mUseFilter decides whether the capture callback finishes directly or hands the file to
	 * FilterActivity.
	 */
	private boolean mUseFilter;
	/**
	 * Set once takePicture has been called, so releaseCamera leaves the preview view in the frame
	 * and the next configureCamera removes it.
	 */
	private boolean mIsTakingPhoto;

	private enum Flash { AUTO, ON, OFF };
	/**
	 * onFlashClick cycles AUTO -> ON -> OFF -> AUTO, and configureCamera reapplies this state each
	 * time the camera is reopened.
	 */
	private Flash flashState = Flash.AUTO;
	
	private LinearLayout mCameraOptionsLayout;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_camera);
        
        this.mCameraOptionsLayout = (LinearLayout)findViewById(R.id.camera_options);
        
        
        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        
        // On a fresh launch there is no saved state, so the launching intent's extras are read
        // instead; both carry the same keys.
        if (pSavedInstanceState == null) {
    		pSavedInstanceState = getIntent().getExtras();
        }

        this.mUseFilter = pSavedInstanceState.getBoolean(EXTRA_USE_FILTER, false);
        // Filter and scale are read only when filtering is on; otherwise they stay null, and
        // onSaveInstanceState stores those nulls.
        if(this.mUseFilter) {
            this.mFilter = (FilterActivity.Filter)pSavedInstanceState.getSerializable(EXTRA_FILTER);
            this.mScale = (FilterActivity.Scale)pSavedInstanceState.getSerializable(EXTRA_SCALE);
        }
        
        this.mFramePreview = (RelativeLayout)findViewById(R.id.camera_preview);
        
        mIsTakingPhoto = false;
    }

    @Override
	protected void onSaveInstanceState(Bundle pOutState) {
    	super.onSaveInstanceState(pOutState);
    	pOutState.putBoolean(EXTRA_USE_FILTER, this.mUseFilter);
    	pOutState.putSerializable(EXTRA_FILTER, this.mFilter);
    	pOutState.putSerializable(EXTRA_SCALE, this.mScale);
    }
    
	public static Intent newInstance(final Context pContext) {
		// Filtering is off here, so the ORIGINAL filter and SCALE4 scale are passed along but
		// onCreate never reads them.
		return CameraActivity.newInstance(pContext, false, FilterActivity.Filter.ORIGINAL, FilterActivity.Scale.SCALE4);
	}
	
	public static Intent newInstance(final Context pContext, final boolean pUseFilter, final FilterActivity.Filter pFilterValue, final FilterActivity.Scale pScaleValue) {
		Intent vIntent = new Intent(pContext, CameraActivity.class);
		
		Bundle vBundle = new Bundle();
		// The flag is stored as a boxed Boolean through putSerializable, which getBoolean in
		// onCreate still reads as a boolean.
		vBundle.putSerializable(CameraActivity.EXTRA_USE_FILTER, pUseFilter);
		vBundle.putSerializable(CameraActivity.EXTRA_FILTER, pFilterValue);
		vBundle.putSerializable(CameraActivity.EXTRA_SCALE, pScaleValue);
		
		vIntent.putExtras(vBundle);
		
		return vIntent;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera, pMenu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        pItem.getItemId();

        return super.onOptionsItemSelected(pItem);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is acquired here, not in onCreate, because onPause releases it. Any failure
        // to open or configure it is logged and shows a dialog whose OK button finishes the
        // activity.
        try {
            mCamera = getCameraInstance();
            configureCamera();
        } catch (Exception vExcept) {
            FirebaseCrashlytics.getInstance().recordException(vExcept);
            // Camera not available or doesn't exists.

            AlertDialog vDialog = new AlertDialog.Builder(CameraActivity.this)
                .setTitle(getString(R.string._error))
                    .setMessage(getString(R.string.camera_error_init_message))
                        .setNeutralButton(android.R.string.ok, (pDialogInterface, pI) -> {
                            finish();
                        })
                        .create();

            vDialog.show();
        }
    }
    
    /**
     * Requires mCamera to be open. The previous preview view must be removed before a new one is
     * added, and the tap listener is reattached on every call.
     */
    private void configureCamera() {
        Camera.Parameters vCamParams = mCamera.getParameters();

        // Picture sizes.
        List<Camera.Size> vSizes = mCamera.getParameters().getSupportedPictureSizes();
        // Keeps the size with the largest area, for example 640x480 (307200), 1920x1080 (2073600)
        // and 1280x720 (921600) give index 1; because the comparison is strict, the first listed
        // size wins a tie.
        int vChoosenIndex = 0;
        int vArea = 0;

        int vTmpArea;
        for (int vIndex = 0; vIndex < vSizes.size(); vIndex++) {
            Camera.Size vSize = vSizes.get(vIndex);
            vTmpArea = vSize.height * vSize.width;

            if (vTmpArea > vArea) {
                vArea = vTmpArea;
                vChoosenIndex = vIndex;
            }
        }

        // Choose flash mode.
        if(hasFlash()) {
        	switch (this.flashState) {
    		case AUTO:
                vCamParams.setFlashMode("auto");
    			break;
    		case ON:
                vCamParams.setFlashMode("on");
    			break;
    		case OFF:
                vCamParams.setFlashMode("off");
    			break;
			default:
				break;
    		}
        } else {
            this.mCameraOptionsLayout.setVisibility(View.GONE);
        }
        
        vCamParams.setPictureSize(vSizes.get(vChoosenIndex).width, vSizes.get(vChoosenIndex).height);
        
        // Picture size and flash mode reach the camera together in this single setParameters call.
        mCamera.setParameters(vCamParams);
        

        mCamera.getParameters().setPictureSize(vSizes.get(vChoosenIndex).width, vSizes.get(vChoosenIndex).height);

        // A preview left in place after a capture is removed before a fresh one is added.
        if (mIsTakingPhoto) {
            mFramePreview.removeView(mPreview);
            mIsTakingPhoto = false;
        }

        // A new preview view is built for each camera opened, because releaseCamera detaches the
        // old one's surface callback.
        mPreview = new CameraPreview(this, mEnvironment, mCamera);
        mFramePreview.addView(mPreview);
        
        // The listener removes itself and clears the flag before capturing, so further taps during
        // a capture do nothing until configureCamera attaches it again.
        mFramePreview.setOnClickListener((final View pV) -> {
            if (CameraActivity.safeToTakePicture) {
            	mFramePreview.setOnClickListener(null);
                CameraActivity.safeToTakePicture = false;
                takePhoto();
            }
        });
    }
    
    /**
     * Returns false when no camera is open, when the current flash mode is null, or when no modes
     * or only "off" are supported; for example ["off"] gives false and ["off", "auto"] gives true.
     */
    public boolean hasFlash() {
        if(mCamera == null) {
            return false;
        }

        Camera.Parameters vCamParams = mCamera.getParameters();

        if(vCamParams.getFlashMode() == null) {
            return false;
        }

        List<String> vModes = vCamParams.getSupportedFlashModes();
        if(vModes == null || vModes.isEmpty() || (vModes.size() == 1 && vModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
            return false;
        }

        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag before the release stops a tap from starting a capture on a camera
        // that is about to be released.
        CameraActivity.safeToTakePicture = false;
        releaseCamera();
    }

    private Camera getCameraInstance() throws Exception {
        // Camera.open() returns null when the device has no back-facing camera, so the fallback
        // opens camera id 0 instead.
        Camera vCamera = Camera.open();

        if (vCamera == null) {
            vCamera = Camera.open(0);
        }

        return vCamera;
    }

    /**
     * Stops the preview, detaches the preview's surface callback, then releases the camera. The
     * preview view stays in the frame after a capture has started and is removed later by
     * configureCamera.
     */
    private void releaseCamera() {
        if(mCamera != null) {
            mCamera.stopPreview();
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();

            if (!mIsTakingPhoto) {
                mFramePreview.removeView(mPreview);
            }

            mCamera = null;
        }
    }

    public void takePhoto() {
    	// The capture runs inside the focus callback whatever pSuccess is. If takePicture throws,
    	// a snackbar is shown and mIsTakingPhoto stays false.
    	mCamera.autoFocus((final boolean pSuccess, final Camera pCamera) -> {
            try {
                mCamera.takePicture(null, null, picture);
                
                mIsTakingPhoto = true;
            } catch(RuntimeException vExcept) {
                Snackbar.make(mFramePreview, R.string.camera_error_takepicture, Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Ignored when no camera is open. Otherwise it advances the flash cycle, swaps the button icon
     * and sends the new mode to the camera at once, for example AUTO becomes ON with
     * FLASH_MODE_ON.
     */
    public void onFlashClick(View pView) {
    	if(mCamera == null) {
    		return;
    	}
    	
    	ImageButton vButton = (ImageButton)pView;
    	String vFlashMode = null;
        switch (this.flashState) {
		case AUTO:
			this.flashState = Flash.ON;
	        vButton.setImageResource(R.drawable.ic_flash_on_white_36dp);
	        vFlashMode = Camera.Parameters.FLASH_MODE_ON;
			break;
		case ON:
			this.flashState = Flash.OFF;
	        vButton.setImageResource(R.drawable.ic_flash_off_white_36dp);
	        vFlashMode = Camera.Parameters.FLASH_MODE_OFF;
			break;
		case OFF:
			this.flashState = Flash.AUTO;
	        vButton.setImageResource(R.drawable.ic_flash_auto_white_36dp);
	        vFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
			break;
		default:
			break;
    	}
        
        Camera.Parameters vParams = mCamera.getParameters();
        vParams.setFlashMode(vFlashMode);
        mCamera.setParameters(vParams);
    }
    
    /**
     * Saves the JPEG bytes as "<uuid>.jpeg" in app-private storage. If the write fails, the
     * partial file is deleted and the activity finishes with RESULT_CANCELED.
     */
    final Camera.PictureCallback picture = (final byte[] pData, final Camera pCamera) -> {
        String vFileName = String.format("%s.jpeg", UUID.randomUUID().toString());

        try (OutputStream vOutput = CameraActivity.this.openFileOutput(vFileName, Context.MODE_PRIVATE)) {
            vOutput.write(pData);
        } catch (IOException vException) {
            FirebaseCrashlytics.getInstance().recordException(vException);
            CameraActivity.this.deleteFile(vFileName);
            CameraActivity.this.setResult(RESULT_CANCELED);
            CameraActivity.this.finish();
            return;
        }

        if (CameraActivity.this.mUseFilter) {
            Intent vIntent = FilterActivity.newInstance(CameraActivity.this, vFileName, CameraActivity.this.mFilter, CameraActivity.this.mScale);
            // Request code 12 has to match the check in onActivityResult, or the filtered file
            // name is never relayed.
            CameraActivity.this.startActivityForResult(vIntent, 12);
        } else {
            Bundle vBundle = new Bundle();
            vBundle.putString(CameraActivity.EXTRA_FILENAME, vFileName);

            Intent vIntent = new Intent();
            vIntent.putExtras(vBundle);
            CameraActivity.this.setResult(RESULT_OK, vIntent);
            CameraActivity.this.finish();
        }
    };

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        // Only a successful result for request 12 is relayed, with the name copied from
        // FilterActivity's extra into this activity's key. Any other result leaves this activity
        // open, and onResume then reopens the camera.
        if (pResultCode == RESULT_OK) {
            if (pRequestCode == 12) {
                Bundle vBundle = new Bundle();
                vBundle.putString(CameraActivity.EXTRA_FILENAME, pData.getStringExtra("fr.raldario.thuit.activities.FilterActivity.filename"));

                Intent vIntent = new Intent();
                vIntent.putExtras(vBundle);
                setResult(RESULT_OK, vIntent);
                finish();
            }
        }
    }

    /**
     * Lets other code allow taps on the preview again; this class itself only ever clears the
     * flag.
     */
    public static void setSafeToTakePicture(boolean pSafeToTakePicture) {
        CameraActivity.safeToTakePicture = pSafeToTakePicture;
    }

}
