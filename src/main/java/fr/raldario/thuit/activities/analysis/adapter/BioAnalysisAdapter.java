/*
 * Binds biology-analysis rows for a sectioned RecyclerView, leaving the item source and the
 * section headers to subclasses through getItem and the header hooks of RecyclerSectionAdapter.
 * Each bind sets text and visibility from the item, takes the comment from getSourceAnalysis or
 * from the appointment's matching analysis, checks the box when the appointment holds that
 * analysis, and rebuilds the tube strip. Each tube image is fetched by its own TubeImageSync task,
 * which downloads the enclosure, then sizes the thumbnail and loads it into the ImageView created
 * for it. Row taps and detail-button taps are sent to the SelectedListener.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.io.File;
import java.util.Collection;

import org.springframework.web.client.HttpStatusCodeException;

public abstract class BioAnalysisAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerSectionAdapter<VH, BioAnalysisAdapter.BiologyViewHolder> {

	private static final String TAG = "fr.raldario";

	protected Context mContext;
	protected Environment mEnvironment;
	protected AppointmentBeans mAppointment;
	/**
	 * Receives row and detail taps; it is set through setSelectedListener and read when a tap
	 * happens, not when the row is bound.
	 */
	private SelectedListener selectedListener;

	public BioAnalysisAdapter(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment) {
		super();
		mContext=pContext;
		mEnvironment = pEnvironment;
		mAppointment = pAppointment;
	}

	@Override
	public BiologyViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_analysis, parent, false);
		return new BiologyViewHolder(v);
	}

	/**
	 * Subclasses supply the analysis at an adapter position; onBindViewHolder and getAnalysis both
	 * call it for the same position.
	 */
	public abstract BiologyAnalysisBeans getItem(int position);

	/**
	 * Hook for a comment source that takes precedence in onBindViewHolder; the base returns null,
	 * so the comment then comes from the appointment's matching analysis.
	 */
	protected AnalysisBeans getSourceAnalysis(int position) {
		return null;
	}
	/**
	 * Scans the appointment's analyses for the first one whose PK equals the item's server PK;
	 * null when none match.
	 */
	private AnalysisBeans getAnalysis(int position) {
		final BiologyAnalysisBeans lBiologyAnalysis = getItem(position);

		AnalysisBeans lAnalysis = null;
		for (AnalysisBeans lTempAnalysis : mAppointment.getAnalysisList()) {
			if (lTempAnalysis.getAnalysisPK().equals(lBiologyAnalysis.getServerPK())) {
				lAnalysis = lTempAnalysis;
				break;
			}
		}
		
		return lAnalysis;
	}
	
	@Override
	public void onBindViewHolder(BiologyViewHolder holder, int position) {
		final BiologyAnalysisBeans lBiologyAnalysis = getItem(position);
		final AnalysisBeans lSourceAnalysis = getSourceAnalysis(position);
		final AnalysisBeans lAnalysis = getAnalysis(position);

		addTubes(holder.tubes, lBiologyAnalysis.getTubeList());
		holder.label.setText(lBiologyAnalysis.getLabel());
		// A refund key of "0" hides the icon with INVISIBLE, which keeps its space in the layout,
		// unlike the GONE used for the blocks below.
		if ("0".equals(lBiologyAnalysis.getRefundPK())) {
			holder.imgRefund.setVisibility(View.INVISIBLE);
		} else {
			holder.imgRefund.setVisibility(View.VISIBLE);
		}


		// A null delay removes its whole block; the value text is still set, and a null text shows
		// as empty.
		if (lBiologyAnalysis.getTechnicalDelay() == null) {
			holder.delay.setVisibility(View.GONE);
		} else {
			holder.delay.setVisibility(View.VISIBLE);
		}
		holder.delayValue.setText(lBiologyAnalysis.getTechnicalDelay());

		if (lBiologyAnalysis.getStorageTemperature() == null) {
			holder.temperature.setVisibility(View.GONE);
		} else {
			holder.temperature.setVisibility(View.VISIBLE);
		}
		holder.temperatureValue.setText(lBiologyAnalysis.getStorageTemperature());

		if (lBiologyAnalysis.getPreAnalyticAlert() == null) {
			holder.preAnalytic.setVisibility(View.GONE);
		} else {
			holder.preAnalytic.setVisibility(View.VISIBLE);
		}
		holder.preAnalytic.setText(lBiologyAnalysis.getPreAnalyticAlert());


		// Affichage d'un commentaire
		if (lSourceAnalysis != null) {
			// Once a source analysis exists its comment alone decides, even when it is null, so
			// the appointment's comment is used only when there is no source analysis.
			if (lSourceAnalysis.getComment() == null) {
				holder.comment.setVisibility(View.GONE);
			} else {
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setText(lSourceAnalysis.getComment());
			}
		} else if (lAnalysis != null && lAnalysis.getComment() != null) {
			holder.comment.setVisibility(View.VISIBLE);
			holder.comment.setText(lAnalysis.getComment());
		} else {
			holder.comment.setVisibility(View.GONE);
		}

		// Affichage du détail si présent
		if (lBiologyAnalysis.getPreparationComment() == null) {
			// mutate gives this row's drawable its own state, so the red tint does not reach other
			// rows sharing the same drawable; the null filter clears a tint left on a recycled
			// row.
			holder.detail.getDrawable().mutate().setColorFilter(null);
		} else {
			// SRC_ATOP paints opaque red over the icon's own pixels only, marking that a
			// preparation comment exists.
			holder.detail.getDrawable().mutate().setColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
		}

		// getAdapterPosition is read at click time, so a row that moved after binding reports its
		// current position.
		holder.itemView.setOnClickListener(v -> selectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition()));

		// A plain click on the detail button is routed to onLongPressItem, with the button rather
		// than the row as the view.
		holder.detail.setOnClickListener(view ->
				selectedListener.onLongPressItem(mContext, mEnvironment, holder.detail, holder.getAdapterPosition())
		);


		// Same PK match as getAnalysis: the box is checked exactly when the appointment already
		// holds this analysis.
		boolean isSelected = false;
		for (AnalysisBeans lTempAnalysis : mAppointment.getAnalysisList()) {
			if (lTempAnalysis.getAnalysisPK().equals(lBiologyAnalysis.getServerPK())) {
				isSelected = true;
				break;
			}
		}

		if (isSelected) {
			holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked);
		} else {
			holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck);
		}
	}

	private void addTubes(LinearLayout layout, Collection<BiologicalAnalysisTubeBeans> biologicalAnalysisTubeList) {

		// Holders are recycled, so clearing first keeps the previous row's tubes from staying in
		// the strip.
		layout.removeAllViews();

		// True until the first tube is shown, so the first visible tube has no and/or label and
		// each later one is prefixed by its coordinator label.
		boolean labelGroupe = true;
		// Affichage des tubes
		for (BiologicalAnalysisTubeBeans lBiologicalAnalysisTube : biologicalAnalysisTubeList) {
			TubeBeans lTube = lBiologicalAnalysisTube.getTube();

			// && binds tighter than ||, so this reads (the sampler's phone sample matches the
			// phone-sample tube constant and the tube has the matching form) or (it does not match
			// and the tube has the standard form); each sampler thus shows a single tube form.
			if (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) && CatalogDao.TUBE_FORM_GREINER.equals(lTube.getFormId()) // tube greiner
					|| !CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) && CatalogDao.TUBE_FORM_STANDARD.equals(lTube.getFormId())) {

				LinearLayout layoutLine = new LinearLayout(mContext);
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Each line sits at the right of the vertical strip, with label and tube centred
				// vertically within it.
				lParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				layoutLine.setLayoutParams(lParams);
				layoutLine.setGravity(Gravity.CENTER_VERTICAL);
				layoutLine.setOrientation(LinearLayout.HORIZONTAL);

				if (!labelGroupe) {
					layoutLine.addView(createLabel(lBiologicalAnalysisTube));
				}

				layoutLine.addView(createTube(lTube));
				layout.addView(layoutLine);

				if (labelGroupe) {
					labelGroupe = false;
				}
			}
		}
	}

	private TextView createLabel(BiologicalAnalysisTubeBeans tubeBioAnalyse) {

		TextView labelGroupe = new TextView(mContext);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.CENTER_VERTICAL;
		labelGroupe.setLayoutParams(lParams);

		// A coordinator other than AND or OR leaves the text empty, though the view still takes
		// its place in the line.
		if (CatalogDao.TUBE_COORDINATOR_AND.equals(tubeBioAnalyse.getCoordinationId())) {
			labelGroupe.setText(R.string.analysis_detail_label_and);
		} else if (CatalogDao.TUBE_COORDINATOR_OR.equals(tubeBioAnalyse.getCoordinationId())) {
			labelGroupe.setText(R.string.analysis_detail_label_or);
		}

		return labelGroupe;
	}

	private ImageView createTube(TubeBeans lTube) {
		ImageView imageView = new ImageView(mContext);

		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

		// A fixed 32 dp height, e.g. 64 px at density 2; the width follows the image, and
		// adjustViewBounds with CENTER_INSIDE keeps its aspect ratio.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics));
		lParams.gravity = Gravity.CENTER_VERTICAL;

		imageView.setLayoutParams(lParams);

		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);

		// The ImageView is returned empty; the task fills it in later.
		new TubeImageSync(mContext, mEnvironment, imageView).execute(lTube);

		return imageView;
	}

	public SelectedListener getSelectedListener() {
		return selectedListener;
	}

	public void setSelectedListener(SelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

	/**
	 * Loads one tube image: doIt downloads the enclosure, then onSuccessExecute decodes the stored
	 * file and hands it to Glide. It holds the ImageView so the result lands in the view made for
	 * that tube.
	 */
	private static class TubeImageSync extends PadAsyncTask<TubeBeans, Void, TubeBeans> {

		private final ImageView mImageView;

		public TubeImageSync(Context pContext, Environment pEnvironment, ImageView pImageView) {
			super(pContext, pEnvironment);

			mImageView = pImageView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected TubeBeans doIt(TubeBeans... lTubes) throws DaoException, LoginException {
			TubeBeans lTube = lTubes[0];

			// A tube without an enclosure or without a current file name gives null, which
			// onSuccessExecute turns into an empty image.
			if(lTube.getEnclosure() == null || lTube.getEnclosure().getCurrentFileName() == null) return null;

			EnclosureDaoImpl lEnclosureDao = new EnclosureDaoImpl(getContext());
			// An HTTP error status from the download also gives null, so the view is cleared
			// instead of showing an image.
			try {
				lEnclosureDao.downloadImage(getEnvironment(), lTube.getEnclosure(), mImageView);
			} catch (HttpStatusCodeException ex) {
				return null;
			}

			return lTube;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<TubeBeans> result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onSuccessExecute(TubeBeans result) {
			// The thumbnail is decoded from the file named by the enclosure link inside the app's
			// files directory; an absent or undecodable file clears the image.
			if (result != null && result.getEnclosure().getLink() != null) {
				Bitmap thumbnail = BitmapFactory.decodeFile(new File(getContext().getFilesDir(), result.getEnclosure().getLink()).getAbsolutePath());
				if (thumbnail == null) {
					mImageView.setImageBitmap(null);
					return;
				}
				// The height is capped at 32 dp: at density 2 the cap is 64 px, so a 100 px
				// thumbnail is shown 64 px high and a 40 px one keeps 40 px.
				int dp32 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics());
				LinearLayout.LayoutParams lParams = (thumbnail.getHeight() > dp32)? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp32) :
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, thumbnail.getHeight());

				mImageView.setLayoutParams(lParams);
				// only load the image while the activity is still alive
				if (!((Activity)getContext()).isDestroyed()) {
					// The cast above requires the task's context to be an Activity; Glide gets the
					// application context and is told to load at the bitmap's own width and
					// height.
					Glide.with(getContext().getApplicationContext())
							.applyDefaultRequestOptions(new RequestOptions().override(thumbnail.getWidth(), thumbnail.getHeight()))
							.load(thumbnail)
							.into(mImageView)
					;
				}
			} else {
				mImageView.setImageBitmap(null);
			}
		}
	}

	/**
	 * Holds the views of one row_analysis row, looked up once so that each bind avoids
	 * findViewById.
	 */
	static class BiologyViewHolder extends RecyclerView.ViewHolder {
		AppCompatImageView checkbox;
		LinearLayout tubes;
		TextView label;
		ImageView imgRefund;
		RelativeLayout delay;
		TextView delayValue;
		RelativeLayout temperature;
		TextView temperatureValue;
		TextView preAnalytic;
		TextView comment;
		ImageButton detail;


		public BiologyViewHolder(View itemView) {
			super(itemView);

			this.checkbox = (AppCompatImageView) itemView.findViewById(R.id.row_analysis_checkbox);
			this.tubes = (LinearLayout) itemView.findViewById(R.id.row_analysis_tubes);
			this.label = (TextView) itemView.findViewById(R.id.row_analysis_label);
			this.imgRefund = (ImageView) itemView.findViewById(R.id.row_analysis_refund);
			this.delay= (RelativeLayout)itemView.findViewById(R.id.row_analysis_delay);
			this.delayValue = (TextView) itemView.findViewById(R.id.row_analysis_delay_value);
			this.temperature = (RelativeLayout)itemView.findViewById(R.id.row_analysis_temperature);
			this.temperatureValue = (TextView) itemView.findViewById(R.id.row_analysis_temperature_value);
			this.preAnalytic = (TextView) itemView.findViewById(R.id.row_analysis_preanalytic);
			this.comment = (TextView) itemView.findViewById(R.id.row_analysis_comment);
			this.detail = (ImageButton) itemView.findViewById(R.id.row_analysis_detail);
		}
	}
}
