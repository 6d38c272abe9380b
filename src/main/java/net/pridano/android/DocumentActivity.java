/*
 * Shows one document screen: createIntent puts a document id in the launch intent, onCreate reads
 * it back (0 when absent) and hands it with the root view to DocumentView, and back presses go to
 * that view first.
 */
package net.pridano.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.DocumentView;

public class DocumentActivity extends Activity {

    private DocumentView controller;

    public static Intent createIntent(Activity activity, int documentId) {
        return new Intent(activity, DocumentActivity.class)
                .putExtra("document", documentId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_activity);
        controller = DocumentView.create(this, findViewById(R.id.root),
                getIntent().getIntExtra("document", 0));
    }

    @Override
    public void onBackPressed() {
        // The activity's default back handling, which usually finishes it, runs only when goBack()
        // returns false.
        if (!controller.goBack()) {
            super.onBackPressed();
        }
    }
}
