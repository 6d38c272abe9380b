package unnamed;

/**
 * Receives an outcome; requestCode may be null, as ResponseFragment passes null with false.
 */
public interface ResultCallback {
	void onResult(Integer requestCode, boolean success);
}
