/*
 * Holds the state of one sampling session: the appointment being recorded, the barcode parameters
 * for the current office loaded once at construction, the analyses the sampler has answered, the
 * start time and the patient as first attached. getTheoricalSampleNumber builds a tube tree from
 * the appointment's analyses and caches it in transient fields together with the analysis list and
 * form id it was built from. The tree is rebuilt only when either of those changes, and always
 * after deserialization because the transient fields come back null. shouldDisplay scans the same
 * analysis list, loading analyses from the local database when they are not attached.
 */
package fr.raldario.thuit.record;

import android.content.Context;

import fr.raldario.slc_med_core.beans.BiologicalAnalysisControlBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.tube.TubeNode;
import fr.raldario.thuit.tube.TubeTree;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.dao.sql.BarCodeParamDaoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleRecord implements Serializable {

    /**
     * Replacing it through setAppointment changes the analysis list that the tree cache is
     * compared against, so the next tree query rebuilds.
     */
    private AppointmentBeans mAppointment;

    /**
     * Backed by an ArrayList, so adding the same analysis twice keeps both entries, remove drops
     * only the first match, and lookups rely on the beans' equals.
     */
    private final List<BiologyAnalysisBeans> mAnalysisAnswered;

    private List<BarCodeParamBeans> mBarCodeParams;

    /**
     * Wall-clock milliseconds taken at construction; getDuration subtracts it from the current
     * time.
     */
    private long mStart;

    /**
     * Taken from the appointment at construction, so it keeps the original patient even if the
     * appointment is later replaced or its patient changes.
     */
    private PatientBeans mInitialPatient;

    /**
     * Last tree built, valid only while mCacheAnalysis and mCacheFormId match the current inputs.
     */
    private transient TubeNode mCacheNode;

    private transient Collection<AnalysisBeans> mCacheAnalysis;

    private transient Object mCacheFormId;

    public SampleRecord(AppointmentBeans appointment, Context context, Environment environment) {
        mAppointment = appointment;
        mStart = System.currentTimeMillis();
        BarCodeParamDaoImpl dao = new BarCodeParamDaoImpl(context);
        // Queried once for the office of the given environment; a later change of office does not
        // refresh this list.
        mBarCodeParams = dao.findForEstablishmentSampler(environment, environment.getOffice());
        mAnalysisAnswered = new ArrayList<>();
        mInitialPatient = appointment.getPatient();
    }

    public AppointmentBeans getAppointment() {
        return mAppointment;
    }

    public void setAppointment(AppointmentBeans appointment) {
        mAppointment = appointment;
    }

    public long getDuration() {
        return System.currentTimeMillis() - mStart;
    }

    public List<BarCodeParamBeans> getBarCodeParams() {
        return mBarCodeParams;
    }

    public boolean addAnalysisAnswered(BiologyAnalysisBeans analysis) {
        return mAnalysisAnswered.add(analysis);
    }

    public boolean removeAnalysisAnswered(BiologyAnalysisBeans analysis) {
        return mAnalysisAnswered.remove(analysis);
    }

    public void clearAnalysisAnswered() {
        mAnalysisAnswered.clear();
    }

    public boolean isAnalysisAnswered(BiologyAnalysisBeans analysis) {
        return mAnalysisAnswered.contains(analysis);
    }

    public PatientBeans getInitialPatient() {
        return mInitialPatient;
    }

    public void setInitialPatient(PatientBeans initialPatient) {
        mInitialPatient = initialPatient;
    }

    public int getTheoricalSampleNumber(TubeBeans tube) {
        // On recupere ou on reconstruit l'arbre si les analyses ont ete modifie
        TubeNode node;
        // The cache is checked against the analysis list and the tube's form id.
        Object formId = tube.getFormId();
        // Rebuild when there is no cache, when the stored collection no longer equals the
        // appointment's analysis list, or when the form id differs, with a null form id matching
        // only a null cached one.
        if (mCacheAnalysis == null || !mCacheAnalysis.equals(mAppointment.getAnalysisList())
                || (mCacheFormId == null ? formId != null : !mCacheFormId.equals(formId))) {
            List<BiologyAnalysisBeans> analysis = new ArrayList<>();
            for (AnalysisBeans other : mAppointment.getAnalysisList()) {
                // Entries whose analysis bean is not loaded are skipped, so they add no tubes to
                // the tree.
                if (other.getAnalysis() != null) {
                    analysis.add(other.getAnalysis());
                }
            }
            node = TubeTree.getTree(analysis, tube.getFormId());
            mCacheAnalysis = mAppointment.getAnalysisList();
            mCacheFormId = formId;
            mCacheNode = node;
        } else {
            node = mCacheNode;
        }

        // On cherche dans l'arbre si le tube est present et on remonte au depart pour recup le groupId
        Set<Object> groupIds = new HashSet<>();
        // Walks from the node returned by the tree up to the root and collects the group id of
        // every node holding this tube; for example matches with group ids A, A and B give 2,
        // because the set removes duplicates.
        do {
            if (node.getTube() != null && node.getTube().equals(tube.getServerPK())) {
                groupIds.add(node.getGroupId());
            }
            node = node.getParent();
        } while (node != null);
        return groupIds.size();
    }

    /**
     * Returns true as soon as any analysis of the appointment declares a control with this id, and
     * false when none does or the list is empty.
     */
    public boolean shouldDisplay(Context context, Long controlId, Environment environment) {
        for (AnalysisBeans other : mAppointment.getAnalysisList()) {
            BiologyAnalysisBeans analysis = other.getAnalysis();
            if (analysis == null) {
                // Analyses not attached to the entry are looked up by server key in the local
                // database on every call; those still not found are skipped.
                analysis = new BiologyAnalysisDaoImpl(context).findByServerPK(environment, other.getAnalysisPK());
            }
            if (analysis != null) {
                for (BiologicalAnalysisControlBeans control : analysis.getControlList()) {
                    if (control.getControlId().equals(controlId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Record{" +
                "appointment=" + mAppointment +
                '}';
    }
}
