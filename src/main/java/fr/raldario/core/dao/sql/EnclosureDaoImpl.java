package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.EnclosureDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

public class EnclosureDaoImpl extends AbstractDao<EnclosureBeans> implements EnclosureDao {
    public EnclosureDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public EnclosureBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, EnclosureBeans.class);
    }

    /**
     * Unlike the base version, this matches on serverPK only, not on uuid.
     */
    @Override
    public EnclosureBeans saveByServerPK(Environment pEnvironment, EnclosureBeans pBean) throws DaoException {
        pBean.setSync(true);
        EnclosureBeans dto = findByServerPK(pEnvironment, pBean.getServerPK(), (Class<EnclosureBeans>) pBean.getClass());
        if (dto == null) {
            return create(pEnvironment, pBean);
        } else {
            pBean.setId(dto.getId());
            // A stored row with no dateM, or one older than the incoming bean, loses its local
            // link and upload state. Equal or newer dates keep them. A null incoming dateM with a
            // stored one throws NullPointerException.
            if (dto.getDateM() == null || dto.getDateM().before(pBean.getDateM())) {
                // Si l'entité serveur est plus récente, alors il faut reseter lien vers le fichier local
                // et reseter l'uploadé pour qu'il soit rechargé car sinon sa mise à jour sera perdue.
                pBean.setLink(null);
                pBean.setUploaded(false);
            } else {
                // On réaffecte le lien local et l'état uploadé déjà connus.
                pBean.setLink(dto.getLink());
                pBean.setUploaded(dto.isUploaded());
            }
            return update(pEnvironment, pBean);
        }
    }
}
