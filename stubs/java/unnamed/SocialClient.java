// Stand-in for the sign-in SDK's client: grants tokens and posts shares locally, without network.
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SocialClient {
    private final String appId;
    private long tokenLifetime = 2 * 60 * 60 * 1000L;
    private final Random random = new SecureRandom();
    private String token;
    private long expirationTime;

    public SocialClient(String appId) {
        this.appId = appId;
    }

    public String getToken() {
        return token;
    }

    /**
     * Milliseconds since the epoch; 0 means no expiry is known.
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * How long the tokens that login grants from now on stay valid, in ms (the service's setting).
     */
    public void setTokenLifetime(long millis) {
        tokenLifetime = millis;
    }

    /**
     * Grants a new token at once, so no activity is started.
     */
    public void login(Activity activity, String[] permissions, FacebookListener listener) {
        token = new BigInteger(160, random).toString(36);
        expirationTime = System.currentTimeMillis() + tokenLifetime;
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(tokenLifetime / 1000));
        listener.onComplete(values);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // login finishes at once in the stand-in, so no result is pending here.
    }

    /**
     * A dialog showing the shared item with Share and Cancel buttons; the listener hears exactly
     * one outcome.
     */
    public Dialog createDialog(Context context, String action, Bundle params,
            FacebookListener listener) {
        final ShareDialog dialog = new ShareDialog(context, listener);
        dialog.setTitle(action);
        if (params == null) {
            params = new Bundle();
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);
        addText(layout, params.getString("name"));
        addText(layout, params.getString("description"));
        addText(layout, params.getString("link"));
        addText(layout, params.getString("caption"));

        Button share = new Button(context);
        share.setText("Share");
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.share();
            }
        });
        layout.addView(share);

        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        layout.addView(cancel);

        dialog.setContentView(layout);
        return dialog;
    }

    // Blank values (the caption is often a single space) get no line.
    private static void addText(LinearLayout layout, String text) {
        if (text != null && text.trim().length() > 0) {
            TextView view = new TextView(layout.getContext());
            view.setText(text);
            layout.addView(view);
        }
    }

    /**
     * Reports through cancel() rather than a cancel listener, since the hosting fragment sets its
     * own listeners on the dialog.
     */
    private final class ShareDialog extends Dialog {
        private final FacebookListener listener;
        private boolean finished;

        ShareDialog(Context context, FacebookListener listener) {
            super(context);
            this.listener = listener;
        }

        void share() {
            if (finished) {
                return;
            }
            finished = true;
            dismiss();
            Bundle values = new Bundle();
            values.putString("post_id", appId + "_" + ((random.nextLong() >>> 1) % 10000000000L));
            listener.onComplete(values);
        }

        @Override
        public void cancel() {
            super.cancel();
            if (!finished) {
                finished = true;
                listener.onCancel();
            }
        }
    }
}
