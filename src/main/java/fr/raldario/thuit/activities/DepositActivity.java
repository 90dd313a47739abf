/*
 * Lets the user choose which listed enterprises are tied to one form field, storing each choice as
 * a UserKeyBeans (user, form field, enterprise server id) in the current user's key collection.
 * Selecting, deselecting and select-all change those keys directly and mark the user as not
 * synced. mSelecteds mirrors the chosen server ids, so its size drives the header checkbox and the
 * mandatory check on leaving. When no key remains for the field, a key with data id -1 is kept
 * instead, which stops the next visit from selecting everything by default. With filtering on,
 * only keys whose data id is -1 or matches a listed enterprise count.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.DepositAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import pl.tajchert.nammu.PermissionCallback;

public class DepositActivity extends ThuitActivity {
	
	public static final String EXTRA_TITLE = "fr.raldario.thuit.activities.DepositActivity.title";
	public static final String EXTRA_ENTERPRISES = "fr.raldario.thuit.activities.DepositActivity.enterprises";
	public static final String EXTRA_MANDATORY = "fr.raldario.thuit.activities.DepositActivity.mandatory";
	public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.DepositActivity.filter";
	public static final String EXTRA_FORM_FIELD = "fr.raldario.thuit.activities.DepositActivity.formField";

	private int mTitle;
	private List<EnterpriseBeans> mEnterprises;
	private boolean mMandatory;
	private boolean mFilter;
	/**
	 * Form field whose keys this screen edits; every key created or matched here carries this id.
	 */
	private Long mFormField;
	/**
	 * Server ids as strings, the same form getServerPK returns, so they can be compared with the
	 * enterprises directly.
	 */
	private Collection<String> mSelecteds;
	
	private DepositAdapter mAdapter;
	private ImageView mImageCheckAll;
	/**
	 * State of the header checkbox; onClickCheckAll toggles it and each item tap recomputes it.
	 */
	private Boolean allChecked = false;
	
	private SelectedListener mSelectedListener = new SelectedListener() {

		@Override
		public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
			return false;
		}

		@Override
		public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
			EnterpriseBeans vEnterprise = mEnterprises.get(pPosition);
			
			// The toggle is decided from the user's keys, not from mSelecteds.
			if(selected(vEnterprise)) {
				uncheck(vEnterprise);
			} else {
				check(vEnterprise);
			}
			
			DepositActivity.this.mEnvironment.getUser().setSync(false);
			
            DepositActivity.this.mAdapter.notifyItemChanged(pPosition);
            getUserKey();
            
            // Only the counts are compared, for example 3 enterprises and 3 selected ids show the
            // checked icon.
            boolean vAllSelected = DepositActivity.this.mEnterprises.size() == DepositActivity.this.mSelecteds.size();
            if(!vAllSelected) {
        		allChecked = false;
        		mImageCheckAll.setImageResource(R.drawable.ic_checkbox_uncheck);
            }
           	
            if(vAllSelected) {
        		allChecked = true;
        		mImageCheckAll.setImageResource(R.drawable.ic_checkbox_checked);
            }
		}

	};

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.activity_deposit);
		
		// On a fresh launch the intent extras written by newInstance are read, since they use the
		// same keys as the saved state.
		if(pSavedInstanceState == null) {
			pSavedInstanceState = this.getIntent().getExtras();
		}
		
		this.mTitle = pSavedInstanceState.getInt(EXTRA_TITLE);
		setTitle(mTitle);
		
		this.mEnterprises = (List<EnterpriseBeans>)pSavedInstanceState.getSerializable(EXTRA_ENTERPRISES);
		this.mMandatory = pSavedInstanceState.getBoolean(EXTRA_MANDATORY);
		this.mFilter = pSavedInstanceState.getBoolean(EXTRA_FILTER);
		this.mFormField = pSavedInstanceState.getLong(EXTRA_FORM_FIELD);
		
		mImageCheckAll = (ImageView) findViewById(R.id.deposit_checkbox);
		TextView vName = (TextView) findViewById(R.id.deposit_name);
		
		// With no enterprises, the header checkbox and name are hidden.
		if (this.mEnterprises.size() == 0) {
			mImageCheckAll.setVisibility(View.INVISIBLE);
			vName.setVisibility(View.INVISIBLE);
		}
		
		// Liste des précédent choix
		mSelecteds = new ArrayList<String>();

		// A set, so the same key object is added once even if several listed enterprises share its
		// server id.
		Collection<UserKeyBeans> vKeys = new HashSet<UserKeyBeans>();
		
		// Example: keys for this field with data ids -1, 10 and 99, with enterprises 10 and 20,
		// keep -1 and 10 and drop 99.
		if(mFilter) {
			for(UserKeyBeans vKey : this.mEnvironment.getUser().getKeys()) {
				if(this.mFormField.equals(vKey.getFormFieldId())) {
					if(vKey.getDataId().equals(-1L)) {
						vKeys.add(vKey);
					}
					
					for(EnterpriseBeans vEnterprise : this.mEnterprises) {
						if(vEnterprise.getServerPK().equals(Long.toString(vKey.getDataId()))) {
							vKeys.add(vKey);
						}
					}
				}
			}
		} else {
			for(UserKeyBeans vKey : this.mEnvironment.getUser().getKeys()) {
				if(this.mFormField.equals(vKey.getFormFieldId())) {
					vKeys.add(vKey);
				}
			}
		}
		

		// The -1 key contributes no selection.
		for(UserKeyBeans vKey : vKeys) {
			if(!vKey.getDataId().equals(-1L))
				mSelecteds.add(Long.toString(vKey.getDataId()));
		}
		
		// When the field has no keys yet, every enterprise is checked, which creates a key for
		// each and fills mSelecteds.
		if (vKeys.isEmpty())
			for (EnterpriseBeans l : mEnterprises) {
				check(l);
		}
		
		if (this.mEnterprises.size() == this.mSelecteds.size()) {
			allChecked = true;
			mImageCheckAll.setImageResource(R.drawable.ic_checkbox_checked);
		}

		RecyclerView vList = (RecyclerView)findViewById(R.id.deposit_list);
		vList.setLayoutManager(new LinearLayoutManager(this));
		
		// The adapter is given the environment and form field along with the enterprise list and
		// the tap listener.
		this.mAdapter = new DepositAdapter(this, this.mEnvironment, this.mFormField);
		
		this.mAdapter.setEnterprises(this.mEnterprises);
		this.mAdapter.setSelectedListener(this.mSelectedListener);
		
		vList.setAdapter(this.mAdapter);
	}
	
	@Override
		public void onBackPressed() {
			this.backAction();
		}
	
	private void backAction() {
		// A mandatory screen cannot be left with nothing selected; the dialog is shown and the
		// activity stays open.
		if(mMandatory && mSelecteds.size() == 0) {
			AlertDialog vDialog = new AlertDialog.Builder(DepositActivity.this)
				.setMessage(R.string.deposit_error_transmission_laboratories_one)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			
			vDialog.show();
			
			return;
		} else {
			this.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		getMenuInflater().inflate(R.menu.menu_deposit, pMenu);
		
		// The call action is hidden when no emergency phone number is configured.
		if (this.mEnvironment.getEmergencyPhone() == null) {
			MenuItem vPhoneItem = pMenu.findItem(R.id.action_apps_call);
			vPhoneItem.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		int vId = pItem.getItemId();
		
		if(vId == android.R.id.home) {
			this.backAction();
			return true;
		} else if(vId == R.id.action_apps_call) {
			Bundle vParams = new Bundle();
		    vParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
		    vParams.putString(FirebaseAnalytics.Param.ITEM_NAME,"emergency phone call");

		    FirebaseAnalytics vAnalytics = FirebaseAnalytics.getInstance(this);
		    vAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, vParams);

		    // ACTION_CALL needs the call permission, so the call is started only once it is
		    // granted; a refusal shows an error dialog.
		    PermissionRequest.checkCallPermission(this, new PermissionCallback() {
				
				@Override
				public void permissionRefused() {
					AlertDialog vDialog = new AlertDialog.Builder(DepositActivity.this)
					    	.setTitle(getString(R.string._error))
		    				.setMessage(getString(R.string.permission_error_phone))
				    			.setPositiveButton(android.R.string.ok, null)
				    			.create();

				    vDialog.show();
				}
				
				@Override
				public void permissionGranted() {
					Intent vIntent = new Intent(Intent.ACTION_CALL);
		            vIntent.setData(Uri.parse(String.format("tel:%s", DepositActivity.this.mEnvironment.getEmergencyPhone())));
		            startActivity(vIntent);
				}
				
			});
		    
		    return true;
		}

		return super.onOptionsItemSelected(pItem);
	}
	
	/**
	 * Applies the same filter as onCreate to the live key collection on every call. The break
	 * stops after the first matching enterprise, so each key appears at most once.
	 */
	private List<UserKeyBeans> getUserKey(){
		List<UserKeyBeans> vKeys = new LinkedList<>();
		
		if(mFilter){
			for (UserKeyBeans vKey : this.mEnvironment.getUser().getKeys()) {
				if(vKey.getFormFieldId().equals(this.mFormField)){
					if(vKey.getDataId().equals(-1L)) {
						vKeys.add(vKey);
					}
					
					for(EnterpriseBeans vEnterprise : this.mEnterprises) {
						if(vEnterprise.getServerPK().equals(Long.toString(vKey.getDataId()))) {
							vKeys.add(vKey);
							break;
						}
					}
				}
			}
		} else {
			for (UserKeyBeans vKey : this.mEnvironment.getUser().getKeys()) {
				if(vKey.getFormFieldId().equals(this.mFormField)){
					vKeys.add(vKey);
				}
			}
		}
		
		return vKeys;
	}

	/*
	 * select all/remove all entreprise fonction
	 * 
	 */
	private void all(boolean b) {
		for (EnterpriseBeans e : this.mEnterprises) {
			if(b) {
				check(e);
			} else {
				uncheck(e);
			}
		}
		
		this.mAdapter.notifyDataSetChanged();
		return;
	}
	
	/**
	 * Ignores the filter: true when any key for this field points at the enterprise's server id.
	 */
	private boolean selected(EnterpriseBeans pEnterprise) {
		for (UserKeyBeans vKey1 : this.mEnvironment.getUser().getKeys()) {
			if(vKey1.getFormFieldId().equals(this.mFormField) && pEnterprise.getServerPK().equals(Long.toString(vKey1.getDataId()))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Does nothing if a key for this enterprise already exists. Otherwise a lone -1 key is removed
	 * first, then a new key is added; for example, keys {-1} with enterprise "10" become {10}, and
	 * mSelecteds becomes ["10"].
	 */
	private void check(EnterpriseBeans pEnterprise) {
		List<UserKeyBeans> vKeys = getUserKey();
		
		for(UserKeyBeans vKey : vKeys) {
			if (pEnterprise.getServerPK().equals(Long.toString(vKey.getDataId()))) {
				return;
			}
		}
		
		if(vKeys.size() == 1) {
			UserKeyBeans key = vKeys.get(0);
			if (key.getDataId() == -1) {
				this.mEnvironment.getUser().getKeys().remove(key);
			}
		}
		
		UserKeyBeans vNewKey = new UserKeyBeans();
		vNewKey.setUser(this.mEnvironment.getUser());
		vNewKey.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
		// Both ids are parsed from server id strings, so a non-numeric one throws
		// NumberFormatException.
		vNewKey.setUserId(Long.valueOf(this.mEnvironment.getUser().getServerPK()));
		vNewKey.setDataId(Long.valueOf(pEnterprise.getServerPK()));
		vNewKey.setFormFieldId(this.mFormField);
		
		this.mEnvironment.getUser().getKeys().add(vNewKey);
		this.mSelecteds.add(pEnterprise.getServerPK());
	}
	
	/**
	 * Removes the enterprise's key and id. If no key for the field is left, a -1 key is added, for
	 * example {10} becomes {-1}; onCreate then finds a key and does not select all enterprises.
	 */
	private void uncheck(EnterpriseBeans pEnterprise) {
		List<UserKeyBeans> vKeys = getUserKey();
		for (UserKeyBeans vKey : vKeys) {
			if(vKey.getFormFieldId().equals(this.mFormField) && pEnterprise.getServerPK().equals(Long.toString(vKey.getDataId()))) {
				// Removal is from the user's collection, not from vKeys, which is a separate list
				// built by getUserKey.
				this.mEnvironment.getUser().getKeys().remove(vKey);
				this.mSelecteds.remove(pEnterprise.getServerPK());
			}
		}
		
		if (getUserKey().isEmpty()) {
			UserKeyBeans vNewKey = new UserKeyBeans();
			vNewKey.setUser(this.mEnvironment.getUser());
			vNewKey.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
			vNewKey.setUserId(Long.valueOf(this.mEnvironment.getUser().getServerPK()));
			vNewKey.setDataId(-1L);
			vNewKey.setFormFieldId(this.mFormField);
			
			this.mEnvironment.getUser().getKeys().add(vNewKey);
		}
	}
	
	/**
	 * Selects or clears every enterprise depending on allChecked; check skips enterprises that
	 * already have a key, so selecting all adds no duplicates.
	 */
	public void onClickCheckAll(View view) {
		
		 if (!allChecked) {
			all(true);
			allChecked = true;
			mImageCheckAll.setImageResource(R.drawable.ic_checkbox_checked);
		} else if (allChecked) {
			all(false);
			allChecked = false;
			mImageCheckAll.setImageResource(R.drawable.ic_checkbox_uncheck);
		}
		
		this.mEnvironment.getUser().setSync(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
		
		pOutState.putInt(EXTRA_TITLE, this.mTitle);
		// The list is copied into an ArrayList so it can be stored as Serializable.
		pOutState.putSerializable(EXTRA_ENTERPRISES, new ArrayList<EnterpriseBeans>(this.mEnterprises));
		pOutState.putBoolean(EXTRA_MANDATORY, this.mMandatory);
		pOutState.putBoolean(EXTRA_FILTER, this.mFilter);
		pOutState.putLong(EXTRA_FORM_FIELD, this.mFormField);
	}
	
	public static Intent newInstance(Context pContext, int pTitle, Collection<EnterpriseBeans> pEnterprises, boolean pMandatory, boolean pFilter, Long pFormField) {
		Intent vIntent = new Intent(pContext, DepositActivity.class);
		
		Bundle vExtras = new Bundle();
		vExtras.putInt(EXTRA_TITLE, pTitle);
		vExtras.putSerializable(EXTRA_ENTERPRISES, new ArrayList<EnterpriseBeans>(pEnterprises));
		vExtras.putBoolean(EXTRA_MANDATORY, pMandatory);
		vExtras.putBoolean(EXTRA_FILTER, pFilter);
		// pFormField is unboxed here, so a null value throws NullPointerException.
		vExtras.putLong(EXTRA_FORM_FIELD, pFormField);
		
		vIntent.putExtras(vExtras);
		
		return vIntent;
	}

}
