/*
 * Backs an autocomplete list of city doctors looked up by last and first name. The filter ignores
 * its constraint: it reads the two name fields given to the constructor, queries the doctor DAO
 * and publishes the matches as the adapter's data. getView reads the same fields again to bold the
 * typed prefixes in each row. It shows the adeli line only when the doctor has a value. getCount
 * and getItem read the filtered list, so they depend on a filter run having published results.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.thuit.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DoctorAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private Environment mEnvironment;
    private List<CityDoctorBeans> mDoctors;
    /**
     * Rows shown; replaced whole by each published filter result.
     */
    private List<CityDoctorBeans> mFilteredDoctors;
    private Filter mFilter;
    /**
     * Name fields typed by the user, read both by the filter query and by getView for bolding.
     */
    private final TextView mLastNameTextView;
    private final TextView mFirstNameTextView;

    public DoctorAdapter(Context pContext, Environment pEnvironment, TextView pLastNameTextView, TextView pFistNameTextView) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mLastNameTextView = pLastNameTextView;
        mFirstNameTextView = pFistNameTextView;
    }

    @Override
    public int getCount() {
        return mFilteredDoctors.size();
    }

    @Override
    public CityDoctorBeans getItem(int pPosition) {
        return mFilteredDoctors.get(pPosition);
    }

    @Override
    public long getItemId(int pPosition) {
        return pPosition;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        View v;

        if (pConvertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            v = layoutInflater.inflate(R.layout.row_doctor, pParent, false);
        } else {
            v = pConvertView;
        }

        TextView name = (TextView) v.findViewById(R.id.row_doctor_name);
        TextView adeli = (TextView) v.findViewById(R.id.row_doctor_adeli);
        CityDoctorBeans item = this.getItem(pPosition);
        String lastName = item.getName();
        String firstName = item.getFirstName();
        String lastAndFirstName = lastName + " " + firstName;
        SpannableStringBuilder spannableName = new SpannableStringBuilder(lastAndFirstName);

        // Bolding uses the length of the trimmed field text, not match positions found in the
        // name.
        String lastNameFilter = mLastNameTextView.getText().toString().trim();
        String firstNameFilter = mFirstNameTextView.getText().toString().trim();

        if (!lastNameFilter.isEmpty()) {
            // The last name comes first in the row text, so its prefix is bolded from 0. Example:
            // row text "ABCDE Fghi" with last name filter "ABC" bolds characters 0 to 3.
            spannableName.setSpan(new StyleSpan(Typeface.BOLD), 0, lastNameFilter.length(), 0);
        }

        if (!firstNameFilter.isEmpty()) {
            // The first name's start is found by searching the row text, and the end is capped at
            // the text length. Example: "ABCDE Fghi" with filter "Fg" bolds 6 to 8, and the filter
            // "Fghijk" is capped at 10.
            int startFirstName = lastAndFirstName.indexOf(firstName);
            int endFistName = startFirstName + firstNameFilter.length();
            if (spannableName.length() < endFistName) {
                endFistName = spannableName.length();
            }
            spannableName.setSpan(new StyleSpan(Typeface.BOLD),
                    startFirstName,
                    endFistName,
                    0);
        }

        name.setText(spannableName);

        // Both branches set visibility and the centering rule, because a recycled row may carry
        // the other state. Without an adeli value, the name is centered vertically.
        if (item.getAdeli() == null) {
            adeli.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) name.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            adeli.setVisibility(View.VISIBLE);
            adeli.setText(item.getAdeli());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) name.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later filtering request.
        if (mFilter == null) {
            mFilter = new DoctorFilter();
        }
        return mFilter;
    }

    class DoctorFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence pConstraint) {
            List<CityDoctorBeans> doctors = new ArrayList<>();
            String lastName = mLastNameTextView.getText().toString();
            String firstName = mFirstNameTextView.getText().toString();

            // The Filter runs this off the UI thread, so the DAO query does not block input. With
            // both fields empty no query runs and an empty list is published. A DAO failure is
            // logged and also yields an empty list.
            if (!lastName.isEmpty() || !firstName.isEmpty()) {
                try {
                    doctors = new CityDoctorDaoImpl(mContext).find(mEnvironment, lastName, firstName);
                } catch (DaoException e) {
                    Log.wtf("doctor", e);
                    doctors = new LinkedList<>();
                }
            }

            FilterResults results = new FilterResults();
            results.values = doctors;
            results.count = doctors.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence pConstraint, FilterResults pResults) {
            mFilteredDoctors = (List<CityDoctorBeans>) pResults.values;
            // With no matches, observers are told the data is invalid rather than changed.
            if (pResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object pResultValue) {
            // Choosing a suggestion converts it to an empty string, so the selection itself writes
            // no doctor name into the text field.
            return "";
        }
    }
}
