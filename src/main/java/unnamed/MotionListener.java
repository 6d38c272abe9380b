/*
 * Callback that MotionDetector invokes through onMotion when it reports movement.
 */
package unnamed;

public interface MotionListener {
	public void onMotion();
}
