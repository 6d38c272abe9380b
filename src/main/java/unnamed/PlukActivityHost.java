package unnamed;

public interface PlukActivityHost extends ShareCallbackListener, ResultCallback {

    /**
     * caller is the screen name, and key is the item's id.
     */
    void showPluk(String caller, String key);

}
