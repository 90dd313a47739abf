package fr.raldario.thuit.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.qrcode.result.BarcodeQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.BarcodeQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.ResultParserException;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.dao.sql.BarCodeDaoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.regex.Pattern;

/**
 *
 * Scan du code barre du kit du patient pour un rendez vous
 *
 */
public class BarcodeScannerActivity extends ScannerActivity {

	/**
	 * Le prelevement en cours
	 */
	public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.BarcodeScannerActivity.record";

	/**
	 * Case à cocher indiquant si le code barre est obligatoire
	 */
	private CheckBox mIsRequired;

	/**
	 * Alert dialog shown in case of error
	 */
	private AlertDialog alertDialog;

	/**
	 * Le code barre sélectionné
	 */
	private BarCodeParamBeans mItemSelected;

	/**
	 * L'enregistrement
	 */
	private SampleRecord mSampleRecord;

	/**
	 * Indique si on peut modifier l'information obligatoire du code barre
	 */
	private boolean mIsMandatorySkip = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_barcode_scanner);
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Saved state wins over the intent extras, because onSaveInstanceState stores both the
		// record and the selected barcode under the same keys that newInstance uses.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}

		// On initialise le code barre sélectionné et l'enregistrement
		mItemSelected = (BarCodeParamBeans) bundle.getSerializable("fr.raldario.thuit.activities.ClinicActivity.bar_code");
		mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

		// On récupère les élement de la vue
		final TextView lTypeCode = ((TextView) findViewById(R.id.barcode_scan_type));
		mIsRequired = ((CheckBox) findViewById(R.id.barcode_scan_required_checkbox));
		Button lReturn = (Button) findViewById(R.id.barcode_scan_return);

		// On fixe la visibilité et la valeur de la case obligatoire
		if (mEnvironment.getOffice()!=null && !mEnvironment.getOffice().getBarCodeList().isEmpty()) {
			// There is no break, so if several office entries match the selected barcode, the last
			// one decides. If none match, mIsMandatorySkip stays false and the checkbox keeps its
			// layout visibility.
			for (EstablishmentBarCodeParamBeans lBarcode :  mEnvironment.getOffice().getBarCodeList()) {
				if (mItemSelected.getServerId().equals(lBarcode.getBarCodeParamId())) {
					if (lBarcode.getStatusId().equals(EstablishmentBarCodeParamBeans.BARCODE_MANDATORY_SKIP)) {
						// On peut ne pas renseigné le code barre
						mIsMandatorySkip = true;
						mIsRequired.setVisibility(View.VISIBLE);
						mIsRequired.setChecked(mItemSelected.getMandatory());
					} else {
						mIsRequired.setVisibility(View.GONE);
					}
				}
			}
		} else {
			mIsRequired.setVisibility(View.GONE);
		}
		lTypeCode.setText(mItemSelected.getLabel());

		// Action du bouton de retour
		lReturn.setOnClickListener(view -> {
			// The checkbox is written back only when skipping is allowed. Otherwise the record
			// goes back to the caller unchanged.
			if (mIsMandatorySkip) {
				updateMandatory();
			}
			returnClinic();
		});
	}

	/**
	 * Method for instantiating this activity.
	 *
	 * @param pContext     the context.
	 * @param pSampleRecord: Sample record pendant la visite
	 * @param pItemSelected: Code barre à scanner
	 * @param pType			type de scan
	 * @return the new instance of this activity.
	 */
	public static Intent newInstance(Context pContext, SampleRecord pSampleRecord, BarCodeParamBeans pItemSelected, Collection<String> pType) {
		Intent intent = new Intent(pContext, BarcodeScannerActivity.class);
		intent.putExtra(EXTRA_RECORD, pSampleRecord);
		intent.putStringArrayListExtra("fr.raldario.thuit.activities.ScannerActivity.types", new ArrayList<>(pType));
		intent.putExtra("fr.raldario.thuit.activities.ClinicActivity.bar_code", pItemSelected);
		return intent;
	}

	@Override
	public void barcodeResult(BarcodeResult resultat) {

		// Set while a scan is being handled, so results arriving in the meantime are dropped.
		// Formats not listed in mType are ignored and the flag is cleared.
		if (reading) {
			return;
		}
		reading = true;

		// Si barecode
		if (mType.contains(resultat.getBarcodeFormat().name())) {
			mBarcodeView.pause();
			Logger.log(LogLevel.DEBUG, this,mEnvironment,"Barcode scanned "+resultat.getResult().toString(),this.getClass(), "barcodeResult" );

			// On fait les contrôles
			if (control(resultat)) {

				// Si QRcode, on installe les bonnes informations
				if (resultat.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
					// On a refused QR code this method shows a toast and resumes the view itself.
					// On success it finishes the activity.
					onQrCodeActivityResult(resultat.getText());
				} else {
					// On met à jour l'information obligatoire
					updateMandatory();

					// On ajoute le CB au prelevement
					updateBarCode(resultat.getText());

					// On retourne à la clinique
					returnClinic();
				}
			}
			mBarcodeView.resume();
		}
		// Cleared on every path, including after returnClinic has finished the activity.
		reading = false;
	}

	/**
	 * Analyse le résultat du QRCode
	 * @param pIntent contenu du QRCode
	 */
	public void onQrCodeActivityResult(String pIntent) {
		try {
			BarcodeQRCodeParsedResult qrcode =
					BarcodeQRCodeResultParser.parseQRCode(pIntent);

			String finessLabo = qrcode.getLbrtr();
			String contentPreference = mEnvironment.getParams().getQrcodeLaboratoryContent();
			if (finessLabo != null) {
				// Accepted when there is no preference, or when a preference without "{finess}"
				// equals the scanned value exactly, or when a preference containing "{finess}"
				// matches the performing laboratory's finess.
				if (contentPreference == null
						|| (!contentPreference.contains("{finess}")
						&& contentPreference.equals(finessLabo))
						|| (contentPreference.contains("{finess}")
						&& isFinessValid(finessLabo))
				) {
					// On met à jour l'information obligatoire
					updateMandatory();

					// On ajoute le CB au prelevement
					updateBarCode(qrcode.getNmr());

					// On retourne à la clinique
					returnClinic();
				} else {
					Toast.makeText(this, R.string.barcode_error_qrcode_laboratory,
							Toast.LENGTH_LONG).show();
					reading = false;
					mBarcodeView.resume();
				}
			} else {
				Toast.makeText(this, R.string.barcode_error_qrcode_format,
						Toast.LENGTH_LONG).show();
				reading = false;
				mBarcodeView.resume();
			}
		} catch (ResultParserException e) {
			Toast.makeText(this, R.string.barcode_error_qrcode_format,
					Toast.LENGTH_LONG).show();
			reading = false;
			mBarcodeView.resume();
		}
	}

	/**
	 * Renvoie faux si le finess ne correspond pas à celui du laboratoire exécutant
	 */
	private boolean isFinessValid(String pFiness) {
		try {
			EnterpriseDaoImpl lEnterpriseDao = new EnterpriseDaoImpl(this);
			EnterpriseBeans lEnterprise =  lEnterpriseDao.findByServerPK(mEnvironment,mEnvironment.getLaboratoryPerformerPK(), EnterpriseBeans.class);
			String finess;
			// A missing finess becomes "", so any scanned value differs from it and is rejected.
			if (lEnterprise.getFiness()!=null) {
				finess = lEnterprise.getFiness();
			} else {
				finess = "";
			}

			if (pFiness != null && !pFiness.equals(finess)) {
				Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess " + pFiness, this.getClass(), "onQrCodeActivityResult");
				return false;
			}
		} catch (DaoException e) {
			// If the lookup fails, it is reported and the QR code is refused.
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back stores the checkbox state only when skipping is allowed, and returns the
		// record as a result.
		if (mIsMandatorySkip) {
			updateMandatory();
		}
		returnClinic();
	}

	/**
	 * Renvoi l'enregistrement du prélèvemet en cours
	 */
	private void returnClinic() {
		Bundle pBundle =  new Bundle();
		pBundle.putSerializable(EXTRA_RECORD, mSampleRecord);
		Intent intent =  new Intent();
		intent.putExtras(pBundle);
		// RESULT_OK is sent on every exit path, whether after a scan, the return button or back.
		// The caller reads EXTRA_RECORD.
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Met à jour la liste des informations obligatoires
	 */
	private void updateMandatory() {
		mItemSelected.setMandatory(mIsRequired.isChecked());
		ListIterator<BarCodeParamBeans> listIterator = mSampleRecord.getBarCodeParams().listIterator();
		while(listIterator.hasNext()){
			// Only the first param with the same PK is replaced. If none matches, only
			// mItemSelected carries the new mandatory value.
			if(mItemSelected.getPK().equals(listIterator.next().getPK())){
				listIterator.set(mItemSelected);
				break;
			}
		}
	}

	/**
	 * Update barcode read
	 */
	private void updateBarCode(String pBarCode){
		BarCodeBeans barCode = new BarCodeBeans();
		barCode.setTypePK(mItemSelected.getServerPK());
		barCode.setNumber(pBarCode);

		// On supprime le typeCode si il existe déjà
		Collection<BarCodeBeans> barCodeList = mSampleRecord.getAppointment().getBarcodeList();
		// Keeps one barcode per type: every existing entry with this type PK is removed before the
		// new one is added. Removal goes through the iterator so the loop does not hit a
		// ConcurrentModificationException.
		for (Iterator<BarCodeBeans> iterator = barCodeList.iterator(); iterator.hasNext();) {
			BarCodeBeans beans = iterator.next();
			if (beans.getTypePK().equals(barCode.getTypePK())) {
				iterator.remove();
			}
		}
		barCodeList.add(barCode);

		mSampleRecord.getAppointment().setBarcodeList(barCodeList);
	}

	/**
	 * Vérifie si le code barre scanné respecte l'expression régulière
	 *
	 * @return vrai si ok
	 */
	private boolean control(BarcodeResult pResult) {

		boolean lOk = true;

		// Valeur
		String lValue = pResult.getResult().toString();


		// A null regex skips the format check. matches() needs the whole value to match, so
		// "\d{8}" accepts "12345678" but not "12345678A".
		if (mItemSelected.getRegEx() != null) {
			// On check sur RegEx
			Pattern pattern = Pattern.compile(mItemSelected.getRegEx());
			if (!pattern.matcher(lValue).matches()) {
				// On montre un message d'erreur
				showAlertDialog(getString(R.string.barcode_error_barcode_format));
				lOk = false;
			}
		}

		// The duplicate check runs only after the format check has passed, and only for this
		// server id. Any stored barcode with the same value and type PK rejects the scan.
		if (lOk) {
			// On récupère le type du code barre
			long lbarcodeType = mItemSelected.getServerId();

			// Pour ce type, on vérifie que le code barre n'est pas déjà utilisé
			if (lbarcodeType == -70063L) {
				BarCodeDaoImpl lBarCodeDao = new BarCodeDaoImpl(this);
				long lNbTode = lBarCodeDao.count(mEnvironment, lValue, mItemSelected.getServerPK());
				if (lNbTode >= 1) {
					// On montre un message d'erreur
					showAlertDialog(getString(R.string.barcode_error_code_already_use, lValue));
					lOk = false;
				}
			}
		}

		return lOk;
	}

	/**
	 * Display error dialog
	 *
	 * @param pTitle title to display
	 */
	private void showAlertDialog(String pTitle) {
		// Each call replaces the reference, so onDestroy can dismiss only the most recent dialog.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(pTitle)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		alertDialog.show();
	}

	/**
	 * If alert dialog currently display, dismiss it.
	 */
	private void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		dismissAlertDialog();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_RECORD, mSampleRecord);
		outState.putSerializable("fr.raldario.thuit.activities.ClinicActivity.bar_code", mItemSelected);
	}
}
