/*
 * Base for background tasks that run a DAO call off the UI thread and report back through typed
 * callbacks. doInBackground wraps the outcome of the subclass's doIt in an AsyncTaskResult,
 * turning each known exception into an error category instead of letting it escape. onPostExecute
 * then reads that category and calls the matching hook. Subclasses override onSuccessExecute and
 * whichever failure hooks they need, while the defaults log, show a toast or show a dialog. Only a
 * weak reference to the Context is kept, so the UI-facing defaults first check that it is still
 * available.
 */
package fr.raldario.core.dao.rest.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.raldario.core.R;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;

import java.lang.ref.WeakReference;

import org.springframework.web.client.ResourceAccessException;

public abstract class Asynchronous<Params, Progress, Result>
    extends AsyncTask<Params, Progress, AsyncTaskResult<Result>> {

    private static final String TAG = "fr.raldario";

    private WeakReference<Fragment> mFragment;

    private WeakReference<Context> mContext;

    /**
     * The context is held weakly so that a pending task does not keep it alive; getContext returns
     * null once it has been collected.
     */
    public Asynchronous(Context pContext) {
        mContext = new WeakReference<>(pContext);
    }

    public Context getContext() {
        if (mContext == null)
            return null;

        return mContext.get();
    }

    /**
     * Runs on the background thread; whatever it returns or throws is captured by doInBackground.
     */
    protected abstract Result doIt(Params... param) throws DaoException, LoginException,
        UpdateException, ResetException;

    @Override
    protected final AsyncTaskResult<Result> doInBackground(Params... pParams) {
        // Catch order decides the category: the specific types come first, and any other Exception
        // falls to OTHER, so no Exception escapes to AsyncTask.
        try {
            return new AsyncTaskResult<>(doIt(pParams));
        } catch (LoginException loginException) {
            return new AsyncTaskResult<Result>(loginException, AsyncTaskResult.ERROR_TYPE.LOGIN);
        } catch (HourException hourException) {
            return new AsyncTaskResult<Result>(hourException, AsyncTaskResult.ERROR_TYPE.HOUR);
        } catch (fr.raldario.core.dao.rest.utils.UpdateException pE) {
            return new AsyncTaskResult<Result>(pE, AsyncTaskResult.ERROR_TYPE.UPDATE);
        } catch (fr.raldario.core.dao.rest.utils.ResetException pE) {
            return new AsyncTaskResult<Result>(pE, AsyncTaskResult.ERROR_TYPE.RESET);
        } catch (ResourceAccessException pE) {
            return new AsyncTaskResult<Result>(pE, AsyncTaskResult.ERROR_TYPE.RESOURCE_ACCESS);
        } catch (DisableException pE) {
            return new AsyncTaskResult<Result>(pE, AsyncTaskResult.ERROR_TYPE.DISABLE);
        } catch (Exception e) {
            return new AsyncTaskResult<Result>(e, AsyncTaskResult.ERROR_TYPE.OTHER);
        }
    }

    /**
     * Runs on the UI thread. Each category is set by exactly one catch clause above, so each cast
     * matches the exception stored with that category; NO_ERROR goes to onSuccessExecute.
     */
    protected void onPostExecute(AsyncTaskResult<Result> resultAsyncTaskResult) {
        super.onPostExecute(resultAsyncTaskResult);

        if (!resultAsyncTaskResult.isFail()) {
            onSuccessExecute(resultAsyncTaskResult.getResult());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.OTHER) {
            onFailExecute(resultAsyncTaskResult.getError());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.LOGIN) {
            onLoginFailExecute((LoginException) resultAsyncTaskResult.getError());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.HOUR) {
            onHourException((HourException) resultAsyncTaskResult.getError());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.UPDATE) {
            onUpdateException((UpdateException) resultAsyncTaskResult.getError());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.RESET) {
            onResetException((ResetException) resultAsyncTaskResult.getError());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.RESOURCE_ACCESS) {
            onResourceAccessException((ResourceAccessException)resultAsyncTaskResult.getError());
        } else if (resultAsyncTaskResult.getType() == AsyncTaskResult.ERROR_TYPE.DISABLE) {
            onDisableException((DisableException)resultAsyncTaskResult.getError());
        }
    }

    /**
     * Shows the exception's own message as a long toast.
     */
    protected void onHourException(HourException pE) {
        if (getContext() == null)
            return;
        Toast.makeText(getContext(), pE.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing by default; subclasses override it to use the value returned by doIt.
     */
    protected void onSuccessExecute(Result pResult) {
    }

    /**
     * Default for OTHER failures, also reached through onResourceAccessException; it logs the
     * exception with the shared tag.
     */
    protected void onFailExecute(Exception pE) {
        Log.e(TAG, "onFailExecute", pE);
    }

    /**
     * Does nothing by default; subclasses override it to react to login failures.
     */
    protected void onLoginFailExecute(LoginException pE) {
    }

    protected void onResourceAccessException(ResourceAccessException pE) {
        onFailExecute(pE);
    }

    /**
     * Shows a prompt whose button opens the store page for the package name of the current
     * context.
     */
    protected void onUpdateException(final UpdateException pE) {
        if (getContext() == null)
            return;
        new AlertDialog.Builder(getContext())
            .setMessage(R.string.asynchronous_label_update)
            .setPositiveButton(R.string.asynchronous_button_update,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final String appPackageName = getContext()
                        .getPackageName();
                    // Open the store app, falling back to the store web page
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // Reached when no installed activity handles the market: scheme, so the
                        // same page opens on the web instead.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                + appPackageName)));
                    }
                }
            }).show();
    }

    /**
     * Shows only a message with no buttons; subclasses override it to react further.
     */
    protected void onResetException(final ResetException pE) {
        if (getContext() == null)
            return;
        new AlertDialog.Builder(getContext())
            .setMessage(R.string.asynchronous_label_reset).show();
    }

    /**
     * Like the reset case, shows only the disable message without buttons.
     */
    protected void onDisableException(final DisableException pE) {
        if (getContext() == null)
            return;
        new AlertDialog.Builder(getContext())
            .setMessage(R.string.asynchronous_label_disable).show();
    }
}
