package fr.raldario.slc_med_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.PatientDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation côté serveur de la DAO sur {@link PatientBeans}
 */
public class PatientDaoImpl extends AbstractDao implements PatientDao {

    public PatientDaoImpl(final Context context) {
        super(context);
    }


    /**
     * Find and delete are not served from the server and throw UnsupportedOperationException.
     */
    @Override
    public PatientBeans find(Environment environment, String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * POSTs the patient, then saves the first bean of the reply locally. It returns that saved
     * copy, not obj.
     */
    @Override
    public PatientBeans create(final Environment environment, final PatientBeans obj) {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {

                // Empty map, because the "patient" path has no placeholders.
                Map<String, Object> parameters = new HashMap<>();
                ListResponse<PatientBeans> response = exchange(environment, HttpMethod.POST, "patient", parameters, obj);
                // The reply must hold at least one bean; an empty list makes get(0) throw.
                PatientBeans entity = response.getBeans().get(0);

                return new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(mContext).save(environment, entity);
            }
        });
    }

    /**
     * PUTs to the server id of obj, then saves the first bean of the reply locally and returns it.
     */
    @Override
    public PatientBeans update(final Environment environment, final PatientBeans obj) {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {

                Map<String, Object> parameters = new HashMap<>();
                // The key must match the {id} placeholder; the server id of obj fills it.
                parameters.put("id", obj.getServerId());
                ListResponse<PatientBeans> response = exchange(environment, HttpMethod.PUT, "patient/{id}", parameters, obj);
                PatientBeans entity = response.getBeans().get(0);

                return new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(mContext).save(environment, entity);
            }
        });
    }

    /**
     * A null server id goes to create, anything else to update. Both run their own tryThis, nested
     * inside this one.
     */
    public PatientBeans save(final Environment environment, final PatientBeans obj) {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                if (obj.getServerId() == null) {
                    return create(environment, obj);
                } else {
                    return update(environment, obj);
                }
            }
        });
    }

    @Override
    public int delete(Environment environment, PatientBeans obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * Recherche tous les patients liés à un collecteur
     *
     * @param environment l'environnement d'exécution
     */
    public void findBySampler(final Environment environment) throws DaoException {
        // The sampler is the current user's server PK. Nothing is returned; the patients reach the
        // caller only through the local database, via the callback.
        tryThis(new RestMethod<Void>() {
            @Override
            public Void execute() throws DaoException {
                Map parameters = new HashMap<>();
                parameters.put("samplerId", environment.getUser().getServerPK());

                // On crée les entités en base locale
                PatientDaoImpl.this.<PatientBeans>exchange(environment, HttpMethod.GET, "patient/sampler/{samplerId}?position={position}&quantity={quantity}", parameters, 200,
                        response -> new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(mContext).saveByServerPK(environment, response.getBeans()));

                // Void task: null is the only possible return value.
                return null;
            }
        });
    }

    /**
     * Sauvegarde l'entité de manière idempotente
     *
     * @param environment l'environment d'execution pour la transaction
     * @param bean        l'entité à sauvegarder
     * @return l'entité mise à jour si elle a été mise à jour
     */
    public PatientBeans saveByExternalPK(final Environment environment, final PatientBeans bean) throws DaoException {
        // Branches on getServerPK, whereas save tests getServerId. Without one, the patient is
        // created through the externalPK route; otherwise it is updated by its external key.
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                if (bean.getServerPK() == null) {
                    return createByExternalPK(environment, bean);
                } else {
                    return updateByExternalPK(environment, bean);
                }
            }
        });
    }

    /**
     * Crée l'entité sur le serveur et enregistre le retour en local
     *
     * @param environment l'environment d'execution de la transaction
     * @param bean        l'entité à créer
     * @return l'entité créée
     * @throws DaoException en cas d'erreur d'accès
     */
    public PatientBeans createByExternalPK(final Environment environment, final PatientBeans bean) throws DaoException {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                Map<String, Object> parameters = new HashMap<>();
                // POST to the externalPK route. The reply must hold at least one bean, and its
                // local copy is saved by external key, not by server PK.
                ListResponse<PatientBeans> response = exchange(environment, HttpMethod.POST, "patient/externalPK", parameters, bean);
                PatientBeans entity = response.getBeans().get(0);

                return new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(mContext).saveByExternalPK(environment, entity);
            }
        });
    }

    /**
     * Met à jour l'entité sur le serveur et enregistre le retour en local
     *
     * @param environment l'environment d'execution de la transaction
     * @param bean        l'entité à mettre à jour
     * @return l'entité mise à jour
     * @throws DaoException en cas d'erreur d'accès
     */
    public PatientBeans updateByExternalPK(final Environment environment, final PatientBeans bean) throws DaoException {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                Map<String, Object> parameters = new HashMap<>();
                // The {externalPK} placeholder is filled from getExternalPk, so the bean must
                // carry an external key.
                parameters.put("externalPK", bean.getExternalPk());
                ListResponse<PatientBeans> response = exchange(environment, HttpMethod.PUT, "patient/externalPK/{externalPK}", parameters, bean);
                PatientBeans entity = response.getBeans().get(0);

                return new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(mContext).saveByExternalPK(environment, entity);
            }
        });
    }

    /**
     * Recherche un PatientBeans à partir de son externalPK sur le serveur et l'enregistre en local
     *
     * @param environment l'environnement d'exécution
     * @param externalPK  la clé externe du patient
     * @return le patient trouvé, ou null si aucun
     */
    @Override
    public PatientBeans findByExternalPK(final Environment environment, final String externalPK) {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("externalPK", externalPK);
                ListResponse<PatientBeans> response = exchange(environment, HttpMethod.GET, "patient/externalPK/{externalPK}", parameters);
                // A null or empty reply returns null and writes nothing locally; it raises no
                // exception.
                if (response == null || response.isEmpty()) {
                    return null;
                }

                return new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(mContext).saveByExternalPK(environment, response.getBeans().get(0));
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // Reply type for the base class: a ListResponse of PatientBeans, kept generic by the
        // anonymous subclass.
        return new ParameterizedTypeReference<ListResponse<PatientBeans>>() {
        };
    }
}
