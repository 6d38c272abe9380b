/*
 * A clickable text span that, when tapped, opens DocumentActivity for its document id, using the
 * RegisterActivity it was built with to start it.
 */
package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

import net.pridano.android.DocumentActivity;
import net.pridano.android.RegisterActivity;

public final class DocumentLinkSpan extends ClickableSpan {

    private RegisterActivity activity;
    private int documentId;

    public DocumentLinkSpan(RegisterActivity activity, int documentId) {
        this.activity = activity;
        this.documentId = documentId;
    }

    @Override
    public final void onClick(View widget) {
        activity.startActivity(DocumentActivity.createIntent(activity, documentId));
    }

}
