/*
 * Two Robolectric tests drive a visit's prescription screens from start to end. The first test
 * grants the camera permission and goes from the camera to the filter and then to the prescription
 * screen, using the open, next and result helpers from VisitTestCase. It checks the saved image
 * file and the image view, sets the date and the renewal, and then deletes the prescription. The
 * second test checks that a prescription held on the server is shown as a PDF, with the photo
 * controls hidden. SheetCamera is registered for the whole class through @Config, so every Camera
 * call in these tests gets its focus and its picture from it.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.CameraActivity;
import fr.raldario.thuit.activities.FilterActivity;
import fr.raldario.thuit.activities.PrescriptionActivity;
import fr.raldario.thuit.activities.utils.CameraPreview;

import java.io.File;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The prescription of a visit, photographed, cropped and filtered, shown, then deleted. */
@Config(shadows = PrescriptionJobsTest.SheetCamera.class)
public class PrescriptionJobsTest extends VisitTestCase {

    @Test
    public void prescriptionIsPhotographedCroppedFilteredShownAndDeleted() {
        final AppointmentActivity visit = openAppointment(main(), "301");
        shadowOf(visit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final PrescriptionActivity prescription = open(visit, R.id.appointment_prescription, PrescriptionActivity.class);
        final CameraActivity camera = open(prescription, R.id.prescription_camera, CameraActivity.class);

        // The host creates the preview's surface; a tap on the preview focuses and takes the picture.
        final ViewGroup frame = camera.findViewById(R.id.camera_preview);
        // The code takes the preview to be the frame's last child, so CameraPreview is expected to
        // be added after any other children of the frame.
        final CameraPreview preview = (CameraPreview) frame.getChildAt(frame.getChildCount() - 1);
        // Nothing in the test environment creates the preview's surface, so its surfaceCreated
        // callback is called by hand.
        preview.surfaceCreated(preview.getHolder());
        // The tap goes through SheetCamera: autoFocus reports success at once and takePicture
        // hands over the synthetic JPEG, which leads the camera screen to start FilterActivity.
        frame.performClick();
        final FilterActivity filter = next(camera, FilterActivity.class);
        final View crop = filter.findViewById(R.id.image_button_crop);
        final View filters = filter.findViewById(R.id.image_button_filter);
        // The crop button is disabled while work is running, so each wait on isEnabled keeps the
        // next click from starting during the previous step.
        waitFor(crop::isEnabled);
        crop.performClick();
        waitFor(crop::isEnabled);
        filters.performClick();
        // The four filters are applied in turn, with a wait after each one. The last filter
        // applied, threshold, decides the image that is saved and checked below.
        for (final int button : new int[] {R.id.button_filter_original, R.id.button_filter_grey, R.id.button_scale_6, R.id.button_filter_threshold}) {
            filter.findViewById(button).performClick();
            waitFor(filters::isEnabled);
        }
        // Going back finishes the filter screen. Its result intent holds a file name that is
        // relative to the app's files directory, as its use in the path below shows.
        filter.onBackPressed();
        waitFor(filter::isFinishing);
        final String link = shadowOf(filter).getResultIntent().getStringExtra(FilterActivity.EXTRA_FILENAME);
        // Results are passed back in the same order the screens were opened: first filter to
        // camera, then camera to prescription.
        result(filter, camera);
        result(camera, prescription);

        // The sheet alone, upright, in black and white, is shown; its date and renewal are then set.
        final Mat sheet = Imgcodecs.imread(new File(prescription.getFilesDir(), link).getPath(), Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(1, sheet.channels());
        // The sheet's corners in the 640x480 photo span about 600 by 280 pixels. Cropped and
        // turned upright, it comes out about 600 tall and 290 wide: 600 is above 570, and 290 is
        // under 600 / 2 = 300. An uncropped frame would fail this check.
        assertTrue(sheet.height() > 570 && sheet.width() < sheet.height() / 2);
        final ImageView image = prescription.findViewById(R.id.prescription_image);
        // The drawable must show the same tall shape, more than twice as high as it is wide. The
        // wait ends only after the image has been decoded and set.
        waitFor(() -> image.getDrawable().getIntrinsicWidth() > 0
                && image.getDrawable().getIntrinsicHeight() > 2 * image.getDrawable().getIntrinsicWidth());
        final EditText date = prescription.findViewById(R.id.prescription_date_value);
        assertEquals("", date.getText().toString());
        date.performClick();
        // Idling the main looper lets the click's work run, so the date picker is showing before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 0 is the first month.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the year is checked, because the way the date is shown depends on the locale.
        assertTrue(date.getText().toString().contains("2026"));
        prescription.findViewById(R.id.prescription_renawable_checkbox).performClick();
        assertEquals(View.VISIBLE, prescription.findViewById(R.id.prescription_renawable_date).getVisibility());

        // Deleted, the visit has no prescription left: the screen asks for a new photo at once.
        assertTrue(shadowOf(prescription).clickMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(prescription::isFinishing);
        result(prescription, visit);
        // Once the prescription is gone, opening the screen again immediately starts
        // CameraActivity, and this is read from the next started intent.
        final PrescriptionActivity empty = open(visit, R.id.appointment_prescription, PrescriptionActivity.class);
        assertEquals(CameraActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void prescriptionOnTheServerIsDownloadedShownAsPdfAndKept() {
        // The second seeded account and visit 304 have a prescription stored on the server.
        final PrescriptionActivity prescription = open(openAppointment(login("ide2", "secret2"), "304"), R.id.appointment_prescription,
                PrescriptionActivity.class);
        final PDFView pdf = prescription.findViewById(R.id.prescription_pdf);
        waitFor(() -> pdf.getVisibility() == View.VISIBLE);
        assertFalse(pdf.isRecycled());
        // assertShowsBox comes from the base test class and checks what the PDF view renders.
        assertShowsBox(pdf);
        assertEquals(View.GONE, prescription.findViewById(R.id.prescription_image).getVisibility());
        // The server's copy cannot be replaced.
        assertEquals(View.GONE, prescription.findViewById(R.id.prescription_camera).getVisibility());
    }

    /** The host's camera, which focuses at once and photographs a white sheet, lying sideways and turned a little, on a dark table. */
    @Implements(Camera.class)
    public static class SheetCamera extends ShadowCamera {
        /**
         * Robolectric injects the Camera instance being shadowed, and it is passed back to each
         * callback.
         */
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void autoFocus(final Camera.AutoFocusCallback pCallback) {
            // Focus succeeds synchronously, so the capture that follows the focus runs within the
            // same tap.
            pCallback.onAutoFocus(true, mCamera);
        }

        @Implementation
        protected void takePicture(final Camera.ShutterCallback pShutter, final Camera.PictureCallback pRaw,
                                   final Camera.PictureCallback pJpeg) {
            // Loads the OpenCV native library on the host JVM, which must be done before any Mat
            // is created.
            nu.pattern.OpenCV.loadLocally();
            // The frame is 480 rows by 640 columns, with three 8-bit channels, filled with a dark
            // grey.
            final Mat photo = new Mat(480, 640, CvType.CV_8UC3, new Scalar(40, 40, 40));
            // The corners are slightly skewed, so the near-white sheet is not aligned with the
            // frame's axes, and the cropping has to correct for it.
            Imgproc.fillConvexPoly(photo, new MatOfPoint(new Point(20, 110), new Point(615, 95), new Point(625, 385),
                    new Point(15, 370)), new Scalar(250, 250, 250));
            // Black text gives the sheet some content, so it is not blank when filtered.
            Imgproc.putText(photo, "Glycemie", new Point(200, 250), Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(0, 0, 0), 2);
            final MatOfByte jpeg = new MatOfByte();
            // Only the JPEG callback is called. The shutter and raw callbacks are never called.
            Imgcodecs.imencode(".jpg", photo, jpeg);
            pJpeg.onPictureTaken(jpeg.toArray(), mCamera);
        }
    }
}
