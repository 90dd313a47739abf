/*
 * Lets the user book an appointment for a patient passed in the intent. onCreate shows the patient
 * with today's date and time; the date picker then chains into the time picker, both rewriting
 * mSelectedDate, and the two type buttons toggle between a personal and an organisation booking.
 * The validate action builds a new SampleRecord from these choices, marks it as created and
 * unsynced, and starts a sync whose outcome is only logged. The emergency action dials the
 * configured number once the call permission is granted.
 */
package fr.raldario.thuit.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.view.PatientView;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Activité de prise de rendez-vous
 *
 */
public class BookingActivity extends ThuitActivity {

	/**
	 * TAG de la classe
	 */
	private static final String TAG = "fr.raldario";

	/**
	 * Patient
	 */
	public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.BookingActivity.patient";

	/**
	 * Le patient
	 */
	private PatientBeans mPatient;

	/**
	 * Sélection de la date
	 */
	private Date mSelectedDate;

	/**
	 * Bouton rendez-vous personnel
	 */
	private Button mPersonnalButton;

	/**
	 * Button rendez-vous entreprise
	 */
	private Button mOrganisationButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_booking);

		// On charge le patient
		Bundle bundle = getIntent().getExtras();
		// A saved state replaces the intent extras so the patient survives recreation; only the
		// patient is stored there, so mSelectedDate restarts from the current time after
		// recreation.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}
		mPatient = (PatientBeans) bundle.getSerializable(EXTRA_PATIENT);

		// On affiche le patient
		PatientView appointmentView = (PatientView) findViewById(R.id.booking_patient);
		// The patient view is display only on this screen.
		appointmentView.setEnabled(false);
		appointmentView.setPatient(mPatient);

		// On initialise la date du rendez-vous
		mSelectedDate = new Date();

		// On charge les buttons de type de RV
		mPersonnalButton = (Button) findViewById(R.id.booking_appointment_type_personnal);
		mOrganisationButton = (Button) findViewById(R.id.booking_appointment_type_organisation);
		// Personal is the default type; save reads this selected flag to decide whether the
		// current sampler is attached to the new record.
		mPersonnalButton.setSelected(true);

		// On rempli les vues
		EditText lDate = (EditText) findViewById(R.id.booking_date);
		lDate.setText(DateFormat.getLongDateFormat(getApplicationContext()).format(mSelectedDate));
		EditText lTime = (EditText) findViewById(R.id.appointment_time);
		lTime.setText(DateFormat.getTimeFormat(getApplicationContext()).format(mSelectedDate));

	}

	@Override
	public void onRequestPermissionsResult(int pRequestCode, String[] pPermission, int[] pGrantResults) {
		// Permission results are handed to Nammu so that the permission callbacks it tracks, such
		// as the one given to the call action below, can run.
		Nammu.onRequestPermissionsResult(pRequestCode, pPermission, pGrantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// On stocke le patient
		outState.putSerializable(EXTRA_PATIENT, mPatient);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_event, menu);
		// Without a configured emergency phone number the call action is hidden, so it cannot be
		// chosen when there is no number to dial.
		if (mEnvironment.getEmergencyPhone() == null) {
			menu.findItem(R.id.action_apps_call).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_valid) {
			// save returns true on every path, so validating always closes the screen without
			// waiting for the sync result.
			if (save()) {
				finish();
			}
			return true;
		} else if (id == R.id.action_apps_call) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
			// ACTION_CALL dials directly and needs the call permission, so the intent is only
			// built once the permission is granted; a refusal shows an error dialog instead. The
			// selection is logged as an analytics event before the check.
			PermissionRequest.checkCallPermission(this, new PermissionCallback() {

				@Override
				public void permissionGranted() {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(String.format("tel:%s",mEnvironment.getEmergencyPhone())));
					startActivity(intent);
				}

				@Override
				public void permissionRefused() {
					AlertDialog.Builder lBuilder = new AlertDialog.Builder(BookingActivity.this)
							.setTitle(getString(R.string._error))
							.setMessage(getString(R.string.permission_error_phone))
							.setPositiveButton(android.R.string.ok, null);
					AlertDialog lAlert = lBuilder.create();
					lAlert.show();
				}
			});
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Enregistre le rendez-vous et lance sa synchronisation
	 */
	private boolean save() {
		// With the organisation type selected the sampler stays null, so the record is built
		// without the current sampler.
		SamplerBeans sampler = null;
		if (mPersonnalButton.isSelected()) {
			sampler = mEnvironment.getSampler();
		}

		// On crée l'enregistrement vierge
		SampleRecordFactory lSampleRecordFactory = new SampleRecordFactory(this, mEnvironment);
		lSampleRecordFactory.withSampler(sampler).withPatient(mPatient).withDate(mSelectedDate);
		final SampleRecord lSampleRecord = lSampleRecordFactory.build();
		final AppointmentBeans appointment = lSampleRecord.getAppointment();
		// The new appointment starts as created, not yet synced, with its work id set to
		// CatalogDao.NO.
		appointment.setCommunicationStatusPK(String.valueOf(CatalogDao.STATUS_APPOINTMENT_CREATED));
		appointment.setWorkId(CatalogDao.NO);
		appointment.setSync(false);

		// On met à jour le statut
		if (lSampleRecord.getAppointment().getSamplerPK() != null) {
			// The status follows the built appointment's sampler key: with a key the appointment
			// is to be done by the sampler, without one by the establishment.
			lSampleRecord.getAppointment().setStatus(AppointmentBeans.Status.TODO_SAMPLER);
		} else {
			lSampleRecord.getAppointment().setStatus(AppointmentBeans.Status.TODO_ESTABLISHMENT);
		}

		// The saved message is shown right away; success or failure of the sync is only written to
		// the log, so the user is not told when it fails.
		Toast.makeText(this, getString(R.string.booking_label_saved), Toast.LENGTH_SHORT).show();
		Logger.log(LogLevel.INFO, this,mEnvironment,"Tentative de synchro après validation pour le rendez-vous du patient "+appointment.getPatient().getExternalPk(), this.getClass(), "save" );
		new SampleRecordSync(this.getApplicationContext(), mEnvironment, lSampleRecord, new SampleRecordCallback() {
			@Override
			public void success(SampleRecord pSampleRecord) {
				Logger.log(LogLevel.INFO, BookingActivity.this,mEnvironment,"Synchro après validation réussi pour le rendez-vous du patient "+appointment.getPatient().getExternalPk(), this.getClass(), "save" );
			}

			@Override
			public void fail(Exception pError) {
				Logger.log(LogLevel.ERROR, BookingActivity.this,mEnvironment,"Synchro après validation échoué pour le rendez-vous du patient "+appointment.getPatient().getExternalPk() +" / "+ pError.getMessage(), this.getClass(), "save" );
			}
		}).execute();
		return true;
	}

	/**
	 * Sélection de la date du rendez-vous
	 *
	 * @param view vue
	 */
	@SuppressLint("SetTextI18n")
	public void datePicker(final View view) {

		// Picking a date is followed by the time picker, so the user sets the date first and then
		// the time.
		DatePicker lDialog = DatePicker.newInstance(mSelectedDate, null);
		lDialog.setCallBack(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(android.widget.DatePicker pView, int pYear, int pMonthOfYear, int pDayOfMonth) {
				// The calendar starts from mSelectedDate, so setting year, month and day keeps the
				// time already chosen. The month is zero based as DatePickerDialog reports it:
				// picking 5 March arrives as month 2, and with 14:30 already chosen the result is
				// 5 March at 14:30.
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(mSelectedDate);
				calendar.set(pYear, pMonthOfYear, pDayOfMonth);
				mSelectedDate = calendar.getTime();

				java.text.DateFormat longFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
				EditText lDate = (EditText) findViewById(R.id.booking_date);
				lDate.setText(longFormat.format(mSelectedDate));

				// On fixe l'heure
				timePicker();
			}
		});

		lDialog.show(getFragmentManager(), "Date Picker");
	}

	/**
	 * Sélection de l'heure du rendez-vous
	 */
	@SuppressLint("SetTextI18n")
	private void timePicker() {
		// The time picker opens on the current selection.
		TimePicker lDialog = TimePicker.newInstance(mSelectedDate);
		lDialog.setCallBack((pView, pHourOfDay, pMinute, pSecond) -> {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(mSelectedDate);
			// Only hour and minute are replaced; the date, seconds and milliseconds stay as they
			// were in mSelectedDate, so 5 March 14:30:12 set to 9:05 gives 5 March 09:05:12.
			calendar.set(GregorianCalendar.HOUR_OF_DAY, pHourOfDay);
			calendar.set(GregorianCalendar.MINUTE, pMinute);
			mSelectedDate = calendar.getTime();

			java.text.DateFormat longFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			EditText lTime = (EditText) findViewById(R.id.appointment_time);
			lTime.setText(longFormat.format(mSelectedDate));
		});
		lDialog.show(getSupportFragmentManager(), "Time Picker");
	}

	/**
	 * Définie le type du rendez-vous
	 *
	 * @param pView vue
	 */
	public void onAppointmentTypeSwitch(View pView) {
		// On récupère les vues
		Button selectedButton;
		Button notSelectedButton;
		// Each call flips the selection whichever view triggered it: the previously selected
		// button becomes the unselected one and the other takes the highlighted colours and bold
		// text.
		if (mPersonnalButton.isSelected()) {
			selectedButton = mOrganisationButton;
			notSelectedButton = mPersonnalButton;
		} else {
			selectedButton = mPersonnalButton;
			notSelectedButton = mOrganisationButton;
		}

		// On bascule les valeurs
		selectedButton.setSelected(true);
		selectedButton.setBackgroundColor(ContextCompat.getColor(this, R.color.neutral));
		selectedButton.setTextColor(Color.WHITE);
		selectedButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		notSelectedButton.setSelected(false);
		notSelectedButton.setBackgroundColor(Color.WHITE);
		notSelectedButton.setTextColor(ContextCompat.getColor(this, R.color.neutral));
		notSelectedButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	}

	/**
	 * Instancie une nouvelle activité
	 *
	 * @param pContext context
	 * @param pPatient patient
	 * @return l'intent
	 */
	public static Intent newInstance(Context pContext, PatientBeans pPatient) {
		// The patient travels as a Serializable extra under EXTRA_PATIENT, the key onCreate reads
		// back.
		Intent lIntent = new Intent(pContext, BookingActivity.class);
		Bundle lBundle = new Bundle();
		lBundle.putSerializable(EXTRA_PATIENT, pPatient);
		lIntent.putExtras(lBundle);
		return lIntent;
	}

}
