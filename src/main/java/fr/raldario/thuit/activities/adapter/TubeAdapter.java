/*
 * Shows tubes in a RecyclerView, picking one of four row layouts per tube and handing cell setup
 * to the TubeView registered for that layout. The layout resource id itself is the view type:
 * getItemViewType chooses it, onCreateViewHolder inflates it and builds the holder class its
 * delegate names, and onBindViewHolder passes the cell to the same delegate. Each bind also writes
 * the count the SampleRecord computes for the tube and starts a task that downloads and shows the
 * tube's enclosure image. Without a tube list, a single row with no tube is shown.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.sample.TubePotView;
import fr.raldario.thuit.activities.sample.TubeQuanityView;
import fr.raldario.thuit.activities.sample.TubeQuantityView;
import fr.raldario.thuit.activities.sample.TubeScanView;
import fr.raldario.thuit.activities.sample.TubeView;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Adaptateur pour la liste des tubes a prelever 
 */

public class TubeAdapter  extends RecyclerView.Adapter<TubeAdapter.TubeViewHolder> {

	/**
	 * Keyed by layout resource id. All four ids getItemViewType can return are registered in the
	 * constructor, so a lookup for a type this adapter produced always finds a delegate.
	 */
	private final SparseArray<TubeView> delegates = new SparseArray<TubeView>();

	private Context mContext;
	private Environment mEnvironment;

	private List<TubeBeans> mTubes;
	private SampleRecord mSampleRecord;
	private SelectedListener selectedListener;

	public TubeAdapter(Context pContext, Environment pEnvironment, List<TubeBeans> pTubes,
					   SampleRecord pSampleRecord) {
		this.mContext = pContext;
		this.mEnvironment = pEnvironment;
		this.mTubes = pTubes;
		this.mSampleRecord = pSampleRecord;

		delegates.put(R.layout.row_tube_pot, new TubePotView(pContext, this.mEnvironment));
		delegates.put(R.layout.row_tube_scan, new TubeScanView(pContext, this.mEnvironment));
		delegates.put(R.layout.row_tube_quantity, new TubeQuantityView(pContext, this.mEnvironment));
		delegates.put(R.layout.row_tube_quanity, new TubeQuanityView(pContext, this.mEnvironment));
	}

	/**
	 * Subclasses supply the ids of the number label and sample image. The constructor calls these
	 * abstract getters before subclass fields are set, so they must return constants.
	 */
	public static abstract class TubeViewHolder extends RecyclerView.ViewHolder {

		TextView number;
		ImageView imgSample;

		public TubeViewHolder(View itemView) {
			super(itemView);
			this.number = itemView.findViewById(getLabelNumberId());
			this.imgSample = itemView.findViewById(getImageSampleId());
		}

		public abstract int getLabelNumberId();

		public abstract int getImageSampleId();
	}

	@Override
	public TubeAdapter.TubeViewHolder onCreateViewHolder(ViewGroup pViewGroup, int pViewType) {
		View view = LayoutInflater.from(pViewGroup.getContext()).inflate(pViewType, pViewGroup, false);
		try {
			// The delegate's holder class needs a public constructor taking one View. Any
			// reflection failure is rethrown unchecked, so a mismatch crashes at row creation.
			return (TubeAdapter.TubeViewHolder) delegates.get(pViewType).getViewHolderClass().getConstructor(View.class).newInstance(view);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onBindViewHolder(TubeAdapter.TubeViewHolder pViewHolder, int pPosition) {
		TubeBeans tube = getItem(pPosition);
		int viewType = getItemViewType(pPosition);
		TubeView delegate = delegates.get(viewType);

		if (tube != null) {
			pViewHolder.number.setText(String.valueOf(mSampleRecord.getTheoricalSampleNumber(tube)));

			TubeImageSync task = new TubeImageSync(this.mContext, this.mEnvironment, pViewHolder.imgSample);
			// The tag is set before execute, so an older task still running for this recycled view
			// sees a different tag and drops its result.
			pViewHolder.imgSample.setTag(R.id.tube_image_sample, task);
			task.execute(tube);

			// reset image
			pViewHolder.imgSample.setImageResource(R.drawable.badge);
		}
		// Also called with a null tube for the row shown when there is no list, so configCell must
		// accept null.
		delegate.configCell(pViewHolder, tube, mSampleRecord, this.selectedListener);
	}

	@Override
	public int getItemCount() {
		// A null list yields one row; getItem returns null for it, and getItemViewType maps that
		// to row_tube_quanity.
		return this.mTubes != null ? this.mTubes.size() : 1;
	}

	/**
	 * Return item a afficher
	 */
	public TubeBeans getItem(int pPosition) {
		return this.mTubes != null ? this.mTubes.get(pPosition) : null;
	}

	@Override
	public long getItemId(int pPosition) {
		return mTubes.get(pPosition).getId();
	}

	@Override
	public int getItemViewType(int pPosition) {
		TubeBeans tube = getItem(pPosition);

		if(tube == null) {
			return R.layout.row_tube_quanity;
		}

		// Type id -334 or -335 selects the pot layout whatever the management id. Otherwise
		// management id -339 selects the scan layout, and anything else the quantity layout. Both
		// ids are unboxed, so a null one reached here throws.
		if(tube.getTypeId().longValue() == -334 || tube.getTypeId().longValue() == -335) {
			return R.layout.row_tube_pot;
		} else if(tube.getManagementId().longValue() == -339){
			return R.layout.row_tube_scan;
		} else {
			return R.layout.row_tube_quantity;
		}
	}

	public void setSampleRecord(SampleRecord pSampleRecord) {
		this.mSampleRecord = pSampleRecord;
		notifyDataSetChanged();
	}

	public SelectedListener getSelectedListener() {
		return selectedListener;
	}

	public void setSelectedListener(SelectedListener selectedListener) {
		// The listener is passed to configCell at bind time, so rows bound before this call keep
		// the previous one until rebound.
		this.selectedListener = selectedListener;
	}

	/**
	 * Attribu l'image de l'enclosure au tube
	 *
	 */
	private static class TubeImageSync extends  PadAsyncTask<TubeBeans, Void, TubeBeans>{

		/**
		 * Held weakly so a pending download does not keep a discarded row's view alive.
		 */
		private final WeakReference<ImageView> mImageView;

		TubeImageSync(Context pContext, Environment pEnvironment, ImageView pImageView) {
			super(pContext, pEnvironment);
			this.mImageView = new WeakReference<ImageView>(pImageView);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Zero width and invisibility hide the previous image until this task's result decides
			// what to show.
			this.mImageView.get().getLayoutParams().width = 0;
			this.mImageView.get().setVisibility(View.INVISIBLE);
		}

		@Override
		protected TubeBeans doIt(TubeBeans... pArray) throws DaoException, LoginException {
			TubeBeans tube = pArray[0];
			try {
				if (tube.getEnclosure() == null || tube.getEnclosure().getCurrentFileName() == null) {
					return null;
				}

				// When the view has been collected the download is skipped, but the tube is still
				// returned.
				if (this.mImageView.get() != null) {
					EnclosureDaoImpl dao = new EnclosureDaoImpl(getContext());
					dao.downloadImage(this.getEnvironment(), tube.getEnclosure(), this.mImageView.get());
				}
				return tube;
			} catch (HttpStatusCodeException e) {
				// An HTTP error status from the server is handled like a missing image instead of
				// failing the task.
				return null;
			}
		}

		protected void onSuccessExecute(TubeBeans pBean) {

						ImageView imageView = this.mImageView.get();
						// A recycled row belongs to a newer task; this result is for another tube.
						if (imageView != null && imageView.getTag(R.id.tube_image_sample) == this) {
							imageView.setVisibility(View.VISIBLE);
							// A null result, or an enclosure without a link, leaves the view
							// visible but empty.
							if (pBean != null && pBean.getEnclosure().getLink() != null) {
								// The link is a path under the app's files directory; a missing or
								// undecodable file decodes to null and the image is cleared.
								Bitmap imageBitmap = BitmapFactory.decodeFile(new File(this.getContext().getFilesDir(), pBean.getEnclosure().getLink()).getAbsolutePath());
								if (imageBitmap == null) {
									imageView.setImageBitmap(null);
									return;
								}
								// Caps the height at 32dp. At density 2 the cap is 64px, so a
								// 100px-tall bitmap gets height 64 and a 40px one keeps 40; the
								// width then wraps the content.
								int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, this.getContext().getResources().getDisplayMetrics());
								if (imageBitmap.getHeight() > height) {
									imageView.getLayoutParams().height = height;
								} else {
									imageView.getLayoutParams().height = imageBitmap.getHeight();
								}
								imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
								// Glide is skipped once the hosting activity is destroyed; the
								// task's context must be an Activity, or this cast throws.
								if (!((Activity)this.getContext()).isDestroyed()) {
									Glide.with(this.getContext().getApplicationContext()).applyDefaultRequestOptions(new RequestOptions().override(imageBitmap.getWidth(), imageBitmap.getHeight())).load(imageBitmap).into(imageView);
								}
							} else {
								imageView.setImageBitmap(null);
							}
						}


		}

	}
}
