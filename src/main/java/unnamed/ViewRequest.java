/*
 * Pairs a fixed key with a mutable ImageView; a null view makes DisplayBitmapRunnable skip the
 * bitmap.
 */
package unnamed;

import android.widget.ImageView;

public final class ViewRequest {
	public final String key;
	public ImageView view;

	public ViewRequest(String key) {
		this.key = key;
	}

}
