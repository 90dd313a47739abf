/*
 * Shows the sampler's settings: a choice of appointment subtitle, plus three blocks that open
 * DepositActivity with a list of laboratory-care, pharmacy or deposit-place choices. onCreate
 * first finds the laboratory-care multiple key and the office's deposit racing, then wires each
 * block. When a racing exists, each list is narrowed to the entries whose server PK matches one of
 * its deposits; without one, the full list is offered. DAO errors are recorded to Crashlytics and
 * leave the affected values null. Leaving by back or home saves the sampler locally, then UserSync
 * sends it over REST and hands it to SyncService if the server answers with an error status.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.client.HttpStatusCodeException;

public class SettingsActivity extends ThuitActivity {
    private static final String TAG = "fr.raldario";

    private RelativeLayout mAppointmentSubtitle;
    private TextView mAppointmentSubtitleValue;
    private RelativeLayout mLaboratoryCare;
    private RelativeLayout mPharmacy;
    private RelativeLayout mDeposit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mAppointmentSubtitle = findViewById(R.id.settings_block_appointment_subtitle);
        mAppointmentSubtitleValue = findViewById(R.id.settings_label_appointment_subtitle_value);

        mLaboratoryCare=findViewById(R.id.settings_block_laboratory_care);
        mPharmacy=findViewById(R.id.settings_block_pharmacy);
        mDeposit=findViewById(R.id.settings_block_deposit);

        appointmentSubtitle();

        RacingBeans racing=null;
        String laboratoryCareMultiplePK=null;
        try {
            // A replacement sampler takes the multiple id from its establishment link for the
            // current office; any other sampler reads it from itself. With no office it stays
            // null, and laboratoryCare then hides its block.
            if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
                if (mEnvironment.getOffice()!=null) {
                    SamplerEstablishmentDaoImpl sedi=new SamplerEstablishmentDaoImpl(this);
                    // The office server PK is a string, so it is parsed to a long for the lookup,
                    // and the id found is turned back into a string.
                    laboratoryCareMultiplePK=Long.toString(sedi.findByEstablishmentSample(mEnvironment, Long.valueOf(Long.parseLong(mEnvironment.getOffice().getServerPK()))).getLaboratoryCareMultipleId());
                }
            } else {
                laboratoryCareMultiplePK=mEnvironment.getSampler().getLaboratoryCareMultiplePK();
            }

            // The racing is only looked up when the office names a deposit racing; otherwise it
            // stays null and every block offers its full list.
            if (mEnvironment.getOffice()!=null && mEnvironment.getOffice().getDepositRacingId()!=null) {
                RacingDaoImpl redi = new RacingDaoImpl(this);
                racing = redi.findByServerPK(mEnvironment, Long.toString(mEnvironment.getOffice().getDepositRacingId()));
            }
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        laboratoryCare(racing, laboratoryCareMultiplePK);
        pharmacy(racing);
        deposit(racing);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * The sampler is saved before the sync starts and before the activity finishes; a save failure
     * is only logged, and the sync and finish still run.
     */
    private void backAction() {
        try {
            SamplerDaoImpl dao = new SamplerDaoImpl(this);
            dao.save(mEnvironment, mEnvironment.getSampler());
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Push the sampler to the server
        new UserSync(this, mEnvironment).execute(mEnvironment.getSampler());

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home (up) button goes through the same save-and-sync path as the back key.
        switch(item.getItemId()) {
            case android.R.id.home: {
                backAction();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the user's key for the appointment subtitle by searching a copy of the key list. If
     * there is none, a new key set to hour is created and added to the user's keys so later saves
     * carry it.
     */
    private void appointmentSubtitle() {
        UserKeyBeans look=null;

        for (UserKeyBeans key : new LinkedList<>(mEnvironment.getUser().getKeys())) {
            if (key.getFormFieldId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
                look=key;
                break;
            }
        }
        if (look==null) {
            look=new UserKeyBeans();
            look.setFormFieldId(UserKeyBeans.APPOINTMENT_SUBTITLE);
            look.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
            look.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
            look.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR);

            mEnvironment.getUser().getKeys().add(look);
        }

        // AtomicInteger serves as a mutable holder shared with the listeners, so the dialog opens
        // with the last choice preselected.
        final AtomicInteger selected=new AtomicInteger();
        // Any data id other than hour is shown as address, at index 1.
        if (look.getDataId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR)) {
            mAppointmentSubtitleValue.setText(getString(R.string.settings_label_appointment_subtitle_hour));
            selected.set(0);
        } else {
            mAppointmentSubtitleValue.setText(getString(R.string.settings_label_appointment_subtitle_address));
            selected.set(1);
        }

        final UserKeyBeans key=look;
        mAppointmentSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] values=new String[]{getString(R.string.settings_label_appointment_subtitle_hour),
                                                   getString(R.string.settings_label_appointment_subtitle_address)};
                AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.settings_label_appointment_subtitle);
                builder.setSingleChoiceItems(values, selected.get(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        mAppointmentSubtitleValue.setText(values[item]);
                        selected.set(item);
                        // Index 0 and index 1 match the order of the values array: hour, then
                        // address.
                        if (item==0) {
                            key.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR);
                        } else if (item==1) {
                            key.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_ADDRESS);
                        }
                        try {
                            SamplerDaoImpl dao = new SamplerDaoImpl(SettingsActivity.this);
                            // The choice is saved as soon as it is tapped, and the broadcast lets
                            // listeners for this action resynchronise with a RESULT_OK result.
                            dao.save(mEnvironment, mEnvironment.getSampler());

                            Intent intent = new Intent("fr.raldario.thuit.record.RecordSync.Synchronize");
                            intent.putExtra("result", RESULT_OK);
                            SettingsActivity.this.sendBroadcast(intent);
                        } catch (DaoException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // The dialog closes even when the save fails.
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                // The positive button is labelled cancel and only closes the dialog; a tapped
                // choice has already been applied and saved.
                builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The block is active only when the multiple PK is exactly "0"; any other value, including
     * null, hides it.
     */
    private void laboratoryCare(final RacingBeans pRacing, String pLaboratoryCareMultiplePK) {
        if ("0".equals(pLaboratoryCareMultiplePK)) {
            mLaboratoryCare.setOnClickListener(view-> {
                try {
                    EnterpriseDaoImpl edi = new EnterpriseDaoImpl(SettingsActivity.this);
                    List<EnterpriseBeans> all=edi.findByEntityType(mEnvironment, -112L);
                    // The set is sorted by name ignoring case, and two enterprises whose names are
                    // equal apart from case count as one: "Lab A" then "lab a" keeps only the
                    // first.
                    Collection<EnterpriseBeans> values=new TreeSet<>((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

                    Intent intent;
                    if (pRacing!=null) {
                        Boolean defaultFound=Boolean.FALSE;
                        // Every racing deposit is checked against every enterprise; an enterprise
                        // that matches several deposits is stored once because values is a set.
                        for (RacingDepositBeans rs : pRacing.getDepositList()) {
                            for (EnterpriseBeans enterprise : all) {
                                if (rs.getDeposit().getServerPK().equals(enterprise.getServerPK())) {
                                    values.add(enterprise);
                                    if (mEnvironment.getEstablishmentCareDefault().getServerPK().equals(enterprise.getServerPK())) {
                                        defaultFound=Boolean.TRUE;
                                    }
                                }
                            }
                        }
                        // When a racing exists, the default care establishment is added even if no
                        // deposit matched it, so it can always be chosen.
                        if (!defaultFound) {
                            // l'etablissement par defaut ne fait pas parti de la liste
                            values.add(mEnvironment.getEstablishmentCareDefault());
                        }

                        // The first flag is true only for laboratory care; the second is true when
                        // the list was narrowed by a racing.
                        intent=DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_laboratorycare,
                                values, true, true, UserKeyBeans.SAMPLER_KEY_LABORATORYCARE);
                    } else {
                        // Without a racing, the DAO list is passed as returned, not through the
                        // sorted set.
                        intent=DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_laboratorycare,
                                all, true, false, UserKeyBeans.SAMPLER_KEY_LABORATORYCARE);
                    }

                    SettingsActivity.this.startActivity(intent);
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        } else {
            mLaboratoryCare.setVisibility(View.GONE);
        }
    }

    private void pharmacy(final RacingBeans pRacing) {
        mPharmacy.setOnClickListener(view-> {
            try {
                EnterpriseDaoImpl edi = new EnterpriseDaoImpl(SettingsActivity.this);
                // Pharmacies are read for two entity types, -321 and -70026, in one query.
                List<EnterpriseBeans> all = edi.findByEntityType(mEnvironment, -321L, Long.valueOf(-70026L));
                Collection<EnterpriseBeans> values = new TreeSet<>((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

                Intent intent;
                if (pRacing!=null) {
                    for (RacingDepositBeans rs : pRacing.getDepositList()) {
                        for (EnterpriseBeans enterprise : all) {
                            if (rs.getDeposit().getServerPK().equals(enterprise.getServerPK())) {
                                values.add(enterprise);
                            }
                        }
                    }
                    intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_pharmacy,
                            values, false, true, UserKeyBeans.SAMPLER_KEY_PHARMACY);
                } else {
                    // Unlike laboratory care, the full list still goes through the sorted set, so
                    // it is ordered by name and names equal apart from case collapse into one
                    // entry.
                    values.addAll(all);

                    intent=DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_pharmacy,
                            values, false, false, UserKeyBeans.SAMPLER_KEY_PHARMACY);
                }

                SettingsActivity.this.startActivity(intent);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    private void deposit(final RacingBeans pRacing) {
        // The deposit block is active only when the sampler's collector PK is exactly "0";
        // otherwise it is hidden.
        if ("0".equals(mEnvironment.getSampler().getCollectorPK())) {
            mDeposit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        EstablishmentSampleDaoImpl
                                esdi = new EstablishmentSampleDaoImpl(SettingsActivity.this);
                        // Deposit places come from two sources: collector establishments and
                        // enterprises of entity type -321.
                        List<EstablishmentSampleBeans> all = esdi.findCollector(mEnvironment);

                        EnterpriseDaoImpl edi = new EnterpriseDaoImpl(SettingsActivity.this);
                        List<EnterpriseBeans> allEnterprise=edi.findByEntityType(mEnvironment, -321L);

                        // Holds both establishments and enterprises
                        Collection values = new TreeSet<>(new Comparator<EnterpriseBeans>() {
                            @Override
                            public int compare(EnterpriseBeans o1, EnterpriseBeans o2) {
                                return o1.getName().compareToIgnoreCase(o2.getName());
                            }
                        });

                        Intent intent;
                        // Each racing deposit is matched against both collectors and enterprises,
                        // so both kinds can end up in one sorted set.
                        if (pRacing!=null) {
                            for (RacingDepositBeans rs : pRacing.getDepositList()) {
                                for (EstablishmentSampleBeans e : all) {
                                    if (rs.getDeposit().getServerPK().equals(e.getServerPK())) {
                                        values.add(e);
                                    }
                                }
                                for (EnterpriseBeans e : allEnterprise) {
                                    if (rs.getDeposit().getServerPK().equals(e.getServerPK())) {
                                        values.add(e);
                                    }
                                }
                            }
                            intent=DepositActivity.newInstance(SettingsActivity.this,
                                    R.string.deposit_title_depositplace,
                                    values, false, true, UserKeyBeans.SAMPLER_KEY_DEPOSIT);
                        } else {
                            // Without a racing, both full lists are merged into the same
                            // name-sorted set.
                            values.addAll(all);
                            values.addAll(allEnterprise);

                            intent=DepositActivity.newInstance(SettingsActivity.this,
                                    R.string.deposit_title_depositplace,
                                    values, false, false, UserKeyBeans.SAMPLER_KEY_DEPOSIT);
                        }
                        SettingsActivity.this.startActivity(intent);
                    } catch (DaoException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else {
            mDeposit.setVisibility(View.GONE);
        }
    }

    public static Intent newInstance(Context pContext) {
        return new Intent(pContext, SettingsActivity.class);
    }

    /**
     * Runs the REST update of the sampler through PadAsyncTask with the activity's context and
     * environment; the sampler to send is the first parameter.
     */
    private static class UserSync extends PadAsyncTask<SamplerBeans, Void, Void> {
        UserSync(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected Void doIt(SamplerBeans... pParam) throws DaoException {
            try {
                SamplerBeans sampler = pParam[0];
                // The sync flag is cleared before the server call is made.
                sampler.setSync(Boolean.FALSE);
                fr.raldario.thuit_core.dao.rest.SamplerDaoImpl dao = new fr.raldario.thuit_core.dao.rest.SamplerDaoImpl(UserSync.this.getContext());
                dao.update(UserSync.this.getEnvironment(), sampler);
            } catch (HttpStatusCodeException e) {
                // When the server answers with an HTTP error status, the sampler is passed to
                // SyncService.sampler instead; a DaoException is not caught here and leaves doIt.
                SyncService.sampler(pParam[0]);
            }
            return null;
        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
        }
    }
}
