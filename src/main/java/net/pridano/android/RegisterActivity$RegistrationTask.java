package net.pridano.android;

import android.util.Log;

import net.pridano.android.util.BackgroundThreadTask;

import unnamed.RegisterRequest;
import unnamed.ResultCallback;
import unnamed.UserId;

/**
 * Background call that registers the user. On success it stores the returned UID together with the
 * submitted details.
 */
public final class RegisterActivity$RegistrationTask extends BackgroundThreadTask {

    private final PlukApplication application;
    private final RegisterRequest request;

    public RegisterActivity$RegistrationTask(ResultCallback<? super RegisterActivity$RegistrationTask> alertHost,
            PlukApplication application, RegisterRequest request) {
        super(alertHost);
        this.application = application;
        this.request = request;
        request.client = application.getAppAgent();
    }

    @Override
    protected final Void compute() throws Exception {
        UserId result = (UserId) application.getPlukChannel().execute(request);

        // If the task was cancelled, nothing is stored, even though the server call has already
        // completed.
        if (!isCancelled()) {
            application.getPreferences().edit()
                    .putString("uid", result.uid)
                    .putString("name", request.name)
                    .putString("mobile", request.phone)
                    .putString("email", request.email)
                    .commit();

            Log.i(tag, "Registered user, UID=" + result.uid);
        }
        // Only success or failure matters. onResult calls getResult to receive any exception.
        return null;
    }

}
