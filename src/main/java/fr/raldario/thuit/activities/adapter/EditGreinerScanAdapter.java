package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.TubeDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter permettant de générer les vues pour chaque échantillon
 */
public class EditGreinerScanAdapter extends RecyclerView.Adapter<EditGreinerScanAdapter.ViewHolder> {

    private final Context mContext;
    private final Environment mEnvironment;
    /** Liste des échantillons */
    private List<SampleBeans> mSamples;
    /** Listener pour le onSelectedItem et le onClearItem */
    private EditGreinerSelectedListener mSelectedListener;
    /** Objet du rendez-vous */
    private AppointmentBeans mAppointment;

    public EditGreinerScanAdapter(final Context pContext,
                                  final Environment pEnvironment,
                                  final List<SampleBeans> pSamples) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mSamples = pSamples;
    }

    /**
     * Does not notify the adapter; the caller must refresh the view.
     */
    public void setSamples(final List<SampleBeans> pSamples) {
        mSamples = pSamples;
    }

    public void setSelectedListener(final EditGreinerSelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    public void setAppointment(final AppointmentBeans pAppointment) {
        mAppointment = pAppointment;
        // Rebinds all rows so the remove buttons act on the new appointment.
        notifyDataSetChanged();
    }

    public EditGreinerSelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_edit_greiner_scan_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final SampleBeans sample = mSamples.get(position);
        // Looks up the tube by the sample's color PK on every bind. The expiry date depends on the
        // tube's code and life in days.
        final TubeBeans tube = new TubeDaoImpl(mContext).findByServerPK(mEnvironment, sample.getColorPK());

        // Informations du tube
        viewHolder.sampleNumber.setText(sample.getSampleNumber());
        // Date de péremption
        final Calendar calendar = Calendar.getInstance();
        // Moves to the Sunday of the current week, as the default locale's Calendar defines the
        // week, keeping the current time of day. Expiry dates that are not after this point are
        // shown in red.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        final Date firstDayOfCurrentWeek = calendar.getTime();
        final Date peremptionDate = getPeremptionDateFromString(sample, tube);
        if (peremptionDate != null) {
            viewHolder.sampleDate.setVisibility(View.VISIBLE);
            viewHolder.sampleDate.setText(getDateWithFormat(peremptionDate));
            if (!peremptionDate.after(firstDayOfCurrentWeek)) {
                viewHolder.sampleDate.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
            } else {
                viewHolder.sampleDate.setTextColor(viewHolder.sampleDateDefaultColors);
            }
        } else {
            viewHolder.sampleDate.setVisibility(View.GONE);
        }

        viewHolder.sampleRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mSelectedListener != null) {
                    mSelectedListener.onClearItem(mContext, mEnvironment, viewHolder.itemView,
                            viewHolder.getAdapterPosition(), sample);
                }
                // Runs after the listener, so onClearItem still sees the sample in the
                // appointment's list. mAppointment must be set before any remove click.
                // notifyDataSetChanged then rebinds every row.
                mAppointment.getSampleList().remove(sample);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Formate la date passé pour avoir la date en mois/année
     * @param pDate Date à formater
     * @return String correspondant à la date formatée mois/année
     */
    private static String getDateWithFormat(final Date pDate) {
        // A null date gives a null string.
        if (pDate == null) {
            return null;
        }
        // Turns the "MM/yyyy" skeleton into the locale's own month/year order and separator.
        final String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/yyyy");
        final SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        return dateFormat.format(pDate);
    }

    /**
     * Retourne la date de péremption en Date depuis le sample et la date passée dans format MMA
     * Permet de mettre la date en rouge
     * @param pSampleString échantillon
     * @param pTube tube associé à l'échantillon
     * @return Date de péremption
     */
    private Date getPeremptionDateFromString(final SampleBeans pSampleString,
                                             final TubeBeans pTube) {
        // Pas de jour de péremption
        if (pTube.getLifeDay() == null) {
            return null;
        }
        // Removes every occurrence of the tube code. The first two remaining characters encode the
        // month offset.
        final String numberSample = pSampleString.getSampleNumber().replace(pTube.getCode(), "") ;
        // With fewer than two characters no offset can be read, so no expiry date is shown.
        if (numberSample.length() >= 2) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(generatePeremptionDate(numberSample));
            // The tube's life is added in days on top of the month offset.
            calendar.add(Calendar.DAY_OF_YEAR, pTube.getLifeDay());
            return calendar.getTime();
        } else {
            return null;
        }
    }

    /**
     * Génération de la date de fin de validité selon la chaine de caractère
     * @param pSample Chaine de caractère dont les 2 premiers caractères représentent le cycle de
     *                vie du sample
     * @return La date correspondant
     */
    private Date generatePeremptionDate(final String pSample) {
        final int plus = getNumberOfMonthToAdd(pSample);
        final Calendar calendar = Calendar.getInstance();
        // The base is 1 January 2009, keeping the current time of day. Example: "12" gives 1*36 +
        // 2 = 38 months, which is March 2012, before the tube's life days are added.
        calendar.set(2009, Calendar.JANUARY, 1);
        calendar.add(Calendar.MONTH, plus);
        return calendar.getTime();
    }

    /**
     * Permet d'obtenir le nombre à ajouter depuis la chaine pour déterminer la date de péremption
     * @param pNumberSample Le numéro du sample
     * @return une valeur entière correspondant au génération du cycle de vie du sample X mois
     */
    private int getNumberOfMonthToAdd(final String pNumberSample) {
        // The second character is the units and the first is weighted by 36. Example: "1A" gives
        // 10 + 1*36 = 46 months after the base, which is November 2012.
        int plus = 0 ;
        plus += getLifeCycle(pNumberSample.charAt(1));
        plus += getLifeCycle(pNumberSample.charAt(0)) * 36 ;
        return plus;
    }

    @Override
    public long getItemId(final int position) {
        return mSamples.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mSamples.size();
    }

    /**
     * Retourne la valeur correspondante à la lettre passé en parametre pour le calcul qui
     * sera effectué pour déterminer le nombre de mois à ajouter à la date de péremption
     * @param pLetter La lettre correspondante à une génération
     * @return La valeur correspondante à la lettre
     */
    private int getLifeCycle(final char pLetter) {
        // '0'-'9' map to 0-9 and 'A'-'Z' map to 10-35. Any other character, lowercase included,
        // counts as 0.
        int value = 0 ;
        if (pLetter >= '0' && pLetter <= '9') {
            value = pLetter - '0';
        } else {
            if (pLetter >= 'A' && pLetter <= 'Z') {
                value = pLetter - 'A' + 10;
            }
        }
        return value ;
    }

    /**
     * Listener qui implement SelectedListener
     */
    public interface EditGreinerSelectedListener extends SelectedListener {

        /**
         * Implement by users
         * @param pContext contexte principal
         * @param pEnvironment Environment
         * @param pItemView Vue
         * @param pPosition Position
         * @param pSample Objet d'affaire
         */
        void onClearItem(Context pContext, Environment pEnvironment, View pItemView, int pPosition,
                         SampleBeans pSample);
    }

    /**
     * Permet d'avoir la correspondance entre l'échantillon et ses infos liées
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView sampleNumber;
        private TextView sampleDate;
        private ImageButton sampleRemove;
        private ColorStateList sampleDateDefaultColors;

        /**
         * Looks up the row's views once, so binding does not search the layout again.
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            sampleNumber = (TextView) itemView.findViewById(R.id.edit_greiner_scan_adapter_sample_number);
            sampleDate = (TextView) itemView.findViewById(R.id.edit_greiner_scan_adapter_sample_date);
            sampleDateDefaultColors = sampleDate.getTextColors();
            sampleRemove = (ImageButton) itemView.findViewById(R.id.edit_greiner_scan_adapter_sample_remove);
        }
    }
}
