package fr.raldario.thuit.environment;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.AbstractEnvironment;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

/**
 * Contains properties which might be application wide :
 * <ul>
 *     <li>URL</li>
 *     <li>API : the part of URI which reference the webservice, in a method call</li>
 *     <li>fields which are used during the application lifecycle, like the current sampler/user</li>
 * </ul>
 */
public class Environment extends AbstractEnvironment {
    /**
     * Static settings are shared by every Environment instance and are not reset with it.
     */
    public static String URL;
    public static String API_VERSION = "5.5";
    /**
     * API is built once, when the class loads, giving "/cxf/5.5/". Assigning API_VERSION later
     * does not change API.
     */
    public static String API = "/cxf/" + API_VERSION + "/";
    public static String LOGIN;
    public static String PASSWORD;
    public static boolean DEBUG;

    public static Long ROOT_APPLICATION = -264L;

    public static int VERSION_CODE;
    public static String VERSION_NAME;
    public static String VERSION_DISPLAY;

    public static String LABORATORY;

    /**
     * the default establishment care
     */
    private EnterpriseBeans mEstablishmentCareDefault;

    /**
     * the chosen office. This field is optional
     */
    private EstablishmentSampleBeans mOffice;

    /**
     * The laboratory is stored as the inherited client value, so getLabo and setLabo are aliases
     * for it.
     */
    public String getLabo() {
        return getClient();
    }

    public void setLabo(String pLabo) {
        setClient(pLabo);
    }

    /**
     * @return the default establishment care's phone, or null if there is none
     */
    public String getEmergencyPhone() {
        if (mEstablishmentCareDefault == null)
            return null;
        return mEstablishmentCareDefault.getTel();
    }

    /**
     * Throws ClassCastException if the stored user is not a SamplerBeans.
     */
    public SamplerBeans getSampler() {
        return (SamplerBeans) getUser();
    }

    public void setSampler(SamplerBeans pSampler) {
        setUser(pSampler);
    }

    public void setEstablishmentCareDefault(EnterpriseBeans pEstablishmentCareDefault) {
        this.mEstablishmentCareDefault = pEstablishmentCareDefault;
    }

    /**
     * Narrows the return type. Throws ClassCastException unless the stored params are
     * ThuitParamsBeans.
     */
    @Override
    public ThuitParamsBeans getParams() {
        return (ThuitParamsBeans) super.getParams();
    }

    public EnterpriseBeans getEstablishmentCareDefault() {
        return mEstablishmentCareDefault;
    }

    public EstablishmentSampleBeans getOffice() {
        return mOffice;
    }

    public void setOffice(EstablishmentSampleBeans pOffice) {
        mOffice = pOffice;
    }

    /**
     * @return the current performer pk CHOSEN OR implicit if there is no chosen office
     */
    public String getLaboratoryPerformerPK() {
        // A chosen office takes precedence. The sampler's own performer is used only when no
        // office is set, so getSampler() must then return non-null.
        if (mOffice != null) {
            return mOffice.getLaboratoryPerformerId().toString();
        }
        return getSampler().getLaboratoryPerformerPK();
    }

}
