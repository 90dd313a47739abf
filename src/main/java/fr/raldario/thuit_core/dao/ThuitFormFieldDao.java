/*
 * Extends the form field DAO with fixed negative Long identifiers for patient fields, so callers
 * name these fields by constant instead of by number.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.FormFieldDao;

public interface ThuitFormFieldDao extends FormFieldDao {

    /**
     * The constants are boxed Longs, and values outside -128 to 127, such as -351, are not shared
     * boxes, so compare them with equals rather than ==.
     */
    public static final Long PATIENT_NAME = -3l;
    public static final Long PATIENT_BIRTHNAME = -4l;
    public static final Long PATIENT_FIRSTNAME = -5l;
    public static final Long PATIENT_ADDRESS_1 = -9l;
    public static final Long PATIENT_ADDRESS_2 = -10l;
    public static final Long PATIENT_PHONE = -11l;
    public static final Long PATIENT_MOBILE = -12l;
    public static final Long PATIENT_SEX = -13l;
    public static final Long PATIENT_POST_CODE = -16l;
    public static final Long PATIENT_EMAIL = -15l;
    public static final Long PATIENT_CITY = -17l;
    public static final Long PATIENT_BIRTHDATE = -20l;
    public static final Long PATIENT_SOCIAL_SECURITY = -351l;
    public static final Long PATIENT_BIRTHDATE_STRING = -495l;
    public static final Long PATIENT_BIRTHPLACE = -665l;

}
