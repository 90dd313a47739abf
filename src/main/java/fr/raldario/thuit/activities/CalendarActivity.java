/*
 * Shows how many appointments the current sampler has on each date and opens the appointment list
 * of a tapped date. onCreate resolves the establishment key with getEstablishmentSampler, asks the
 * appointment DAO for counts per date and hands that map to CalendarAdapter. When an entry is
 * tapped, the adapter's item at that position is passed to AppointmentsActivity and this screen
 * finishes.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.CalendarAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Affichage du calendrier
 *
 */
public class CalendarActivity extends ThuitActivity {

	/**
	 * TAG de la classe
	 */
	private static final String TAG = "fr.raldario";

	/**
	 * L'adapter pour la liste
	 */
	private CalendarAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);

		// Récupération du bundle
		if (savedInstanceState == null) {
			this.getIntent().getExtras();
		}

		// On charge les données
		Map<Date, Integer> appointments = new LinkedHashMap<>();
		// If the count query throws, the error is reported and the empty map is kept, so the
		// calendar shows no dates instead of failing.
		try {
			String establishmentPk = getEstablishmentSampler();
			appointments = new AppointmentDaoImpl(this).countByDate(mEnvironment, mEnvironment.getSampler().getServerPK(), establishmentPk);
		} catch (DaoException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// On affiche le calendrier
		RecyclerView lListView = (RecyclerView) findViewById(R.id.calendar_list);
		RecyclerView.LayoutManager lLayoutManager = new LinearLayoutManager(this);
		lListView.setLayoutManager(lLayoutManager);
		mAdapter = new CalendarAdapter(this, mEnvironment, appointments);
		mAdapter.setSelectedListener(mSelectedListener);

		lListView.setAdapter(mAdapter);

	}

	/**
	 * Returns the establishment key used to filter the appointment counts. A replacement sampler
	 * takes it from the user key whose form field is the replacement establishment, converting
	 * that key's data id to text; any other sampler uses its own establishment key. The result is
	 * null when a replacement sampler has no such key.
	 */
	private String getEstablishmentSampler() {
		String establishmentPk;
		// On initialise le comportement selon la fonction
		if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
			// On charge les informations de l'établissement
			List<UserKeyBeans> lUserKey = new LinkedList<>(mEnvironment.getUser().getKeys());
			UserKeyBeans lUser = null;
			// The first matching key wins and ends the search.
			for (UserKeyBeans userKey : lUserKey) {
				if (userKey.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
					lUser = userKey;
					break;
				}
			}

			if (lUser != null) {
				establishmentPk = Long.toString(lUser.getDataId());
			} else {
				establishmentPk = null;
			}
		} else {
			establishmentPk = mEnvironment.getSampler().getEstablishmentSamplerPK();
		}

		return establishmentPk;
	}

	/**
	 * Listener de la liste
	 */
	private SelectedListener mSelectedListener = new SelectedListener() {

		@Override
		public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pIdx) {
			// Long press is not handled; false reports it as not consumed.
			return false;
		}

		@Override
		public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pIdx) {
			// The tapped entry's item opens its appointment list, and finishing removes the
			// calendar from the back stack so back skips over it.
			pContext.startActivity(AppointmentsActivity.newInstance(pContext, mAdapter.getItem(pIdx)));
			finish();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Instancie une nouvelle activité
	 *
	 * @param pContext context
	 */
	public static Intent newInstance(Context pContext) {
		// No extras are needed, since the data comes from the environment.
		return new Intent(pContext, CalendarActivity.class);
	}

}
