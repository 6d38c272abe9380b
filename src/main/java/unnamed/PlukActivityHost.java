package unnamed;

public interface PlukActivityHost extends ShareCallbackListener, ResultCallback {

    /**
     * source is the screen name, and rid is the item's id.
     */
    void showPluk(String source, String rid);

}
