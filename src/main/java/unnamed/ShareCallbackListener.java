/*
 * Adds showShare, which opens a share UI for a request id.
 */
package unnamed;

public interface ShareCallbackListener extends ResultCallback {
	void showShare(SharingInfo sharingInfo, int requestCode);
}
