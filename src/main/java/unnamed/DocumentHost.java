/*
 * Activity contract for opening a document, plus share and result callbacks.
 */
package unnamed;

public interface DocumentHost extends ShareCallbackListener, ResultCallback {
   void openDocument(int docsResId, String shareScreen);
}
