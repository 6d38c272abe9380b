/*
 * Collects a user's name, mobile number and email, checks them on the device, and sends them to
 * the server on a background RegistrationTask while a cancellable progress dialog is shown.
 * onCreate turns the underlined parts of the blurb into document links, prefills the mobile field
 * with a calling prefix for the current network, and fills the fields from preferences. register()
 * builds the request and starts the task. onResult then finishes the activity, prompts for an
 * upgrade or marks the rejected fields. Across pause and resume, a running task is stashed in the
 * application and reattached, so it outlives a recreated activity instance.
 */
package net.pridano.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.pridano.arn.rest.ApplicationException;

import unnamed.DocumentLinkSpan;
import unnamed.RegisterButtonListener;
import unnamed.RegisterRequest;
import unnamed.SubmitOnEditorAction;
import unnamed.TaskCallback;
import unnamed.TextFilters;
import unnamed.TextTransform;
import unnamed.WebUtils;
import net.pridano.android.util.BackgroundThreadTask;
import unnamed.UserId;

/**
 * Serves as the cancel listener of the progress dialog and as the callback to which
 * RegistrationTask hands itself when done.
 */
public class RegisterActivity extends Activity implements DialogInterface.OnCancelListener, TaskCallback<Object> {

    private static final String tag = PlukApplication.qualify("reg");

    private PlukApplication application;

    private ValidatingEditText[] inputs;
    private ValidatingEditText nameInput, mobileInput, emailInput;
    private View submitButton;
    private ProgressDialog progressDialog;

    /**
     * Set while a registration runs and is attached to this instance. It is cleared in onPause and
     * after a result, and restored from the application's stash in onResume; while it is set,
     * register() starts nothing.
     */
    private RegistrationTask registrationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        application = (PlukApplication) getApplication();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        Resources res = getResources();

        TextView blurbView = (TextView) findViewById(R.id.blurb);
        Spannable blurbText = new SpannableString(blurbView.getText());
        UnderlineSpan[] linkSpans = blurbText.getSpans(0, blurbText.length(), UnderlineSpan.class);

        String[] docNames = res.getStringArray(R.array.register_blurb_links);
        // Pairs the i-th underline span returned by getSpans with the i-th name in
        // register_blurb_links and stops at the shorter of the two. With three underlined ranges
        // and two names, the third range keeps its plain underline and gets no link.
        for (int i = 0, c = Math.min(linkSpans.length, docNames.length); i < c; i++) {
            // Looks up an array resource of this package by name. getIdentifier returns 0 when
            // there is none, and the range then gets no link.
            int id = res.getIdentifier(getPackageName() + ":array/" + docNames[i], null, null);
            if (id != 0) {
                blurbText.setSpan(new DocumentLinkSpan(this, id), blurbText.getSpanStart(linkSpans[i]), 
                        blurbText.getSpanEnd(linkSpans[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The underline is removed whether or not a link was added, so a matched range carries
            // only the link span.
            blurbText.removeSpan(linkSpans[i]);
        }

        // The link spans only receive taps because the text is set as spannable and
        // LinkMovementMethod is installed.
        blurbView.setText(blurbText, TextView.BufferType.SPANNABLE);
        blurbView.setMovementMethod(LinkMovementMethod.getInstance());

        String pleaseCorrect = res.getString(R.string.register_error_mandatory);
        String noCountry = res.getString(R.string.register_error_mobile_no_country);
        String invalidMobile = res.getString(R.string.register_error_invalid_mobile);
        String invalidEmail = res.getString(R.string.register_error_invalid_email);

        // Pre-fill the mobile number with the international calling prefix of the current network
        String mobileCountry = "+";
        // A do/while(false) block, so each failure can break out and leave the prefix as a bare
        // "+".
        do {
            Configuration cfg = res.getConfiguration();
            // mcc is 0 when the configuration defines no mobile country code, and the prefix then
            // stays "+".
            if (cfg.mcc == 0)
                break;

            Properties mcc2icp = new Properties();
            InputStream is;
            try {
                is = getAssets().open("mcc2icp.properties", AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                Log.e(tag, "Unable to load mcc2icp mapping", e);
                break;
            }
            try {
                mcc2icp.load(is);

                // Keys are the MCC in decimal. A value such as " 44 " is trimmed to give "+44",
                // and the trailing space added after logging makes the placeholder "+44 ".
                String cc = mcc2icp.getProperty(String.valueOf(cfg.mcc));
                if (cc != null) {
                    mobileCountry += cc.trim();
                    Log.i(tag, "Mapped MCC " + cfg.mcc + " to " + mobileCountry);
                    mobileCountry += " ";
                } else {
                    Log.w(tag, "No country mapping for MCC " + cfg.mcc);
                }
            } catch (IOException e) {
                Log.e(tag, "Unable to load mcc2icp mapping", e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(tag, "Unable to load mcc2icp mapping", e);
                }
            }
        } while (false);

        SharedPreferences prefs = application.getPreferences();

        // The mandatory check shared by all three fields, which reports the
        // register_error_mandatory text.
        TextTransform requireAnything = TextFilters.minLength(pleaseCorrect);

        nameInput = (ValidatingEditText) findViewById(R.id.name);
        nameInput.setErrorView(findViewById(R.id.name_error));
        nameInput.setValidator(TextFilters.collapseWhitespace(),
                requireAnything);

        mobileInput = (ValidatingEditText) findViewById(R.id.mobile);
        mobileInput.setPlaceholder(mobileCountry);
        mobileInput.setErrorView(findViewById(R.id.mobile_error));
        // Steps run in order. The replace pattern matches a first character that is neither a
        // digit nor "+", and any non-digit after the first, so "+44 (20) 79" becomes "+442079".
        // Next, a leading "+" and a non-zero digit are required, else noCountry. Then at least six
        // more digits are required, else invalidMobile: "+123456" fails and "+1234567" passes.
        mobileInput.setValidator(
                TextFilters.replace("^[^0-9+]|(?!^)[^0-9]", ""),
                requireAnything,
                TextFilters.requireMatch("^\\+[1-9]", noCountry),
                TextFilters.requireMatch("^\\+[1-9][0-9]{6,}$", invalidMobile)
        );

        emailInput = (ValidatingEditText) findViewById(R.id.email);
        emailInput.setErrorView(findViewById(R.id.email_error));
        emailInput.setValidator(
                TextFilters.trim(),
                requireAnything,
                TextFilters.requireMatchIgnoringCase("^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,6}$", invalidEmail)
        );
        emailInput.setOnEditorActionListener(new SubmitOnEditorAction(this));

        // Kept in screen order, so onResult can focus the first field the server rejected.
        inputs = new ValidatingEditText[] { nameInput, mobileInput, emailInput };

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new RegisterButtonListener(this));

        // Saved details are loaded only on a fresh start; after recreation, the views restore the
        // text the user had typed.
        if (savedInstanceState == null) {
            nameInput.setText(prefs.getString("name", ""));
            mobileInput.setText(prefs.getString("mobile", ""));
            emailInput.setText(prefs.getString("email", ""));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a task stashed by onPause, re-shows progress unless a pause without recreation
        // left it shown, and reattaches, so the result is delivered to this instance.
        registrationTask = application.unstash(RegistrationTask.class);
        if (registrationTask != null) {
            if (progressDialog == null)
                showProgress();
            registrationTask.attach(this);
        }
    }

    @Override
    protected void onPause() {
        // When leaving for good, the task is cancelled. Otherwise, as on a configuration change,
        // it is detached and stashed for the next instance's onResume. Either way this instance
        // lets go of it.
        if (registrationTask != null) {
            if (isFinishing()) {
                Log.w("net.pridano", "Cancelling registration task");
                registrationTask.cancel();
            } else {
                registrationTask.detach();
                application.stash(RegistrationTask.class, registrationTask);
            }
            registrationTask = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any visible progress dialog so it does not outlive the activity's window.
        dismissProgress();
        super.onDestroy();
    }

    public final void register() {
        // Does nothing while a registration runs or while a field fails validation; validateAll
        // has already focused the first bad field.
        if (registrationTask != null)
            return;

        if (!ValidatingEditText.validateAll(nameInput, mobileInput, emailInput))
            return;

        WebUtils.hideKeyboard(this);

        RegisterRequest request = new RegisterRequest();
        request.client = application.getAppAgent();
        request.location = application.getLocationTracker().toLocationInfo();
        request.name = nameInput.getText().toString();
        request.phone = mobileInput.getText().toString();
        request.email = emailInput.getText().toString();

        // Details are saved before sending, so they are prefilled next time even if registration
        // fails. On success, compute saves them again together with the uid.
        SharedPreferences.Editor edit = application.getPreferences().edit();
        edit.putString("name", request.name);
        edit.putString("mobile", request.phone);
        edit.putString("email", request.email);
        edit.commit();

        registrationTask = (RegistrationTask) new RegistrationTask(this,
                application, request).startTask();
        showProgress();
    }

    @Override
    public final void onResult(Object result) {
        RegistrationTask task = (RegistrationTask) result;
        // Drops results from any task other than the current one.
        if (registrationTask != task)
            return;

        dismissProgress();

        try {
            // getResult passes on compute's failure as the exceptions caught below. Returning
            // normally means the server accepted the details.
            registrationTask.getResult();
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (ApplicationException e) {
            // FORCE_UPGRADE hands off to the application's upgrade prompt. INVALID_DETAILS lists
            // the rejected fields as "name", "phone" or "email", each mapped to its field's
            // message; any other detail is ignored.
            if ("FORCE_UPGRADE".equals(e.getError())) {
                application.promptUpgrade(this);
            } else if ("INVALID_DETAILS".equals(e.getError())) {
                for (String detail : e.getErrorDetails()) {
                    if ("name".equals(detail)) {
                        nameInput.setErrorResource(R.string.register_error_invalid_name);
                    } else if ("phone".equals(detail)) {
                        mobileInput.setErrorResource(R.string.register_error_invalid_mobile);
                    } else if ("email".equals(detail)) {
                        emailInput.setErrorResource(R.string.register_error_invalid_email);
                    }
                }
                // Focuses the first field in screen order that shows an error, so with "phone" and
                // "email" rejected, the mobile field gets focus.
                for (ValidatingEditText input : inputs) {
                    if (input.hasError()) {
                        input.requestFocus();
                        break;
                    }
                }
            } else {
                Log.e(tag, "Unknown application error: " + e);
            }
        } catch (IOException e) {
            Log.i(tag, "I/O error during registration", e);
            // A connection failure only shows a toast. The finally block clears the task, so the
            // user can submit again.
            Toast.makeText(this, R.string.register_error_connection, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(tag, "Unexpected exception", e);
        } finally {
            registrationTask = null;
        }
    }

    private void showProgress() {
        Resources res = getResources();
        // The dialog is indeterminate and cancelable, with this activity as its cancel listener,
        // so backing out of it ends the activity through onCancel.
        progressDialog = ProgressDialog.show(this, null,
                res.getString(R.string.register_progress_message), true, true, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Finishing makes onPause see isFinishing and cancel the running task.
        finish();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field lets onResume tell whether a dialog is still showing.
            progressDialog = null;
        }
    }

    /**
     * Holds only the application and the request, not the activity, so it can be stashed while no
     * activity instance is attached.
     */
    public static final class RegistrationTask extends BackgroundThreadTask {

        private final PlukApplication application;
        private final RegisterRequest request;

        public RegistrationTask(TaskCallback<? super RegistrationTask> callback,
                PlukApplication application, RegisterRequest request) {
            super(callback);
            this.application = application;
            this.request = request;
            request.client = application.getAppAgent();
        }

        @Override
        public final Void compute() throws Exception {
            UserId result = application.getRegisterChannel().execute(request);

            // A cancelled task stores nothing. Otherwise the uid and the submitted details are
            // committed together.
            if (!isCancelled()) {
                application.getPreferences().edit()
                        .putString("uid", result.uid)
                        .putString("name", request.name)
                        .putString("mobile", request.phone)
                        .putString("email", request.email)
                        .commit();

                Log.i(tag, "Registered user, UID=" + result.uid);
            }
            return null;
        }

    }
}
