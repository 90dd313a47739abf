/*
 * Shows a photo stored in the app's files directory, finds a page outline to seed the crop
 * corners, and lets the user choose one of three filters, one of seven scale levels and an
 * optional perspective crop. OpenCV must load before any Mat work, so loading starts only after
 * the crop view's first layout, when its size is known. Preview work runs on serial AsyncTasks,
 * while an ImageProcessing task on the thread pool applies the same filter, scale and crop to the
 * full-resolution image and writes a size-bounded JPEG. Both paths read the shared mFilterValue,
 * mScaleValue, mCut and the cached original. Back or home returns the JPEG's name once a
 * compression run has finished, waiting behind a progress dialog if one is still running.
 */
package fr.raldario.thuit.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.FilterImageView;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class FilterActivity extends ThuitActivity implements FilterImageView.FilterImageCallback, ImageProcessingCompleted {

	/**
	 * The same keys serve the launch extras, onSaveInstanceState and the result intent, so
	 * onCreate reads a restored bundle exactly as it reads fresh extras.
	 */
	public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.FilterActivity.filename";
	public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.FilterActivity.filter";
	public static final String EXTRA_SCALE = "fr.raldario.thuit.activities.FilterActivity.crop";

	/**
	 * Name of the source image inside getFilesDir(); it is deleted when a result is returned.
	 */
	private String mFilename;
	/**
	 * Each ImageProcessing run writes under a fresh UUID name and stores it here, so the name
	 * returned is the one written by the latest run.
	 */
	private String mFilenameCompress;
	private FilterImageView mImgViewCrop;
	/**
	 * Full-resolution image after auto levels, conversion to RGB and turning to portrait, built
	 * once by loadOriginal; callers get clones so in-place filters never alter the cache.
	 */
	private Mat mOriginal;
	/**
	 * Copy of the original shrunk to fit the crop view, cached by the first call to
	 * loadOriginalSampledSize.
	 */
	private Mat mOriginalSampledSize;

	private RelativeLayout mFilterRelativeLayout;
	private LinearLayout mScaleLinearLayout;

	private ImageButton mImageButtonCrop;
	private ImageButton mImageButtonFilter;
	private ImageButton mButtonFilterOriginal;
	private TextView mTextViewFilterOriginal;
	private ImageButton mButtonFilterThreshold;
	private TextView mTextViewFilterThreshold;
	private ImageButton mButtonFilterGrey;
	private TextView mTextViewFilterGrey;
	private Button mButtonScale1;
	private Button mButtonScale2;
	private Button mButtonScale3;
	private Button mButtonScale4;
	private Button mButtonScale5;
	private Button mButtonScale6;
	private Button mButtonScale7;

	/**
	 * When true, changeFilter ends with a perspective crop to the corners set in mImgViewCrop.
	 */
	private boolean mCut;
	private Filter mFilterValue;
	private Scale mScaleValue;
	private ProgressBar mProgressBar;
	private ImageProcessing mImageProcessing;
	/**
	 * Set when the user asks to leave while compression is still running; onTaskCompleted then
	 * returns the result and finishes.
	 */
	private boolean mValid = false;

	private ProgressDialog mProgressDialog;
	/**
	 * Becomes true after the first uncancelled compression run; until then valid() does nothing,
	 * so back and home are ignored.
	 */
	private boolean imageProcessOnce;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.activity_filter);

		// On a fresh start the launch extras take the place of saved state, so the activity
		// expects to be started with the intent from newInstance.
		if (pSavedInstanceState == null) {
			pSavedInstanceState = getIntent().getExtras();
		}

		mFilename = (String) pSavedInstanceState.getSerializable(EXTRA_FILENAME);
		mFilterValue = (Filter) pSavedInstanceState.getSerializable(EXTRA_FILTER);
		mScaleValue = (Scale) pSavedInstanceState.getSerializable(EXTRA_SCALE);

		// Missing values fall back to the same defaults the two-argument newInstance uses.
		if (mFilterValue == null) {
			mFilterValue = Filter.ORIGINAL;
		}

		if (mScaleValue == null) {
			mScaleValue = Scale.SCALE4;
		}

		mImgViewCrop = findViewById(R.id.crop_image);
		mProgressBar = findViewById(R.id.prescription_progressBar);
		mProgressDialog = new ProgressDialog(this);

		mFilterRelativeLayout = findViewById(R.id.filter_relative_layout);
		mScaleLinearLayout = findViewById(R.id.scale_linear_layout);
		mImageButtonCrop = findViewById(R.id.image_button_crop);
		mImageButtonFilter = findViewById(R.id.image_button_filter);
		mButtonFilterOriginal = findViewById(R.id.button_filter_original);
		mTextViewFilterOriginal = findViewById(R.id.text_view_filter_original);
		mButtonFilterThreshold = findViewById(R.id.button_filter_threshold);
		mTextViewFilterThreshold = findViewById(R.id.text_view_filter_threshold);
		mButtonFilterGrey = findViewById(R.id.button_filter_grey);
		mTextViewFilterGrey = findViewById(R.id.text_view_filter_grey);
		mButtonScale1 = findViewById(R.id.button_scale_1);
		mButtonScale2 = findViewById(R.id.button_scale_2);
		mButtonScale3 = findViewById(R.id.button_scale_3);
		mButtonScale4 = findViewById(R.id.button_scale_4);
		mButtonScale5 = findViewById(R.id.button_scale_5);
		mButtonScale6 = findViewById(R.id.button_scale_6);
		mButtonScale7 = findViewById(R.id.button_scale_7);

		mImgViewCrop.setmCallback(this);
		mImgViewCrop.setScaleType(ImageView.ScaleType.FIT_XY);
		mImgViewCrop.setRadiusSmallCircle((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		mImgViewCrop.setRadiusCircle((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mImgViewCrop.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

		// Waits for the first layout because detection, the preview and crop() all need the crop
		// view's real width and height; the listener removes itself so this runs once.
		mImgViewCrop.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mImgViewCrop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						mCut = false;
						selectFilter();
						selectFilterValue();

						// initDebug tries the OpenCV library bundled with the app; if that fails,
						// the OpenCV Manager service is asked to load it and calls back later. In
						// the bundled case the callback runs right here on the UI thread.
						if (!OpenCVLoader.initDebug()) {
							OpenCVLoader.initAsync("3.4.3", FilterActivity.this, getLoaderCallback());
						} else {
							getLoaderCallback().onManagerConnected(LoaderCallbackInterface.SUCCESS);
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		getMenuInflater().inflate(R.menu.menu_filter, pMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Confirming the delete finishes without calling setResult, so the caller receives
			// RESULT_CANCELED and no filename; the source file is not removed on this path.
			case R.id.action_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterActivity.this);
				builder.setMessage(R.string.filter_label_delete_alert_message)
						.setPositiveButton(R.string._yes, (dialog, id) -> finish())
						.setNegativeButton(R.string._no, null);

				builder.show();
				return true;

			case android.R.id.home:
				valid();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		valid();
	}

	/**
	 * Hands back the compressed file if the current run has finished; otherwise it blocks the UI
	 * behind a dialog and lets onTaskCompleted finish once the run ends.
	 */
	private void valid() {
		if (imageProcessOnce) {
			if (mImageProcessing.getStatus() == AsyncTask.Status.FINISHED) {
				// The source photo is removed only when a result is actually returned.
				File file = new File(getFilesDir(), mFilename);

				if (file.exists()) {
					file.delete();
				}

				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_FILENAME, mFilenameCompress);

				Intent result = new Intent();
				result.putExtras(bundle);
				setResult(RESULT_OK, result);
				finish();
			} else {
				mValid = true;

				disableButton();

				// A new dialog replaces the field; ImageProcessing reads mProgressDialog on each
				// progress update, so its updates reach the dialog shown here.
				mProgressDialog = new ProgressDialog(FilterActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getString(R.string.filter_dialog_compress));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMax(100);
				mProgressDialog.show();
			}
		}
	}

	/**
	 * Synchronized because preview tasks and the compression task call it from different threads;
	 * whichever arrives first builds the cache and the others wait for it.
	 */
	private synchronized Mat loadOriginal() {
		if (mOriginal != null) {
			return mOriginal.clone();
		}

		mOriginal = Imgcodecs.imread(new File(getFilesDir(), mFilename).getAbsolutePath());

		// Auto levels run while the image is still in imread's BGR order, which is what the
		// BGR-to-gray step inside expects; clipping is 1%, so 0.5% at each end.
		adjustBrightnessAndContrastAuto(mOriginal, mOriginal, 1.0f);
		// Utils.matToBitmap treats three channels as RGB, so the channel swap here makes the
		// previews show the right colours.
		Imgproc.cvtColor(mOriginal, mOriginal, Imgproc.COLOR_BGR2RGB);

		// Landscape images are turned 90 degrees so every later step works on a portrait image.
		if (mOriginal.width() > mOriginal.height()) {
			mOriginal = rotate(mOriginal, 90.0);
		}

		return mOriginal.clone();
	}

	/**
	 * Only the first call uses the size arguments; later calls return the cached copy even if the
	 * view size has changed.
	 */
	private synchronized Mat loadOriginalSampledSize(int pWidth, int pHeight) {
		if (mOriginalSampledSize != null) {
			return mOriginalSampledSize.clone();
		}

		mOriginalSampledSize = loadOriginal();
		mOriginalSampledSize = resize(mOriginalSampledSize, pWidth, pHeight);

		return mOriginalSampledSize.clone();
	}

	/**
	 * @param pSrc Image source
	 * @param pDst Automatic contrast and brightness adjustment target.
	 */
	private void adjustBrightnessAndContrastAuto(Mat pSrc, Mat pDst, float clipHistPercent) {
		// Stretches the grey levels so that the darkest and brightest clipHistPercent of pixels
		// (half at each end) saturate and the rest spans 0 to 255. Example: 1,000,000 pixels with
		// clip 1 give 5,000 pixels per wing; if the cuts land at 20 and 220, alpha is 255/200 =
		// 1.275 and beta is -25.5, so 20 maps to 0, 220 to 255, and values outside saturate.
		Mat gray = Mat.zeros(pSrc.size(), CvType.CV_8UC1);

		// Convert to gray scale:
		if (pSrc.type() == CvType.CV_8UC1) {
			gray = pSrc;
		} else if (pSrc.type() == CvType.CV_8UC3) {
			Imgproc.cvtColor(pSrc, gray, Imgproc.COLOR_BGR2GRAY);
		} else if (pSrc.type() == CvType.CV_8UC4) {
			Imgproc.cvtColor(pSrc, gray, Imgproc.COLOR_BGRA2GRAY);
		}

		// Calculate grayscale histogram
		Core.MinMaxLocResult result;
		// A clip of zero uses the plain minimum and maximum of the grey image.
		if (clipHistPercent == 0F) {
			// keep full available range
			result = Core.minMaxLoc(gray);
		} else {
			Mat hist = new Mat();
			int histSize = 256;
			MatOfInt _histSize = new MatOfInt(histSize);

			// The upper bound 256 is exclusive, so the 256 bins hold one grey level each, 0 to
			// 255.
			MatOfFloat _histRange = new MatOfFloat(0f, 256);

			MatOfInt _channels = new MatOfInt(0);

			// Calculate histogram
			Imgproc.calcHist(Collections.singletonList(gray), _channels, new Mat(), hist, _histSize, _histRange);

			float[] histogram = new float[(int) (hist.total() * hist.channels())];
			hist.get(0, 0, histogram);

			// Calculate cumulative distribution from histogram
			float[] accumulator = new float[histSize];
			// Running sum: accumulator[i] counts the pixels with grey level at most i, and its
			// last entry equals the pixel count.
			accumulator[0] = histogram[0];
			for (int i = 1; i < histSize; i++) {
				accumulator[i] = accumulator[i - 1] + histogram[i];
			}

			// Locate points to clip
			float max = accumulator[accumulator.length - 1];
			// Turns the percentage into a pixel count, then halves it so each end of the histogram
			// loses the same share.
			clipHistPercent *= max / 100.0; // make percent as absolute
			clipHistPercent /= 2.0; // left and right wings
			// Locate left cut
			double minimumGray = 0;
			// Left cut: the first level whose running count reaches the wing size.
			while (accumulator[(int) minimumGray] < clipHistPercent) {
				++minimumGray;
			}

			// Locate right cut
			double maximumGray = histSize - 1;
			// Right cut: walks down from 255 past every level whose running count is still within
			// the top wing.
			while (accumulator[(int) maximumGray] >= (max - clipHistPercent)) {
				--maximumGray;
			}
			result = new Core.MinMaxLocResult();
			result.minVal = minimumGray;
			result.maxVal = maximumGray;
		}

		// Current range:
		double inputRange = result.maxVal - result.minVal;

		// Example: cuts at 50 and 200 give alpha 1.7 and beta -85, so 50 maps to 0 and 200 to 255.
		double alpha = 255 / inputRange; // Alpha expands current range to histSize range
		double beta = -result.minVal * alpha; // Beta shifts current range so that minimumGray will go to 0

		pSrc.convertTo(pDst, -1, alpha, beta);

		// For four-channel input, the alpha channel (index 3) is copied back from the source so
		// transparency is not stretched with the colours.
		if (pDst.type() == CvType.CV_8UC4) {
			MatOfInt src = new MatOfInt(3, 3);
			Core.mixChannels(Collections.singletonList(pSrc), Collections.singletonList(pDst), src);
		}
	}

	private Mat rotate(Mat pMat, double pAngle) {
		Log.i("ContentValues", "               +---------------------------------- Rotation de l'image de " + String.format("%.2f", pAngle) + " \u00b0 ");
		Log.i("ContentValues", "               |");

		// The new canvas is the bounding box of the rotated image. At 90 degrees cos is about 0
		// and sin 1, so a 4000x3000 image gets a 3000x4000 canvas.
		double rad = Math.toRadians(pAngle);
		double absCos = Math.abs(Math.cos(rad));
		double absSin = Math.abs(Math.sin(rad));

		double w = (int) (pMat.width() * absCos + pMat.height() * absSin);
		double h = (int) (pMat.width() * absSin + pMat.height() * absCos);
		// A negative angle turns the image clockwise about its centre, which is then moved to the
		// new canvas's centre. warpAffine writes back into pMat, which is returned.
		Mat rotationMat = Imgproc.getRotationMatrix2D(new Point(pMat.width() / 2D, pMat.height() / 2D), -pAngle, 1);
		// Adds half the size difference to the translation so the old centre lands on the new one;
		// for 4000x3000 turned to 3000x4000 the shifts are -500 in x and +500 in y.
		rotationMat.put(0, 2, rotationMat.get(0, 2)[0] + (w - pMat.width()) / 2);
		rotationMat.put(1, 2, rotationMat.get(1, 2)[0] + (h - pMat.height()) / 2);
		Imgproc.warpAffine(pMat, pMat, rotationMat, new Size(w, h), Imgproc.INTER_LINEAR + Imgproc.WARP_FILL_OUTLIERS);

		return pMat;
	}

	/**
	 * Only shrinks, keeping the aspect ratio, with the smaller of the two ratios; a zero limit
	 * means no limit. Example: 3000x4000 into 1080x1584 gives ratios 0.36 and 0.396, so the result
	 * is 1080x1440. When nothing changes the same Mat is returned, not a copy.
	 */
	private Mat resize(Mat pOrigin, int pWidth, int pHeight) {
		if (pWidth == 0 || pHeight == 0) {
			return pOrigin;
		}

		float widthScale = ((float) pWidth) / ((float) pOrigin.width());
		float heightScale = ((float) pHeight) / ((float) pOrigin.height());

		if (widthScale >= 1F && heightScale >= 1F) {
			return pOrigin;
		}

		float scale = Math.min(widthScale, heightScale);

		Mat dst = new Mat();
		Imgproc.resize(pOrigin, dst, new Size(pOrigin.width() * scale, pOrigin.height() * scale));

		return dst;
	}

	private BaseLoaderCallback getLoaderCallback() {
		return new BaseLoaderCallback(this) {
			@Override
			public void onManagerConnected(int status) {
				switch (status) {
					case LoaderCallbackInterface.SUCCESS:
						// The sampled copy feeds the background detection and thumbnails, while
						// the full image is filtered, shrunk to the view and shown at once; then
						// the first compression run starts. Any other status goes to
						// BaseLoaderCallback's default handling.
						Mat toDisplay = loadOriginalSampledSize(mImgViewCrop.getWidth(), mImgViewCrop.getHeight());

						displayProcess(toDisplay);

						Mat filteredMat = loadOriginal();
						filteredMat = changeFilter(filteredMat);
						filteredMat = resize(filteredMat, mImgViewCrop.getWidth(), mImgViewCrop.getHeight());
						displayMat(filteredMat);

						mImageProcessing = new ImageProcessing(FilterActivity.this);
						mImageProcessing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					default:
						super.onManagerConnected(status);
				}
			}
		};
	}

	public static Intent newInstance(Context pContext, String pFilename) {
		return newInstance(pContext, pFilename, Filter.ORIGINAL, Scale.SCALE4);
	}

	public static Intent newInstance(Context pContext, String pFilename, Filter pFilterValue, Scale pScaleValue) {
		Intent intent = new Intent(pContext, FilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_FILENAME, pFilename);
		bundle.putSerializable(EXTRA_FILTER, pFilterValue);
		bundle.putSerializable(EXTRA_SCALE, pScaleValue);
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * Runs on AsyncTask's serial executor, as filter() does, so preview tasks run one after
	 * another, while ImageProcessing runs on the thread pool alongside them.
	 */
	private void displayProcess(Mat pToDisplay) {
		AsyncTask<Void, Void, Mat> asyncTask = new AsyncTask<Void, Void, Mat>() {
			private List<Bitmap> thumbnails;
			private List<Point> square;

			@Override
			protected void onPreExecute() {
				disableButton();
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Mat doInBackground(Void... pVoids) {
				// createThumbnails and the detectors write only to their own copies, so pToDisplay
				// reaches onPostExecute unchanged.
				thumbnails = createThumbnails(pToDisplay);

				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "detect");
				FirebaseAnalytics.getInstance(FilterActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

				// Edge-based quadrilateral detection is tried first; the bright low-saturation
				// region search is the fallback, and each outcome is logged as its own analytics
				// event.
				square = detectSquare(pToDisplay);

				if (square == null) {
					square = detectWhite(pToDisplay);

					if (square != null) {
						bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "detect white");
						FirebaseAnalytics.getInstance(FilterActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				} else {
					bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "detect square");
					FirebaseAnalytics.getInstance(FilterActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				}

				return pToDisplay;
			}

			@Override
			protected void onPostExecute(Mat pToDisplay) {
				// The indices follow createThumbnails' order: original, threshold, grey.
				mButtonFilterOriginal.setImageBitmap(thumbnails.get(0));
				mButtonFilterThreshold.setImageBitmap(thumbnails.get(1));
				mButtonFilterGrey.setImageBitmap(thumbnails.get(2));

				// Detected corners are in the sampled image's pixels; with no detection the view
				// places its own default corners.
				if (square != null) {
					mImgViewCrop.setPoints(square);
				} else {
					mImgViewCrop.setDefautPoints();
				}

				mImgViewCrop.invalidate();

				mProgressBar.setVisibility(View.GONE);
				enableButton();

			}
		};

		asyncTask.execute();
	}

	/**
	 * Rebuilds the preview from the full-resolution original with the current filter, scale and
	 * crop, then gives the result to the callback on the UI thread; buttons stay disabled until
	 * then.
	 */
	private void filter(final FilterCallback pFilterCallback) {
		AsyncTask<Void, Void, Mat> asyncTask = new AsyncTask<Void, Void, Mat>() {
			private int width;
			private int height;

			@Override
			protected void onPreExecute() {
				disableButton();
				mProgressBar.setVisibility(View.VISIBLE);

				// A running compression is cancelled. Its cancel path calls onTaskCanceled, which
				// starts a fresh run, so the saved file follows the new filter, scale or crop. One
				// that has already done its work cannot be cancelled, so a fresh run starts here.
				if (mImageProcessing == null || mImageProcessing.getStatus() != AsyncTask.Status.RUNNING
						|| !mImageProcessing.cancel(true)) {
					mImageProcessing = new ImageProcessing(FilterActivity.this);
					mImageProcessing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				width = mImgViewCrop.getWidth();
				height = mImgViewCrop.getHeight();
			}

			@Override
			protected Mat doInBackground(Void... pVoids) {
				// loadOriginal returns a clone, so changeFilter's in-place changes cannot reach
				// the cache.
				Mat filteredMat = loadOriginal();

				return changeFilter(filteredMat);
			}

			@Override
			protected void onPostExecute(Mat pFiltedBitmap) {
				mProgressBar.setVisibility(View.GONE);
				pFilterCallback.onFilterCompleted(pFiltedBitmap);
				enableButton();
			}
		};

		asyncTask.execute();
	}

	@Override
	public void onTaskCompleted() {
		// Acts only if valid() is waiting; a run that ends while the user is still editing just
		// enables the result.
		if (mValid) {
			mProgressDialog.dismiss();
			new File(getFilesDir(), mFilename).delete();
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_FILENAME, mFilenameCompress);

			Intent result = new Intent();
			result.putExtras(bundle);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Called when image processing is cancelled: restarts it.
	 */
	@Override
	public void onTaskCanceled() {
		// Called from ImageProcessing's worker thread; replacing the field makes valid() and
		// filter() check the new run.
		mImageProcessing = new ImageProcessing(FilterActivity.this);
		mImageProcessing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Looks for a convex quadrilateral with nearly right angles in each colour channel, using
	 * Canny edges and a fixed threshold, then returns the biggest one covering more than 20% of
	 * the image, or null.
	 */
	private List<Point> detectSquare(Mat src) {
		Mat blurred = new Mat();

		// A 9-pixel median blur removes fine texture so the contours follow large shapes such as
		// page edges.
		Imgproc.medianBlur(src, blurred, 9);

		Mat gray0 = new Mat(blurred.size(), CvType.CV_8UC1);
		Mat gray = gray0.clone();

		List<Mat> srcList = new ArrayList<>();
		srcList.add(blurred);

		List<Mat> grayList = new ArrayList<>();
		grayList.add(gray0);

		ArrayList<MatOfPoint> squares = new ArrayList<>();

		// List of detected contours
		ArrayList<MatOfPoint> contours = new ArrayList<>();

		// For 3 channels:
		for (int channel = 0; channel < 3; ++channel) {
			// Copies one colour channel (0, 1 or 2) of blurred into the single-channel gray0.
			int fromTo[] = {channel, 0};
			MatOfInt fromToMat = new MatOfInt(fromTo);
			Core.mixChannels(srcList, grayList, fromToMat);

			for (int l = 0; l < 2; ++l) {

				if (l == 0) {
					double lowThresh = 75;
					double highThresh = 200;
					int kernelSize = 3;

					// Canny with thresholds 75 and 200; the dilation with an empty kernel uses
					// OpenCV's default 3x3 element and closes small gaps in the edges.
					Imgproc.Canny(gray0, gray, lowThresh, highThresh, kernelSize, false);

					Mat element = new Mat();
					Imgproc.dilate(gray, gray, element, new Point(-1, -1), 1);

				} else {
					// For l == 1 the threshold is 255 * 2 / 2 = 255, so only pixels at full 255 in
					// this channel become foreground.
					Core.compare(gray0, new Mat(gray0.size(), gray0.type(), new Scalar((float) (255 * (l + 1)) / 2)), gray, Core.CMP_GE);
				}

				Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

				MatOfPoint2f approx = new MatOfPoint2f();

				// Test contours
				for (MatOfPoint cnt : contours) {
					MatOfPoint2f curve = new MatOfPoint2f(cnt.toArray());

					// Simplifying with a tolerance of 2% of the perimeter turns a page outline
					// with small wobbles into four vertices.
					double approxDistance = Imgproc.arcLength(curve, true) * 0.02;
					Imgproc.approxPolyDP(curve, approx, approxDistance, true);

					MatOfPoint approxf1 = new MatOfPoint(approx.toArray());

					Point[] points = approx.toArray();

					// Convex Hull test
					if (points.length == 4 && Math.abs(Imgproc.contourArea(approx)) > 1000 && Imgproc.isContourConvex(approxf1)) {
						double maxCosine = 0;

						// j = 2, 3 and 4 measure the corners at vertices 1, 2 and 3, each between
						// its two neighbours.
						for (int j = 2; j < 5; ++j) {
							double cosine = Math.abs(angle(points[j % 4], points[j - 2], points[j - 1]));
							maxCosine = Math.max(maxCosine, cosine);
						}

						// Check angles
						if (maxCosine < 0.3D) {
							squares.add(approxf1);
						}
					}
				}
			}
		}

		return largestSquare(squares, src);
	}

	/**
	 * @param src the source Mat
	 * @return a points list circle the object on the src Mat
	 */
	private List<Point> detectWhite(Mat src) {
		// Marks pixels whose HSV saturation is at most 38 and value at least 170 on OpenCV's 0 to
		// 255 scale, across the full 0 to 180 hue range. The outlines of these regions go to
		// largestSquare.
		Mat mask = new Mat(src.size(), 0);

		Imgproc.medianBlur(src, mask, 3);
		Imgproc.cvtColor(mask, mask, Imgproc.COLOR_RGB2HSV);

		Core.inRange(mask, new Scalar(0, 0, 170, 0), new Scalar(180, 38, 255, 1), mask);

		ArrayList<MatOfPoint> contours = new ArrayList<>();
		Mat hierarchy = new Mat();

		Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

		hierarchy.release();
		mask.release();

		return largestSquare(contours, src);
	}

	/**
	 * Search the largest square in the contours list
	 * @param contours the contours list to seek reactangles in
	 * @param source the Mat image
	 * @return the squares points if found otherwise null
	 */
	private List<Point> largestSquare(List<MatOfPoint> contours, Mat source) {
		// Sort in decreasing order by contourArea:
		Collections.sort(contours, (lhs, rhs) -> Double.compare(Imgproc.contourArea(rhs), Imgproc.contourArea(lhs)));

		// Test contours
		for (MatOfPoint cnt : contours) {
			// Skips contours covering 20% of the image or less; for 1080x1440 that is 311,040
			// pixels. The list is sorted by area, largest first, so every later contour is skipped
			// too.
			if (Imgproc.contourArea(cnt) <= source.size().width * source.size().height * 0.2) {
				continue;
			}

			MatOfPoint2f curve = new MatOfPoint2f(cnt.toArray());

			double approxDistance = Imgproc.arcLength(curve, true) * 0.02;

			MatOfPoint2f approx2f = new MatOfPoint2f();

			Imgproc.approxPolyDP(curve, approx2f, approxDistance, true);

			Point[] points = approx2f.toArray();

			// test the number of points of the square
			if (points.length == 4) {
				// Corners come in approxPolyDP's order, not top-left first; crop() orders them
				// later. The caller's list has already been sorted in place.
				return Arrays.asList(points);
			}
		}

		return null;
	}

	/**
	 * Cosine of the angle between the vectors pt0->pt1 and pt0->pt2.
	 */
	private double angle(Point pt1, Point pt2, Point pt0) {
		// The 1E-10 keeps the division finite when points coincide. Example: pt0 (0,0), pt1 (1,0),
		// pt2 (0,1) give a cosine of 0, a right angle.
		double dx1 = pt1.x - pt0.x;
		double dy1 = pt1.y - pt0.y;
		double dx2 = pt2.x - pt0.x;
		double dy2 = pt2.y - pt0.y;

		return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1E-10);
	}

	/**
	 * Builds three square thumbnails in a fixed order (original, threshold, grey) that
	 * displayProcess relies on; each is centre-cropped by extractThumbnail.
	 */
	private List<Bitmap> createThumbnails(Mat pMatToDisplay) {
		List<Bitmap> thumbnails = new ArrayList<>(3);

		// 66 units scaled by horizontal dpi over 160; at 320 dpi that gives 132 pixels.
		int thumbSize = Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 66);

		Bitmap bmp = Bitmap.createBitmap(pMatToDisplay.width(), pMatToDisplay.height(), Bitmap.Config.RGB_565);
		Utils.matToBitmap(pMatToDisplay, bmp);
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, thumbSize, thumbSize);
		thumbnails.add(thumbnail);

		bmp = Bitmap.createBitmap(pMatToDisplay.width(), pMatToDisplay.height(), Bitmap.Config.RGB_565);
		Mat filteredMat = pMatToDisplay.clone();
		threshold(filteredMat);
		Utils.matToBitmap(filteredMat, bmp);
		thumbnail = ThumbnailUtils.extractThumbnail(bmp, thumbSize, thumbSize);
		thumbnails.add(thumbnail);

		bmp = Bitmap.createBitmap(pMatToDisplay.width(), pMatToDisplay.height(), Bitmap.Config.RGB_565);
		filteredMat = pMatToDisplay.clone();
		grayscale(filteredMat);
		Utils.matToBitmap(filteredMat, bmp);
		thumbnail = ThumbnailUtils.extractThumbnail(bmp, thumbSize, thumbSize);
		thumbnails.add(thumbnail);

		return thumbnails;
	}

	/**
	 * Toggles crop mode and rebuilds the preview. FIT_CENTER shows the warped result at its own
	 * aspect ratio, while FIT_XY stretches the full image over the view so crop() can map corners
	 * by the ratio of view size to image size.
	 */
	public void onClickCrop(View pView) {
		FilterCallback filterCallback;
		if (mCut) {
			mCut = false;
			mImgViewCrop.setCut(false);

			filterCallback = pFilterdMat -> {
				mImgViewCrop.setScaleType(ImageView.ScaleType.FIT_XY);

				displayMat(pFilterdMat);
			};

			mImageButtonCrop.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_cut));
		} else {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "crop image");
			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			mCut = true;
			mImgViewCrop.setCut(true);

			filterCallback = filterdMat -> {
				mImgViewCrop.setScaleType(ImageView.ScaleType.FIT_CENTER);

				displayMat(filterdMat);
			};

			mImageButtonCrop.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_cancel));
		}

		filter(filterCallback);
	}

	/**
	 * The crop button is disabled while the filter and scale panels are visible, and enableButton
	 * keeps that rule.
	 */
	public void onClickDisplayFilterView(View pView) {
		if (mFilterRelativeLayout.getVisibility() == View.VISIBLE) {
			mFilterRelativeLayout.setVisibility(View.GONE);
			mScaleLinearLayout.setVisibility(View.GONE);
			mImgViewCrop.setFilter(false);
			mImageButtonCrop.setEnabled(true);
		} else {
			mFilterRelativeLayout.setVisibility(View.VISIBLE);
			mScaleLinearLayout.setVisibility(View.VISIBLE);
			mImgViewCrop.setFilter(true);
			mImageButtonCrop.setEnabled(false);
		}

		mImgViewCrop.invalidate();

		invalidateOptionsMenu();
	}

	public void onClickOriginal(View pView) {
		onClickFilter(pView, Filter.ORIGINAL);
	}

	public void onClickThreshold(View pView) {
		onClickFilter(pView, Filter.BLACK_WHITE);
	}

	public void onClickGrayShade(View pView) {
		onClickFilter(pView, Filter.GREYSCALE);
	}

	/**
	 * The filter and its highlight change only when a different filter is picked, so tapping the
	 * current one just logs the event.
	 */
	public void onClickFilter(View pView, Filter pFilterValue) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "filter action");
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		if (mFilterValue != pFilterValue) {
			// Unselect must run while mFilterValue still holds the old filter, because both
			// helpers switch on that field.
			unselectFilter();
			mFilterValue = pFilterValue;
			selectFilter();

			FilterCallback filterCallback = pFilterdMat -> displayMat(pFilterdMat);
			filter(filterCallback);
		}
	}

	public void onClickValue1(View pView) {
		onClickValue(pView, Scale.SCALE1);
	}

	public void onClickValue2(View pView) {
		onClickValue(pView, Scale.SCALE2);
	}

	public void onClickValue3(View pView) {
		onClickValue(pView, Scale.SCALE3);
	}

	public void onClickValue4(View pView) {
		onClickValue(pView, Scale.SCALE4);
	}

	public void onClickValue5(View pView) {
		onClickValue(pView, Scale.SCALE5);
	}

	public void onClickValue6(View pView) {
		onClickValue(pView, Scale.SCALE6);
	}

	public void onClickValue7(View pView) {
		onClickValue(pView, Scale.SCALE7);
	}


	/**
	 * Same pattern as onClickFilter: unhighlight the old scale, store the new one, highlight it,
	 * then rebuild the preview.
	 */
	private void onClickValue(View pView, Scale pScale) {
		if (mScaleValue != pScale) {
			unselectFilterValue();
			this.mScaleValue = pScale;
			selectFilterValue();

			FilterCallback filterCallback = this::displayMat;
			filter(filterCallback);
		}
	}

	private void unselectFilter() {
		switch (mFilterValue) {
			case ORIGINAL:
				mButtonFilterOriginal.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				mTextViewFilterOriginal.setTextColor(getResources().getColor(R.color.white));
				break;
			case BLACK_WHITE:
				mButtonFilterThreshold.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				mTextViewFilterThreshold.setTextColor(getResources().getColor(R.color.white));
				break;
			case GREYSCALE:
				mButtonFilterGrey.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				mTextViewFilterGrey.setTextColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
		}
	}

	private void selectFilter() {
		switch (mFilterValue) {
			case ORIGINAL:
				mButtonFilterOriginal.setBackgroundResource(R.drawable.button_border_filter);
				mTextViewFilterOriginal.setTextColor(getResources().getColor(R.color.primary));
				break;
			case BLACK_WHITE:
				mButtonFilterThreshold.setBackgroundResource(R.drawable.button_border_filter);
				mTextViewFilterThreshold.setTextColor(getResources().getColor(R.color.primary));
				break;
			case GREYSCALE:
				mButtonFilterGrey.setBackgroundResource(R.drawable.button_border_filter);
				mTextViewFilterGrey.setTextColor(getResources().getColor(R.color.primary));
				break;
			default:
				break;
		}
	}

	private void unselectFilterValue() {
		switch (mScaleValue) {
			case SCALE1:
				mButtonScale1.setBackgroundColor(getResources().getColor(R.color.scale_1));
				break;
			case SCALE2:
				mButtonScale2.setBackgroundColor(getResources().getColor(R.color.scale_2));
				break;
			case SCALE3:
				mButtonScale3.setBackgroundColor(getResources().getColor(R.color.scale_3));
				break;
			case SCALE4:
				mButtonScale4.setBackgroundColor(getResources().getColor(R.color.scale_4));
				break;
			case SCALE5:
				mButtonScale5.setBackgroundColor(getResources().getColor(R.color.scale_5));
				break;
			case SCALE6:
				mButtonScale6.setBackgroundColor(getResources().getColor(R.color.scale_6));
				break;
			case SCALE7:
				mButtonScale7.setBackgroundColor(getResources().getColor(R.color.scale_7));
				break;
			default:
				break;
		}
	}

	private void selectFilterValue() {
		switch (mScaleValue) {
			case SCALE1:
				mButtonScale1.setBackgroundResource(R.drawable.button_border_scale_1);
				break;
			case SCALE2:
				mButtonScale2.setBackgroundResource(R.drawable.button_border_scale_2);
				break;
			case SCALE3:
				mButtonScale3.setBackgroundResource(R.drawable.button_border_scale_3);
				break;
			case SCALE4:
				mButtonScale4.setBackgroundResource(R.drawable.button_border_scale_4);
				break;
			case SCALE5:
				mButtonScale5.setBackgroundResource(R.drawable.button_border_scale_5);
				break;
			case SCALE6:
				mButtonScale6.setBackgroundResource(R.drawable.button_border_scale_6);
				break;
			case SCALE7:
				mButtonScale7.setBackgroundResource(R.drawable.button_border_scale_7);
				break;
			default:
				break;
		}
	}

	/**
	 * Works in place except for crop, which returns a new Mat, so callers must use the returned
	 * value. SCALE4 is the neutral level: it skips contrast for ORIGINAL and GREYSCALE but still
	 * sets the threshold constant for BLACK_WHITE.
	 */
	private Mat changeFilter(Mat pFilteredMat) {
		switch (mFilterValue) {
			case ORIGINAL:
				if (mScaleValue != Scale.SCALE4) {
					contrast(pFilteredMat);
				}
				break;
			case BLACK_WHITE:
				threshold(pFilteredMat);
				break;
			case GREYSCALE:
			default:
				grayscale(pFilteredMat);
				if (mScaleValue != Scale.SCALE4) {
					contrast(pFilteredMat);
				}
				break;
		}

		if (mCut) {
			pFilteredMat = crop(pFilteredMat);
		}

		return pFilteredMat;
	}


	private void grayscale(Mat pFilteredMat) {
		Imgproc.cvtColor(pFilteredMat, pFilteredMat, Imgproc.COLOR_BGR2GRAY);
	}

	/**
	 * Adaptive mean threshold over 15x15 blocks with constant C = 4 + 3 * scale, from 7 at SCALE1
	 * through 16 at SCALE4 to 25 at SCALE7. A pixel turns white when it exceeds the local mean
	 * minus C, so higher scales turn more pixels white.
	 */
	private void threshold(Mat pFilteredMat) {
		grayscale(pFilteredMat);
		Imgproc.adaptiveThreshold(pFilteredMat, pFilteredMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 4 + mScaleValue.getValue() * 3D);
	}

	/**
	 * Maps the four view corners to image pixels by the view-to-image ratio; in a 1080-wide view
	 * over a 3000-wide image, x = 540 becomes 1500.
	 */
	private Mat crop(Mat pFilteredBitmap) {
		Point topLeft = new Point((mImgViewCrop.getEdgePoints().get(0).x * pFilteredBitmap.width()) / mImgViewCrop.getWidth(),
				(mImgViewCrop.getEdgePoints().get(0).y * pFilteredBitmap.height()) / mImgViewCrop.getHeight());

		Point topRight = new Point((mImgViewCrop.getEdgePoints().get(1).x * pFilteredBitmap.width()) / mImgViewCrop.getWidth(),
				(mImgViewCrop.getEdgePoints().get(1).y * pFilteredBitmap.height()) / mImgViewCrop.getHeight());

		Point bottomRight = new Point((mImgViewCrop.getEdgePoints().get(2).x * pFilteredBitmap.width()) / mImgViewCrop.getWidth(),
				(mImgViewCrop.getEdgePoints().get(2).y * pFilteredBitmap.height()) / mImgViewCrop.getHeight());

		Point bottomLeft = new Point((mImgViewCrop.getEdgePoints().get(3).x * pFilteredBitmap.width()) / mImgViewCrop.getWidth(),
				(mImgViewCrop.getEdgePoints().get(3).y * pFilteredBitmap.height()) / mImgViewCrop.getHeight());

		// The diagonals cross inside a convex quadrilateral, so two consecutive corners above this
		// point form the top edge, whichever way the corners were dragged.
		Point intersection = intersectionOfLineFrom(topLeft, bottomRight, topRight, bottomLeft);

		List<Point> sortedPoints;
		// The sequence is rotated so the top pair comes first; orderOfPoint then yields top-left,
		// top-right, bottom-right, bottom-left.
		if (topLeft.y < intersection.y && topRight.y < intersection.y) {
			sortedPoints = orderOfPoint(topLeft, topRight, bottomRight, bottomLeft);
		} else if (topRight.y < intersection.y && bottomRight.y < intersection.y) {
			sortedPoints = orderOfPoint(topRight, bottomRight, bottomLeft, topLeft);
		} else if (bottomRight.y < intersection.y && bottomLeft.y < intersection.y) {
			sortedPoints = orderOfPoint(bottomRight, bottomLeft, topLeft, topRight);
		} else {
			sortedPoints = orderOfPoint(bottomLeft, topLeft, topRight, bottomRight);
		}

		int widthA = (int) (Math.sqrt(Math.pow((sortedPoints.get(0).x - sortedPoints.get(1).x), 2) + Math.pow((sortedPoints.get(0).y - sortedPoints.get(1).y), 2)));
		int widthB = (int) (Math.sqrt(Math.pow((sortedPoints.get(2).x - sortedPoints.get(3).x), 2) + Math.pow((sortedPoints.get(2).y - sortedPoints.get(3).y), 2)));

		int heightA = (int) (Math.sqrt(Math.pow((sortedPoints.get(0).x - sortedPoints.get(3).x), 2) + Math.pow((sortedPoints.get(0).y - sortedPoints.get(3).y), 2)));
		int heightB = (int) (Math.sqrt(Math.pow((sortedPoints.get(1).x - sortedPoints.get(2).x), 2) + Math.pow((sortedPoints.get(1).y - sortedPoints.get(2).y), 2)));

		// The output uses the shorter of each pair of opposite edges; a top edge of 1000 and a
		// bottom edge of 980 give a width of 980.
		int width = widthA < widthB ? widthA : widthB;
		int height = heightA < heightB ? heightA : heightB;

		Mat srcMat = Converters.vector_Point2f_to_Mat(sortedPoints);

		List<Point> dest = new ArrayList<>();
		dest.add(new Point(0D, 0D));
		dest.add(new Point(width, 0D));
		dest.add(new Point(width, height));
		dest.add(new Point(0D, height));

		Mat dstMat = Converters.vector_Point2f_to_Mat(dest);
		Mat perspectiveTransform = Imgproc.getPerspectiveTransform(srcMat, dstMat);

		Size size = new Size(width, height);
		Scalar scalar = new Scalar(1D);
		Mat dst = new Mat();

		// Warps the quadrilateral onto an upright width x height rectangle; pixels mapped from
		// outside the source get the constant 1.
		Imgproc.warpPerspective(pFilteredBitmap, dst, perspectiveTransform, size, Imgproc.INTER_LINEAR + Imgproc.WARP_FILL_OUTLIERS, Core.BORDER_CONSTANT, scalar);

		return dst;
	}

	private void contrast(Mat pMat) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "scale action");
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		// Multiplies every pixel by a gain with no offset and saturates at 255, so SCALE1 darkens
		// to 60%, SCALE3 keeps values, and SCALE7 takes 150 to 255 instead of 270.
		switch (mScaleValue) {
			case SCALE1:
				pMat.convertTo(pMat, -1, 0.6D, 0D);
				break;
			case SCALE2:
				pMat.convertTo(pMat, -1, 0.8D, 0D);
				break;
			case SCALE3:
				pMat.convertTo(pMat, -1, 1D, 0D);
				break;
			// including SCALE4 case
			case SCALE5:
				pMat.convertTo(pMat, -1, 1.4D, 0D);
				break;
			case SCALE6:
				pMat.convertTo(pMat, -1, 1.6D, 0D);
				break;
			case SCALE7:
				pMat.convertTo(pMat, -1, 1.8D, 0D);
				break;
			default:
				break;
		}
	}

	private void disableButton() {
		mImageButtonCrop.setEnabled(false);
		mImageButtonFilter.setEnabled(false);
		mButtonFilterOriginal.setEnabled(false);
		mButtonFilterThreshold.setEnabled(false);
		mButtonFilterGrey.setEnabled(false);

		mButtonScale1.setEnabled(false);
		mButtonScale2.setEnabled(false);
		mButtonScale3.setEnabled(false);
		mButtonScale4.setEnabled(false);
		mButtonScale5.setEnabled(false);
		mButtonScale6.setEnabled(false);
		mButtonScale7.setEnabled(false);
	}

	private void enableButton() {
		// The crop button is enabled only when both panels are hidden, matching
		// onClickDisplayFilterView.
		if (mFilterRelativeLayout.getVisibility() != View.VISIBLE && mScaleLinearLayout.getVisibility() != View.VISIBLE) {
			mImageButtonCrop.setEnabled(true);
		}
		mImageButtonFilter.setEnabled(true);
		mButtonFilterOriginal.setEnabled(true);
		mButtonFilterThreshold.setEnabled(true);
		mButtonFilterGrey.setEnabled(true);

		mButtonScale1.setEnabled(true);
		mButtonScale2.setEnabled(true);
		mButtonScale3.setEnabled(true);
		mButtonScale4.setEnabled(true);
		mButtonScale5.setEnabled(true);
		mButtonScale6.setEnabled(true);
		mButtonScale7.setEnabled(true);
	}

	@Override
	public void croppable(Boolean pCroppable) {
		if (pCroppable) {
			mImageButtonCrop.setEnabled(true);
		} else {
			mImageButtonCrop.setEnabled(false);
		}
	}

	@Override
	public void undisplay() {
		if (mFilterRelativeLayout.getVisibility() == View.VISIBLE) {
			mFilterRelativeLayout.setVisibility(View.GONE);
			mScaleLinearLayout.setVisibility(View.GONE);
			mImgViewCrop.setFilter(false);
			mImageButtonCrop.setEnabled(true);

			mImgViewCrop.invalidate();

			invalidateOptionsMenu();
		}
	}

	private Point intersectionOfLineFrom(Point point1, Point point2, Point point3, Point point4) {
		// d is the cross product of the two line directions and u is the position along the first
		// line. Example: (0,0)-(2,2) and (2,0)-(0,2) give d = 8 and u = 0.5, so the point is
		// (1,1).
		Double d = ((point2.x - point1.x) * (point4.y - point3.y)) - ((point2.y - point1.y) * (point4.x - point3.x));

		Double u = (((point3.x - point1.x) * (point4.y - point3.y)) - ((point3.y - point1.y) * (point4.x - point3.x))) / d;

		return new Point(point1.x + (u * (point2.x - point1.x)), point1.y + (u * (point2.y - point1.y)));
	}

	private List<Point> orderOfPoint(Point a, Point b, Point c, Point d) {
		List<Point> sortedPoints = new ArrayList<>();

		// The top pair is ordered left to right and the bottom pair right to left, giving a
		// clockwise sequence from top-left.
		if (a.x > b.x) {
			sortedPoints.add(b);
			sortedPoints.add(a);
		} else {
			sortedPoints.add(a);
			sortedPoints.add(b);
		}

		if (c.x > d.x) {
			sortedPoints.add(c);
			sortedPoints.add(d);
		} else {
			sortedPoints.add(d);
			sortedPoints.add(c);
		}

		return sortedPoints;
	}

	private void displayMat(Mat pMatToDisplay) {
		// matToBitmap accepts the one-channel results of the grey and threshold filters as well as
		// three-channel RGB.
		Bitmap bmp = Bitmap.createBitmap(pMatToDisplay.width(), pMatToDisplay.height(), Bitmap.Config.RGB_565);
		Utils.matToBitmap(pMatToDisplay, bmp);
		mImgViewCrop.setImageBitmap(bmp);
	}

	private interface FilterCallback {
		void onFilterCompleted(Mat pFiltedBitmap);
	}

	enum Filter {
		ORIGINAL, BLACK_WHITE, GREYSCALE
	}

	enum Scale {
		/**
		 * The number sets the threshold constant in threshold(); the constant itself, not the
		 * number, picks the contrast gain.
		 */
		SCALE1(1), SCALE2(2), SCALE3(3), SCALE4(4), SCALE5(5), SCALE6(6), SCALE7(7);

		private final int value;

		Scale(int pValue) {
			value = pValue;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "ScaleValue{" +
					"value=" + value +
					'}';
		}
	}

	/**
	 * Produces the file that is returned: the full-resolution image with the current filter, scale
	 * and crop, shrunk to fit the configured size and written as a JPEG near the weight limit.
	 * Progress goes to mProgressDialog at 10, 20, then 30 plus 10 per write.
	 */
	private class ImageProcessing extends AsyncTask<Void, Void, Void> {
		private ImageProcessingCompleted listener;

		ImageProcessing(ImageProcessingCompleted pListener) {
			listener = pListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setProgress(0);
		}

		@Override
		protected Void doInBackground(Void... pVoids) {
			// A cancelled run restarts through onTaskCanceled at each checkpoint, so a new run
			// always follows the latest settings. AsyncTask skips onPostExecute for a cancelled
			// task, so only a run that completes reports back.
			if (this.isCancelled()) {
				listener.onTaskCanceled();
				return null;
			}

			Mat imgToCompress = loadOriginal();
			ThuitParamsBeans params = mEnvironment.getParams();

			mProgressDialog.setProgress(10);

			if (this.isCancelled() || imgToCompress == null) {
				listener.onTaskCanceled();
				return null;
			}

			// The filter, scale, mCut and crop corners are read now, so a change after this point
			// is seen only by the run that filter() starts.
			imgToCompress = changeFilter(imgToCompress);
			imgToCompress = resize(imgToCompress, params.getPrescriptionWidth(), params.getPrescriptionHeight());

			mProgressDialog.setProgress(20);

			mFilenameCompress = String.format("%s.jpeg", UUID.randomUUID().toString());

			if (this.isCancelled()) {
				listener.onTaskCanceled();
				return null;
			}

			compress(imgToCompress, new File(getFilesDir(), mFilenameCompress), this);

			if (this.isCancelled()) {
				listener.onTaskCanceled();
				return null;
			}

			return null;
		}

		/**
		 * Binary search on JPEG quality for a file between 90% and 100% of the weight limit. With
		 * a limit of 500,000 bytes the target is 450,000 to 500,000. From quality 50, a
		 * 600,000-byte file sets the upper bound to 50 and tries 25; a 300,000-byte file there
		 * tries 25 + round(12.5) = 38.
		 */
		private void compress(Mat pFilteredMat, File pFilename, AsyncTask<Void, Void, Void>pValidAsync) {
			if (mFilterValue == Filter.ORIGINAL) {
				// Only the colour filter still has three channels; swapping back restores the BGR
				// order imwrite expects.
				Imgproc.cvtColor(pFilteredMat, pFilteredMat, Imgproc.COLOR_BGR2RGB);
			}

			float percentage = 0.9F;
			int weightMax = mEnvironment.getParams().getPrescriptionWeightMax();
			int weightMin = (int) (percentage * weightMax);
			long size;
			int qualityTemp = 50;
			int count = 0;
			int qualityMin = 0;
			int qualityMax = 100;

			// Binary search on the JPEG quality until the file weight fits the allowed range
			do {
				// Returning early keeps whatever the last write left on disk; the caller's next
				// cancel check then restarts the run.
				if (pValidAsync.isCancelled()) {
					return;
				}

				mProgressDialog.setProgress(30 + count++ * 10);

				MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, qualityTemp);
				Imgcodecs.imwrite(pFilename.getAbsolutePath(), pFilteredMat, params);

				size = pFilename.length();
				// A file inside the window changes neither bound, which ends the loop.
				if (size > weightMax) {
					qualityMax = qualityTemp;
					qualityTemp = qualityTemp - Math.round((qualityTemp - qualityMin) / 2F);
				} else if (size < weightMin) {
					qualityMin = qualityTemp;
					qualityTemp = qualityTemp + Math.round((qualityMax - qualityTemp) / 2F);
				}
			} while (((size > weightMax || size < weightMin) && qualityMin != qualityMax && qualityTemp >= 1 && qualityTemp <= 99 && count < 7));
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			mProgressDialog.setProgress(100);

			// Lets valid() return a result from now on; the menu is refreshed after this change.
			imageProcessOnce = true;

			invalidateOptionsMenu();

			listener.onTaskCompleted();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
		pOutState.putSerializable(EXTRA_FILENAME, mFilename);
		pOutState.putSerializable(EXTRA_FILTER, mFilterValue);
		pOutState.putSerializable(EXTRA_SCALE, mScaleValue);
	}

}
