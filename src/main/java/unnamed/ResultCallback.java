package unnamed;

/**
 * Marks the tab of buttonId selected; buttonId may be null, as ResponseFragment passes null with
 * false.
 */
public interface ResultCallback {
	void onResult(Integer buttonId, boolean sboscVisible);
}
