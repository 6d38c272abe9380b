/*
 * Sets a loaded bitmap on the request's view if one is still attached, first removing that view's
 * entry from the loader's job map.
 */
package unnamed;

import android.graphics.Bitmap;

import net.pridano.android.util.BitmapLoader;

public final class DisplayBitmapRunnable implements Runnable {
	private BitmapLoader loader;
	private ViewRequest holder;
	private Bitmap bitmap;

	public DisplayBitmapRunnable(BitmapLoader loader, ViewRequest holder, Bitmap bitmap) {
		this.loader = loader;
		this.holder = holder;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		// Locking the loader keeps the view check and the map update together.
		synchronized (loader) {
			if (holder.view != null) {
				BitmapLoader.getJobsByView(loader).remove(this.holder.view);
                BitmapLoader.setBitmap(holder.view, bitmap, true);
			}
		}
	}
}
