/*
 * Base for the tablet's background tasks: it keeps the session Environment and, when the base
 * class reports a LoginException, asks the user for the password again. Confirming the dialog
 * starts a second task. That task puts the password in the Environment and reconnects through the
 * REST user DAO. On success it stores the password's SHA-256 in the local user row and, for a
 * sampler session, in the sampler row. Its outcome comes back as a Reconnect whose state picks, on
 * the UI thread, a toast or a new dialog, so a refused password asks again. Update and reset
 * errors go to the base class unchanged.
 */
package fr.raldario.thuit.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.rest.UserDaoImpl;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * <b>Description : </b><br/>
 * {@link AsyncTask} pour la tablette.
 */
public abstract class PadAsyncTask<Params, Progress, Result> extends Asynchronous<Params, Progress, Result> {

    // ********************************************
    // ATTRIBUTES
    // ********************************************

    private Environment mEnvironment;

    // ********************************************
    // CONSTRUCTOR
    // ********************************************

    public PadAsyncTask(@NonNull Context pContext, @NonNull Environment pEnvironment) {
        // The base class keeps the context; getContext() later serves the dialog, the DAOs and the
        // toasts.
        super(pContext);
        mEnvironment = pEnvironment;
    }

    // ********************************************
    // GETTERS
    // ********************************************

    public Environment getEnvironment() {
        return mEnvironment;
    }

    // ********************************************
    // OVERRIDES
    // ********************************************

    @UiThread
    @Override
    protected void onLoginFailExecute(@NonNull LoginException pException) {
        // On génère les vues
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given because the view goes into the dialog through setView, which attaches
        // it.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_login, null, false);
        EditText text = view.findViewById(R.id.dialog_login_password);

        // On construit le dialog
        DialogInterface.OnClickListener listener = (arg0, arg1) -> {
            // On run la tache
            @SuppressLint("StaticFieldLeak")
            AsyncTask<Void,Void,Reconnect> task = new AsyncTask<Void, Void, Reconnect>() {
                @Override
                protected Reconnect doInBackground(Void... voids) {
                    // Read on the background thread once the button has been pressed, so it holds
                    // whatever the user typed.
                    String passwordText = text.getText().toString();
                    // The password goes into the Environment before connect() so the REST call
                    // logs in with it; it stays there even when the login fails.
                    PadAsyncTask.this.mEnvironment.setPassword(passwordText);
                    try {
                        UserBeans tUser = new UserDaoImpl(getContext()).connect(PadAsyncTask.this.mEnvironment);
                        if(tUser != null) {
                            // Only the SHA-256 of the typed password is written to the local user
                            // row, not the text itself.
                            tUser.setPassword(StringUtils.sha256(passwordText));
                            // This is the SQL UserDaoImpl, not the REST one above; it writes the
                            // user with its hashed password to the local store.
                            new fr.raldario.core.dao.sql.UserDaoImpl(PadAsyncTask.this.getContext()).saveByServerPK(PadAsyncTask.this.mEnvironment, tUser);
                            // The offline login checks the sampler row too (an admin session has none).
                            if (PadAsyncTask.this.mEnvironment.getUser() instanceof SamplerBeans) {
                                PadAsyncTask.this.mEnvironment.getSampler().setPassword(StringUtils.sha256(passwordText));
                                new SamplerDaoImpl(PadAsyncTask.this.getContext()).update(PadAsyncTask.this.mEnvironment, PadAsyncTask.this.mEnvironment.getSampler());
                            }
                            return new Reconnect();
                        }
                    } catch (LoginException pLogin) {
                        return new Reconnect(pLogin);
                    } catch (DaoException pDao) {
                        return new Reconnect(pDao);
                    } catch (HttpStatusCodeException pLogin) {
                        // HttpStatusCodeException is neither a LoginException nor a DaoException,
                        // so this picks the Reconnect(Exception) constructor and yields
                        // RESOURCE_ACCESS_ERROR, shown as a no-network toast.
                        return new Reconnect(pLogin);
                    }
                    // connect() returned no user: treated as a failed login, so the dialog opens again.
                    return new Reconnect(new LoginException(getContext().getString(R.string._label_reconnect)));
                }
                @Override
                protected void onPostExecute(Reconnect pReconnect) {
                    // ERROR reports the DaoException to the user.
                    switch (pReconnect.mState) {
                        case SUCCESS:
                            Toast.makeText(getContext(),R.string._label_reconnect_success,Toast.LENGTH_LONG).show();
                            break;
                        case LOGIN_FAIL:
                            // The cast holds because only the LoginException constructor sets
                            // LOGIN_FAIL; calling this method again shows a fresh dialog, so each
                            // refused password prompts once more.
                            onLoginFailExecute((LoginException)pReconnect.mException);
                            break;
                        case RESOURCE_ACCESS_ERROR:
                            Toast.makeText(getContext(),R.string.sync_error_no_network,Toast.LENGTH_LONG).show();
                            break;
                        case ERROR:
                            // String.valueOf gives the exception's toString(), its class name and
                            // message, not a translated text.
                            Toast.makeText(getContext(),String.valueOf(pReconnect.mException),Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }.execute();
        };
        // The dialog has only a positive button; dismissing it any other way starts no reconnect
        // task.
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string._title_reconnect))
                .setMessage(getContext().getString(R.string._label_reconnect))
                .setView(view)
                .setPositiveButton(android.R.string.yes, listener)
                .create()
                .show();
    }

    @UiThread
    @Override
    protected void onUpdateException(@NonNull UpdateException pException) {
        // TODO : Que faire en cas d'erreur de synchronisation
        super.onUpdateException(pException);
    }

    @UiThread
    @Override
    protected void onResetException(@NonNull ResetException pException) {
        // todo : Que faire en cas d'erreur de synchronisation.
        super.onResetException(pException);
    }
}
