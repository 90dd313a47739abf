/*
 * Uploads a single enclosure in the background through the REST enclosure DAO, using the context
 * and environment held by the PadAsyncTask base class. HTTP status errors from the upload are
 * swallowed, so the task yields no result whether or not the upload succeeded.
 */
package fr.raldario.thuit.record;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

import org.springframework.web.client.HttpStatusCodeException;

public class FileSync extends PadAsyncTask<EnclosureBeans, Void, Void> {

    public FileSync(Context context, Environment environment) {
        super(context, environment);
    }

    @Override
    protected Void doIt(EnclosureBeans... attachments) throws DaoException {
        try {
            EnclosureDaoImpl dao = new EnclosureDaoImpl(getContext());
            // Only the first argument is uploaded, so any further enclosures passed to execute are
            // ignored and calling it with none throws an index exception; a DaoException is not
            // caught here and leaves through doIt.
            dao.upload(getEnvironment(), attachments[0]);
        } catch (HttpStatusCodeException e) {
            // Upload failures are ignored
        }
        return null;
    }
}
