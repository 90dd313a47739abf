/*
 * Lets the current sampler create or edit the SamplerPasserelle account. onCreate loads any stored
 * bean from the local SQL DAO, using the sampler's server key. fillForm fills the fields from that
 * bean, or from the sampler in the Environment if there is none. The validate menu action runs
 * recoverForm to check the fields and copy them into the bean, then starts
 * AccountPrivateSalesTask. The task sends the bean through the REST DAO, by create when it has no
 * server key and by update otherwise. On success the returned bean is written back into the
 * activity's field, so the next validation takes the update path.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.ErrorResponse;
import fr.raldario.core.dao.rest.exception.HttpServerErrorResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl;

import java.io.IOException;

import org.springframework.web.client.ResourceAccessException;

public class AccountPrivateSalesActivity extends ThuitActivity {

    /**
     * Needs 8 or more characters, with at least three of four kinds: lowercase, uppercase, digit,
     * and one of the listed symbols. "Abcdefg1" matches (lower, upper, digit), "abcdef1!" matches
     * (lower, digit, symbol), and "abcdefg1" fails with only two kinds.
     */
    private static final String PASS_REGEX = "^((?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])|(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%&\\/=?_.,:;\\\\-])|(?=.*[a-z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])|(?=.*[A-Z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])).{8,}$";
    private TextInputEditText mEditTextMail;
    private TextInputEditText mEditTextPassword;
    private TextInputEditText mEditTextConfirm;
    private TextInputEditText mEditTextName;
    private TextInputEditText mEditTextFirstName;
    private TextInputEditText mEditTextAdr1;
    private TextInputEditText mEditTextAdr2;
    private TextInputEditText mEditTextZipCode;
    private TextInputEditText mEditTextCity;
    private TextInputEditText mEditTextPhone;
    private TextInputEditText mEditTextCellPhone;

    /**
     * Null means no account bean exists yet. recoverForm writes the form into this object, and the
     * task shares the same reference.
     */
    private SamplerPasserelleBeans mSamplerPasserelle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_private_sales);

        mEditTextMail = this.findViewById(R.id.account_private_login);
        mEditTextPassword = this.findViewById(R.id.account_private_password);
        mEditTextConfirm = this.findViewById(R.id.account_private_confirm);
        mEditTextName = this.findViewById(R.id.account_private_name);
        mEditTextFirstName = this.findViewById(R.id.account_private_first_name);
        mEditTextAdr1 = this.findViewById(R.id.account_private_adr1);
        mEditTextAdr2 = this.findViewById(R.id.account_private_adr2);
        mEditTextZipCode = this.findViewById(R.id.account_private_zip_code);
        mEditTextCity = this.findViewById(R.id.account_private_city);
        mEditTextPhone = this.findViewById(R.id.account_private_phone);
        mEditTextCellPhone = this.findViewById(R.id.account_private_mobile_phone);

        try {
            // If the lookup fails, the error is logged and the field stays null, so the form fills
            // from the sampler and validation treats the account as new.
            mSamplerPasserelle = new SamplerPasserelleDaoImpl(this).findByServerPK(this.mEnvironment, this.mEnvironment.getSampler().getServerPK());
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        fillForm();
    }

    private void fillForm() {
        // A stored account keeps its login fixed by disabling the mail field. In both branches the
        // password and confirmation fields start empty.
        if (this.mSamplerPasserelle != null) {
            this.mEditTextMail.setText(this.mSamplerPasserelle.getLogin());
            this.mEditTextMail.setEnabled(false);
            this.mEditTextName.setText(this.mSamplerPasserelle.getName());
            this.mEditTextFirstName.setText(this.mSamplerPasserelle.getFirstName());
            this.mEditTextAdr1.setText(this.mSamplerPasserelle.getAdr1());
            this.mEditTextAdr2.setText(this.mSamplerPasserelle.getAdr2());
            this.mEditTextZipCode.setText(this.mSamplerPasserelle.getPostCode());
            this.mEditTextCity.setText(this.mSamplerPasserelle.getTown());
            this.mEditTextPhone.setText(this.mSamplerPasserelle.getPhonePersonal());
            this.mEditTextCellPhone.setText(this.mSamplerPasserelle.getPhonePortable());
        } else {
            final SamplerBeans sampler = this.mEnvironment.getSampler();

            this.mEditTextMail.setText(sampler.getMail());
            this.mEditTextName.setText(sampler.getName());
            this.mEditTextFirstName.setText(sampler.getFirstName());
            this.mEditTextAdr1.setText(sampler.getAdr1());
            this.mEditTextAdr2.setText(sampler.getAdr2());
            this.mEditTextZipCode.setText(sampler.getPostCode());
            this.mEditTextCity.setText(sampler.getTown());
            this.mEditTextPhone.setText(sampler.getPhonePersonal());
            this.mEditTextCellPhone.setText(sampler.getPhonePortable());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account_private_sales, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_valid_account) {
            // For an existing bean the password is optional, and a failed check leaves the fields
            // already copied in the bean.
            if (mSamplerPasserelle != null) {
                if (recoverForm(false)) {
                    new AccountPrivateSalesTask(this, this.mEnvironment, this.mSamplerPasserelle).execute();
                }
            } else {
                // A new bean needs a password. If validation fails, the field goes back to null,
                // so the next attempt is again treated as a creation.
                mSamplerPasserelle = new SamplerPasserelleBeans();
                if (recoverForm(true)) {
                    new AccountPrivateSalesTask(this, this.mEnvironment, this.mSamplerPasserelle).execute();
                } else {
                    mSamplerPasserelle = null;
                }
            }
        }

        // The menu event is also passed to the superclass after the task has been started.
        return super.onOptionsItemSelected(item);
    }

    public static Intent newInstance(final Context pContext) {
        final Intent intent = new Intent(pContext, AccountPrivateSalesActivity.class);
        // Attaches an empty extras bundle, so the intent always carries one.
        intent.putExtras(new Bundle());
        return intent;
    }

    /**
     * Checks fields in a fixed order: mail, password, name, first name, adr1, zip code, city,
     * phone, cell phone. It stops at the first failure with an error dialog and returns false.
     * Each field that passed has already been written into the bean, so a valid mail with an empty
     * name leaves the login set and returns false.
     */
    private Boolean recoverForm(Boolean pPassword) {
        if (StringUtils.isValidEmail(this.mEditTextMail.getText())) {
            this.mSamplerPasserelle.setLogin(this.mEditTextMail.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_mail_control))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }
        // A password that is entered must equal the confirmation and match PASS_REGEX. An empty
        // one is accepted only when pPassword is false, and then the bean's password is not
        // touched.
        if (this.mEditTextPassword.getText().length() > 0) {
            if (this.mEditTextPassword.getText().toString().equals(this.mEditTextConfirm.getText().toString())) {
                if (this.mEditTextPassword.getText().toString().matches(PASS_REGEX)) {
                    this.mSamplerPasserelle.setVpPassword(this.mEditTextPassword.getText().toString());
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.account_private_sales_error_title))
                            .setMessage(getString(R.string.account_private_sales_error_password_regex))
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                    return false;
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.account_private_sales_error_title))
                        .setMessage(getString(R.string.account_private_sales_error_password_control))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
                return false;
            }
        } else if (pPassword) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_password_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        if (this.mEditTextName.getText().length() > 0) {
            this.mSamplerPasserelle.setName(this.mEditTextName.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_name_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        if (this.mEditTextFirstName.getText().length() > 0) {
            this.mSamplerPasserelle.setFirstName(this.mEditTextFirstName.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_first_name_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        if (this.mEditTextAdr1.getText().length() > 0) {
            this.mSamplerPasserelle.setAdr1(this.mEditTextAdr1.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_adr1_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        // adr2 is optional and is copied even when empty.
        this.mSamplerPasserelle.setAdr2(this.mEditTextAdr2.getText().toString());

        if (this.mEditTextZipCode.getText().length() > 0) {
            this.mSamplerPasserelle.setPostCode(this.mEditTextZipCode.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_zip_code_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        if (this.mEditTextCity.getText().length() > 0) {
            this.mSamplerPasserelle.setTown(this.mEditTextCity.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_city_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        if (this.mEditTextPhone.getText().length() > 0) {
            this.mSamplerPasserelle.setPhonePersonal(this.mEditTextPhone.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_phone_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        if (this.mEditTextCellPhone.getText().length() > 0) {
            this.mSamplerPasserelle.setPhonePortable(this.mEditTextCellPhone.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_cell_phone_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return false;
        }

        // A bean marked synchronised (the default, and the stored copy) is not sent by the REST DAO.
        this.mSamplerPasserelle.setSync(false);
        return true;
    }

    /**
     * Sends the bean through the REST DAO under a spinner that cannot be cancelled. The success
     * and failure handlers show a dialog and dismiss the spinner.
     */
    private static class AccountPrivateSalesTask extends PadAsyncTask<Void, String, SamplerPasserelleBeans> {

        private SamplerPasserelleBeans mSamplerPasserelle;

        private ProgressDialog mProgressDialog;

        AccountPrivateSalesTask(Context pContext, Environment pEnvironment, SamplerPasserelleBeans pSamplerPasserelle) {
            super(pContext, pEnvironment);

            this.mSamplerPasserelle = pSamplerPasserelle;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the user cannot dismiss it while the request runs.
            this.mProgressDialog = new ProgressDialog(getContext());
            this.mProgressDialog.setCancelable(false);
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final String... pValues) {
            super.onProgressUpdate(pValues);

            // Each message passed to publishProgress in doIt becomes the spinner's text.
            this.mProgressDialog.setMessage(pValues[0]);
        }

        @Override
        protected SamplerPasserelleBeans doIt(final Void... pVoids) throws DaoException, LoginException, UpdateException, ResetException {
            // A server key means the account already exists on the server, so the bean is updated;
            // otherwise it is created.
            if (this.mSamplerPasserelle.getServerPK() != null) {
                publishProgress(getContext().getString(R.string.account_private_sales_progress_update));

                try {
                    return new fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl(getContext()).update(
                            getEnvironment(),
                            this.mSamplerPasserelle);
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // The DaoException is recorded and rethrown so the failure is reported.
                    throw e;
                }
            } else {
                publishProgress(getContext().getString(R.string.account_private_sales_progress_create));

                // The id is taken from the sampler's server key parsed as a long. A non-numeric
                // key throws NumberFormatException, which the DaoException catch below does not
                // handle.
                this.mSamplerPasserelle.setSamplerPasserelleId(Long.parseLong(getEnvironment().getSampler().getServerPK()));

                try {
                    return new fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl(getContext()).create(
                            getEnvironment(),
                            this.mSamplerPasserelle);
                } catch (DaoException e) {
                    // Only the task's reference is cleared. The activity still holds the same
                    // bean, now with its id set.
                    this.mSamplerPasserelle = null;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    throw e;
                }
            }
        }

        @Override
        protected void onSuccessExecute(final SamplerPasserelleBeans pSamplerPasserelle) {
            // The title is chosen from the bean that was sent, before it is replaced. A creation
            // sent a bean without a server key, so the create title is shown.
            if (this.mSamplerPasserelle.getServerPK() != null) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.account_private_sales_success_title_update))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.account_private_sales_success_title_create))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }

            // The task's reference and the activity's mSamplerPasserelle both take the returned
            // bean.
            if (pSamplerPasserelle != null) {
                // With the activity's field now non-null, the next validation takes the update
                // branch, where the password is optional.
                this.mSamplerPasserelle = pSamplerPasserelle;
                if (getContext() instanceof AccountPrivateSalesActivity) {
                    ((AccountPrivateSalesActivity) getContext()).mSamplerPasserelle = pSamplerPasserelle;
                }
            }

            this.mProgressDialog.dismiss();
            this.mProgressDialog = null;
        }

        @Override
        protected void onFailExecute(final Exception pException) {
            super.onFailExecute(pException);

            // The message is the server's ErrorResponse text for an HTTP server error, or the
            // need-connection string for a ResourceAccessException. Otherwise it stays empty, and
            // the dialog shows only its title.
            String message = "";
            if (pException instanceof HttpServerErrorResponseException) {
                final String errorMessage = ((HttpServerErrorResponseException) pException).getResponseBodyAsString();

                final ObjectMapper objectMapper = new ObjectMapper();

                try {
                    final ErrorResponse errorResponse = objectMapper.readValue(errorMessage, ErrorResponse.class);
                    if (errorResponse != null) {
                        message = errorResponse.getMessage();
                    }
                } catch (IOException e) {
                    // If the body cannot be parsed, the original exception is logged and the
                    // message stays empty.
                    FirebaseCrashlytics.getInstance().recordException(pException);
                }
            } else if (pException instanceof ResourceAccessException) {
                message = getContext().getString(R.string.account_private_sales_error_need_connection);
            }

            // The spinner is dismissed before the error dialog is shown.
            this.mProgressDialog.dismiss();
            this.mProgressDialog = null;

            new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.account_private_sales_error_title))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }
}
