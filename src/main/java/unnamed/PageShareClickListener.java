/*
 * Starts a share of the page's own sharing info, using callback id 0, so no script is answered.
 */
package unnamed;

import android.view.View;

final class PageShareClickListener implements View.OnClickListener {
	private ResponseFragment owner;

	PageShareClickListener(ResponseFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		owner.startShare(owner.page.getItemMeta().sharing, 0);
	}
}
