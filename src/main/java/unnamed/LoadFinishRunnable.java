/*
 * Runnable that calls BitmapLoader.processNext on its loader from whichever thread runs it.
 */
package unnamed;

import net.pridano.android.util.BitmapLoader;

public final class LoadFinishRunnable implements Runnable {
	private BitmapLoader loader;

	public LoadFinishRunnable(BitmapLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		BitmapLoader.processNext(this.loader);
	}

}
