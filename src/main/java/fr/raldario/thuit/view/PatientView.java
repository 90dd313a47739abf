/*
 * Card showing one patient. Every constructor inflates the view_patient layout as a child.
 * setPatient stores the patient, paints a rounded background gradient whose colours follow the
 * sex, and fills the icon and text rows. It then asks for a redraw and a new layout. Each row is
 * found by id in the inflated child, and rows with nothing to show are set to GONE, so the card
 * shrinks to the data present. getEditIcon gives callers the edit button.
 */
package fr.raldario.thuit.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.raldario.core.utils.DateUtils;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * <b>Description : </b><br/>
 * Vue contenant les informations relative au patient.
 */
@SuppressWarnings("unused")
public class PatientView extends FrameLayout {

    // ********************************************
    // ATTRIBUTES
    // ********************************************

    /**
     * Le patient affiché.
     */
    private PatientBeans mPatient;

    // ********************************************
    // CONSTRUCTOR
    // ********************************************

    public PatientView(Context pContext) {
        super(pContext);
        // All three constructors inflate the same layout, so findViewById works however the view
        // is created.
        initView();
    }

    public PatientView(Context pContext, AttributeSet pSet) {
        super(pContext, pSet);
        initView();
    }

    public PatientView(Context pContext, AttributeSet pSet, int pStyle) {
        super(pContext, pSet, pStyle);
        initView();
    }

    // ********************************************
    // PUBLIC FUNCTIONS
    // ********************************************

    public void setPatient(PatientBeans pPatient) {
        // The patient must not be null; both initHeader and fillHeader read it without a check.
        mPatient = pPatient;
        // fillHeader sets or hides every row each time, so a second call leaves nothing from the
        // previous patient.
        initHeader();
        fillHeader();
        // Rows switching between VISIBLE and GONE can change the card's size, so a new layout is
        // requested as well as a redraw.
        invalidate();
        requestLayout();
    }

    // ********************************************
    // PRIVATE FUNCTIONS
    // ********************************************

    private void initView() {
        // Inflated without a parent and then added, so the inflated view sits as the single child
        // of this FrameLayout.
        View tView = inflate(getContext(), R.layout.view_patient,null);
        addView(tView);
    }

    /**
     * Remplis le header.
     */
    private void fillHeader() {
        PatientBeans tPatient = mPatient;

        // Sexe du patient.
        ImageView tSex = findViewById(R.id.patient_sex);
        // A null sex is switched on as an empty string; any value other than
        // "M" or "F" gets the ic_sex_header_i icon.
        switch (tPatient.getSex() == null ? "" : tPatient.getSex()) {
            case "M":
                tSex.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_sex_header_m));
                break;
            case "F":
                tSex.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_sex_header_f));
                break;

            default:
                tSex.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_sex_header_i));
        }

        // Nom du patient.
        TextView tName = findViewById(R.id.patient_name);
        // Missing names become empty strings so the format shows nothing instead of the text null.
        String tPatientName = "";
        String tPatientFirstName = "";
        if (tPatient.getName() != null) {
            tPatientName = tPatient.getName();
        }
        if (tPatient.getFirstName() != null) {
            tPatientFirstName = tPatient.getFirstName();
        }
        // A birth name picks a format with three arguments; the female one applies only for sex F,
        // and every other value, null included, takes the male one.
        if (tPatient.getBirthName() != null) {
            if ("F".equals(tPatient.getSex()))
                tName.setText(getContext().getString(R.string.appointment_label_patient_name_f,
                        tPatientName, tPatientFirstName, tPatient.getBirthName()));
            else
                tName.setText(getContext().getString(R.string.appointment_label_patient_name_m,
                        tPatientName, tPatientFirstName, tPatient.getBirthName()));
        } else {
            // Without a birth name, only the name and then the first name fill the format.
            tName.setText(getContext().getString(R.string.appointment_label_patient_name, tPatientName, tPatientFirstName));
        }

        // Age du patient.
        TextView tAge = findViewById(R.id.patient_age);
        // Date de naissance au format AAAAMMJJ
        if (tPatient.getBirthdayString() != null) {
            // The string must hold at least eight characters; e.g. 19850312 gives year 1985, month
            // 03, day 12, shown as 12/03/1985 with no age.
            String tPatientBirthdayYear = tPatient.getBirthdayString().substring(0, 4);
            String tPatientBirthdayMonth = tPatient.getBirthdayString().substring(4, 6);
            String tPatientBirthdayDay = tPatient.getBirthdayString().substring(6, 8);

            tAge.setText(tPatientBirthdayDay + "/" + tPatientBirthdayMonth + "/" + tPatientBirthdayYear);
            tAge.setVisibility(VISIBLE);
        } else if (tPatient.getBirthday() != null) {
            // On génère le format.
            DateFormat tFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
            // Formatting in UTC rather than the device zone keeps the shown day independent of
            // where the tablet is.
            tFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // This branch alone appends the age from DateUtils after a dash, e.g. the medium date
            // followed by - and the age text.
            tAge.setText(tFormat.format(tPatient.getBirthday()) + " - " + DateUtils.getAge(getContext(), tPatient.getBirthday()));
            tAge.setVisibility(VISIBLE);
        } else {
            tAge.setVisibility(GONE);
        }

        // Adresse du patient.
        TextView tAddress = findViewById(R.id.patient_address);
        String tPatientAdress = GeocodingUtils.getAddress(tPatient);
        // A null, empty or blank address hides the row rather than showing an empty line.
        if (tPatientAdress != null && !tPatientAdress.trim().isEmpty()) {
            tAddress.setText(tPatientAdress);
            tAddress.setVisibility(VISIBLE);
        } else {
            tAddress.setVisibility(GONE);
        }

        // Informations relatif au patient.
        TextView tInfo = findViewById(R.id.patient_info);
        // Builds the social security and external key text; the dash is added only when both
        // exist, e.g. both give "<social security label> - <external label>", and one alone gives
        // just its own label.
        StringBuilder tPatientInfo = new StringBuilder();
        if (tPatient.getSocialSecurity() != null)
            tPatientInfo.append(getContext().getString(R.string.appointment_label_patient_socialsecurity, tPatient.getSocialSecurity()));
        if (tPatient.getExternalPk() != null) {
            if (tPatient.getSocialSecurity() != null)
                tPatientInfo.append(" - ");
            tPatientInfo.append(getContext().getString(R.string.appointment_label_patient_iplabo, tPatient.getExternalPk()));
        }
        if (tPatientInfo.length() > 0) {
            tInfo.setText(tPatientInfo.toString());
            tInfo.setVisibility(VISIBLE);
        } else {
            tInfo.setVisibility(GONE);
        }

        // Numéro de téléphone du patient.
        TextView tPhone = findViewById(R.id.patient_phone);
        // Same joining rule as the info row: e.g. phone 0102 and mobile 0607 give "0102 - 0607",
        // and only the mobile gives "0607".
        StringBuilder tPhoneNumber = new StringBuilder();
        if (tPatient.getPhone() != null)
            tPhoneNumber.append(tPatient.getPhone());
        if (tPatient.getPortablePhone() != null) {
            if (tPatient.getPhone() != null)
                tPhoneNumber.append(" - ");
            tPhoneNumber.append(tPatient.getPortablePhone());
        }
        if (tPhoneNumber.length() > 0) {
            tPhone.setText(tPhoneNumber.toString());
            tPhone.setVisibility(VISIBLE);
        } else {
            tPhone.setVisibility(GONE);
        }

        // Adresse email du patient.
        TextView tEmail = findViewById(R.id.patient_mail);
        String tPatientEmail = tPatient.getMail();
        // Like the address, a blank email counts as missing.
        if (tPatientEmail != null && !tPatientEmail.trim().isEmpty()) {
            tEmail.setText(tPatientEmail);
            tEmail.setVisibility(VISIBLE);
        } else {
            tEmail.setVisibility(GONE);
        }
    }

    private void initHeader() {
        GradientDrawable tDrawable;
        GradientDrawable tDrawableTop;
        // equals on the literal keeps a null sex out of a NullPointerException and sends it to the
        // unknown colours.
        if ("M".equals(mPatient.getSex())) {
            tDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.section_male),
                    getResources().getColor(R.color.section_male_gradient)});
            tDrawableTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.section_male),
                    getResources().getColor(R.color.section_male_gradient)});
        } else  if ("F".equals(mPatient.getSex())) {
            tDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.section_female),
                    getResources().getColor(R.color.section_female_gradient)});
            tDrawableTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.section_female),
                    getResources().getColor(R.color.section_female_gradient)});
        } else {
            tDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.section_unknow),
                    getResources().getColor(R.color.section_unknow_gradient)});
            tDrawableTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    getResources().getColor(R.color.section_unknow),
                    getResources().getColor(R.color.section_unknow_gradient)});
        }

        // The corner radius is in pixels, so the rounding looks smaller on denser screens.
        tDrawable.setCornerRadius(15);
        tDrawableTop.setCornerRadii(new float[]{15,15,15,15,0,0,0,0});

        // The gradient becomes the background of this FrameLayout, behind the inflated content.
        setBackground(tDrawable);
        ImageView tEdit = findViewById(R.id.patient_edit);
        // The edit icon is made visible when the view is enabled at the time setPatient runs.
        if (this.isEnabled())
            tEdit.setVisibility(VISIBLE);
    }

    /**
     * Le bouton d'édition des informations relative au patient.
     * @return  le bouton d'édition des informations relative au patient.
     */
    public ImageView getEditIcon() {
        // Looked up in the inflated layout on each call.
        return findViewById(R.id.patient_edit);
    }
}
