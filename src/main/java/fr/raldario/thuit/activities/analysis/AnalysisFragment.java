package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.BioAnalysisAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.util.Iterator;

/**
 * Fragment utilisé pour la consultation des analyses.
 */
public abstract class AnalysisFragment extends ThuitFragment {

    /**
     * The same key carries the SampleRecord in the fragment arguments and in saved state.
     */
    public static final String EXTRA_RECORD =
            "fr.raldario.thuit.activities.analysis.AnalysisFragment.record";

    private static final String TAG = "fr.raldario";

    protected SampleRecord mSampleRecord;
    /**
     * A long press opens the detail screen. A tap toggles the analysis in or out of the current
     * appointment.
     */
    private SelectedListener selectedListener = new SelectedListener() {

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV,
                                       int position) {

            BioAnalysisAdapter adapter = getAdapter();
            BiologyAnalysisBeans bio = adapter.getItem(position);
            pContext.startActivity(AnalysisDetailActivity.
                    newIntance(pContext, mEnvironment, bio));

            return true;
        }

        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV,
                                   int position) {

            // récup le rdv en cours (contient la liste des analyses sélectionnées)
            AppointmentBeans appointment = mSampleRecord.getAppointment();

            // l'adapter
            BioAnalysisAdapter adapter = getAdapter();

            // Lookup analysis
            BiologyAnalysisBeans bio = adapter.getItem(position);

            // Si déjà dans le tableau d'analyse, on enlève
            boolean find = false;
            // Membership uses BiologyAnalysisBeans.equals against each entry's analysis, and stops
            // at the first match.
            for (AnalysisBeans manage : appointment.getAnalysisList()) {
                if (bio.equals(manage.getAnalysis())) {
                    find = true;
                    break;
                }
            }

            boolean update;

            if (find) {
                // On enlève l'analyse du rdv
                update = remove(bio);
            } else {
                // On ajoute l'analyse au rdv
                update = add(bio, position);
            }

            // Nothing is refreshed when remove refuses a locked analysis. The row and the pager's
            // copy of the record change only on a real update.
            if (update) {
                // MAJ vue
                AnalysisFragment.this.getAdapter().notifyItemChanged(position);
                // MAJ valeur
                ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);
            }
        }

        /**
         * Ajoute l'analyse de pBiologyAnalysis au rdv courant
         * Comme ce n'est pas déjà une analyse du rdv, on l'ajoute à la liste
         * Si l'analyse contient des valeur, on commente l'analyse en ouvrant la pop-up
         *
         * @param pBiologyAnalysis L'analyse à ajouter au rdv
         */
        private boolean add(BiologyAnalysisBeans pBiologyAnalysis, int position) {
            // récup le rdv en cours (contient la liste des analyses sélectionnées)
            AppointmentBeans appointment = mSampleRecord.getAppointment();


            // Not found, add
            AnalysisBeans manageAnalysis = new AnalysisBeans();
            // No duplicate check is made here. onSelectedItem calls add only when no matching
            // entry exists.
            manageAnalysis.setAnalysis(pBiologyAnalysis);
            // commentAnalysis finds the entry later by comparing this key with the server PK.
            manageAnalysis.setAnalysisPK(pBiologyAnalysis.getServerPK());

            manageAnalysis.setAppointment(appointment);
            appointment.getAnalysisList().add(manageAnalysis);

            // vérifie si c'est la première fois qu'on répond à cette question
            if (!mSampleRecord.isAnalysisAnswered(pBiologyAnalysis)) {
                // On combine sur la question uniquement si c'est une analyse à choix de réponse
                if (pBiologyAnalysis.getValueChoice() != null) {
                    // On ouvre la fenêtre des commentaires
                    commentAnalysis(pBiologyAnalysis, position);

                    // on conserve la question répondue
                    mSampleRecord.addAnalysisAnswered(pBiologyAnalysis);
                }
            }
            String msg = "Analysis added " + manageAnalysis.getAnalysis().getCode();
            Logger.log(LogLevel.DEBUG, getContext(), mEnvironment, msg, getClass(), "add");

            return true;
        }

        // OK writes the input to the first appointment entry with this analysis key. Empty input
        // leaves any existing comment unchanged, and Cancel changes nothing.
        private void commentAnalysis(final BiologyAnalysisBeans pBiologyAnalysis, final int position) {

            AnalysisCommentDialog dialog = new AnalysisCommentDialog(getActivity(),
                    pBiologyAnalysis);
            dialog.setTitle(pBiologyAnalysis.getLabel());
            dialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                // Ajout des commentaires
                for (AnalysisBeans manageAnalysis1 : mSampleRecord
                        .getAppointment().getAnalysisList()) {
                    // Every entry checked before the match must have a non-null analysis key,
                    // since it is dereferenced.
                    if (!manageAnalysis1.getAnalysisPK()
                            .equals(pBiologyAnalysis.getServerPK())) {
                        continue;
                    }

                    // Ajout du commentaire.
                    if (!dialog.getInput().getText().toString().isEmpty()) {
                        manageAnalysis1.setComment(dialog.getInput().getText()
                                .toString());
                    }
                    break;
                }

                // MAJ valeur
                ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);

                // MAJ vue
                getAdapter().notifyItemChanged(position);
            });
            dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                // Annulation des commentaires
                dialogInterface.cancel();
            });
            dialog.show();
        }

        /**
         * Supprime l'analyse de pBiologyAnalysis au rdv courant
         * Comme c'est déjà une analyse du rdv, on l'enlève à la liste
         *
         * @param pBiologyAnalysis L'analyse à supprimer du rdv
         * @return True si l'action a été effectué (l'analyse n'était pas une "valeur fixe")
         */
        private boolean remove(BiologyAnalysisBeans pBiologyAnalysis) {
            // récup le rdv en cours (contient la liste des analyses sélectionnées)
            AppointmentBeans appointment = mSampleRecord.getAppointment();

            Iterator<AnalysisBeans> it = appointment.getAnalysisList().iterator();
            while (it.hasNext()) {
                AnalysisBeans manageAnalysis1 = it.next();
                // Only the first matching entry decides. If it is locked, the method returns false
                // without looking further.
                if (pBiologyAnalysis.equals(manageAnalysis1.getAnalysis())) {
                    // On vérifie que l'analyse ne provient ni du DMDIV ni du serveur
                    if (!isAnalysisOther(manageAnalysis1)) {
                        // Elle ne provient ni du DMDIV ni du serveur, on peut l'enlever

                        mSampleRecord.removeAnalysisAnswered(pBiologyAnalysis);

                        // Removal through the iterator avoids a ConcurrentModificationException on
                        // the list being walked.
                        it.remove();

                        String msg = "Analysis deleted " + manageAnalysis1.getAnalysis().getCode();
                        Logger.log(LogLevel.DEBUG, getContext(), mEnvironment, msg, getClass(),
                                "remove");

                        return true;
                    } else {
                        // ce n'est pas considéré comme une action
                        return false;
                    }
                }
            }

            return false;
        }

        /**
         * Détecte si pAnalysisBeans provient du DMDIV ou du serveur.
         */
        private boolean isAnalysisOther(AnalysisBeans pAnalysisBeans) {
            // An entry is locked when a DMDIV result exists for the same server id, or when the
            // server assigned it (rdvAssignId is YES).
            for (DmdivResultBeans dmdivBeans : pAnalysisBeans.getAppointment().getDmdivResultList()) {
                if (dmdivBeans.getAnalysisId().equals(pAnalysisBeans.getAnalysis().getServerId())) {
                    return true;
                }
            }

            return CatalogDao.YES.equals(pAnalysisBeans.getRdvAssignId());
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Init view
        View view = inflater.inflate(R.layout.fragment_analysis_list, container, false);

        // Init extras
        Bundle arguments = getArguments();
        if (savedInstanceState != null) {
            arguments = savedInstanceState;
        }

        // Read from the arguments or from saved state, whichever the rule above selected.
        // onSaveInstanceState writes the same key.
        mSampleRecord = (SampleRecord) arguments.get(EXTRA_RECORD);

        // Find widget
        BioAnalysisAdapter adapter = getAdapter();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.analysis_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        recyclerView.setAdapter(adapter);

        adapter.setSelectedListener(selectedListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * This must return the same instance on every call, because the listener reads items and
     * notifies changes through it.
     */
    protected abstract BioAnalysisAdapter getAdapter();
}
