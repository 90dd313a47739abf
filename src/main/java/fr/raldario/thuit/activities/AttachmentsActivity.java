/*
 * Shows the facts attached to a sampling record's appointment, then adds the patient's other
 * attachments fetched from the server, and hands the record back as the activity result. onCreate
 * reads the record and fills mAttachments with the appointment's own fact objects. It then starts
 * PatientAttachmentsTask, which appends server facts whose server key is not yet listed. A preview
 * is stacked as a full-screen image over the layout's frame, and the back key removes it before
 * leaving. A type change edits the shared fact in place and sends it to the server only when the
 * fact is not one of the record's own.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ortiz.touchview.TouchImageView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AttachmentAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of an appointment: its own ones, then the patient's ones known to the server.
 * A preview opens full screen; the type of an editable attachment can be changed. The record is
 * returned under EXTRA_RECORD.
 */
public class AttachmentsActivity extends ThuitActivity implements AttachmentAdapter.AttachmentSelectedListerner {

    /**
     * Same key for the launch extra, the saved instance state and the result intent.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.AttachmentsActivity.record";

    /**
     * Static, so it is shared by every instance; the background task reads it through isActive
     * before touching the activity.
     */
    private static boolean active;

    private SampleRecord mSampleRecord;
    private AttachmentAdapter mAdapter;
    /**
     * Holds the very fact objects of the record, not copies, so a type change made through the
     * adapter is already inside the record that is returned.
     */
    private List<FactBeans> mAttachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);

        // After a recreation the saved bundle wins over the launch extras, so type changes made
        // since launch are kept; newInstance always puts the record under EXTRA_RECORD.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);
        active = true;
        AppointmentBeans appointment = mSampleRecord.getAppointment();

        mAttachments = new ArrayList<>();
        // Facts are taken by reference; isRecordAttachment depends on this to recognise them
        // later.
        for (AppointmentAttachmentBeans attachment : appointment.getAttachmentList()) {
            mAttachments.add(attachment.getFact());
        }

        RecyclerView list = findViewById(R.id.attachments_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The last argument allows editing only while the appointment is not over.
        mAdapter = new AttachmentAdapter(this, mEnvironment, appointment, !appointment.isOver());
        mAdapter.setAttachments(mAttachments);
        mAdapter.setSelectedListener(this);
        list.setAdapter(mAdapter);

        // The server lookup needs the patient's server key; without one, only the visit's own
        // attachments are listed.
        if (appointment.getPatient() != null && appointment.getPatient().getServerPK() != null) {
            new PatientAttachmentsTask(this, mEnvironment).execute();
        }
    }

    @Override
    protected void onDestroy() {
        active = false;
        super.onDestroy();
    }

    /**
     * True while an AttachmentsActivity is alive; previews loaded later check it before drawing.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * The caller receives the same record, possibly changed, as the result under EXTRA_RECORD.
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
        Intent intent = new Intent(pContext, AttachmentsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, pSampleRecord);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is rebuilt.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnRecord();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Every child after the first is treated as a preview; removing the last one closes the
        // newest, so stacked previews close one per back press.
        FrameLayout main = findViewById(R.id.attachments_main);
        // An open preview is closed first.
        if (main.getChildCount() > 1) {
            main.removeViewAt(main.getChildCount() - 1);
        } else {
            returnRecord();
        }
    }

    /**
     * Both the home button and back end here, always with RESULT_OK and the current record.
     */
    private void returnRecord() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // ************************************************************
    // ================= AttachmentSelectedListerner ==============
    // ************************************************************

    @Override
    public void onSelectedPreview(Context pContext, Environment pEnvironment, View pView, int pPosition) {
        FactBeans fact = mAdapter.getItem(pPosition);
        // The enclosure link is resolved under the app's private files directory.
        File file = new File(getFilesDir(), fact.getEnclosure().getLink());
        FrameLayout main = findViewById(R.id.attachments_main);
        TouchImageView imageView = new TouchImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // The preview covers the frame; a click on it removes it again.
        main.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (!isDestroyed()) {
            // Glide is given the application context, so the load follows the application's
            // lifecycle rather than this activity's.
            Glide.with(getApplicationContext()).load(file).into(imageView);
        }
        imageView.setOnClickListener(main::removeView);
    }

    /**
     * Offers the document types. An attachment of this visit changes within the record; another
     * one is sent to the server at once.
     */
    @Override
    public void onSelectedType(Context pContext, Environment pEnvironment, View pView, int pPosition) {
        final FactBeans fact = mAdapter.getItem(pPosition);
        // Labels are built in the same order as types, so the clicked index `which` picks the
        // matching catalog entry.
        final List<CatalogBeans> types = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_FACT_DOCUMENT_TYPE);
        String[] labels = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            labels[i] = types.get(i).getLabel();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.attachments_title_type)
                .setItems(labels, (dialog, which) -> {
                    fact.setDocumentTypePk(types.get(which).getServerPK());
                    fact.setLibel(types.get(which).getLabel());
                    // The fact is flagged as not synchronised, because its type was changed
                    // locally.
                    fact.setSync(false);
                    // The visit's own attachments travel back inside the record; any other fact is
                    // sent to the server right away.
                    if (!isRecordAttachment(fact)) {
                        new FactUpdateTask(this, mEnvironment).execute(fact);
                    }
                    mAdapter.notifyItemChanged(pPosition);
                })
                .create().show();
    }

    @Override
    public void onSelectedItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
    }

    @Override
    public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
        return false;
    }

    /**
     * Compares with ==, not equals, so only the exact objects taken from the record in onCreate
     * match.
     */
    private boolean isRecordAttachment(FactBeans pFact) {
        for (AppointmentAttachmentBeans attachment : mSampleRecord.getAppointment().getAttachmentList()) {
            if (attachment.getFact() == pFact) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the patient's attachments known to the server and not already listed.
     */
    private void addPatientAttachments(List<FactBeans> pFacts) {
        for (FactBeans fact : pFacts) {
            boolean listed = false;
            for (FactBeans other : mAttachments) {
                // Duplicates are detected only by server key, and a listed fact without a key
                // never matches. For example, with listed keys {12, null} and fetched keys {12,
                // 40}, only 40 is appended.
                if (other.getServerPK() != null && other.getServerPK().equals(fact.getServerPK())) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                mAttachments.add(fact);
            }
        }
        // The whole list is refreshed because rows were appended at the end.
        mAdapter.notifyDataSetChanged();
    }

    private static class PatientAttachmentsTask extends PadAsyncTask<Void, Void, List<FactBeans>> {

        PatientAttachmentsTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected List<FactBeans> doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            // The task's context is this activity, so it is cast back to read the record.
            AppointmentBeans appointment = ((AttachmentsActivity) getContext()).mSampleRecord.getAppointment();
            return new ThuitFactDaoImpl(getContext()).findPatientAttachment(getEnvironment(),
                    appointment.getPatient().getServerPK(), appointment.getServerPK());
        }

        @Override
        protected void onSuccessExecute(List<FactBeans> pFacts) {
            // The result is dropped when it is null or no activity is alive any more.
            if (pFacts != null && isActive()) {
                ((AttachmentsActivity) getContext()).addPatientAttachments(pFacts);
            }
        }
    }

    private static class FactUpdateTask extends PadAsyncTask<FactBeans, Void, FactBeans> {

        FactUpdateTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected FactBeans doIt(FactBeans... pFacts) throws DaoException, LoginException, UpdateException, ResetException {
            // The server's answer is also stored locally by the DAO.
            return new ThuitFactDaoImpl(getContext()).update(getEnvironment(), pFacts[0]);
        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            // After the base handling, the failure is also reported to Crashlytics; the changed
            // fact stays in the list either way.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
