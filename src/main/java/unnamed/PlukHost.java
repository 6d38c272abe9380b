package unnamed;

public interface PlukHost extends ResultCallback {

    /**
     * source is "pluk" or "link". pid or query is null, depending on which is used.
     */
    void startMatch(String source, String rid, String pid, String query);

    boolean isWindowFocused();

    void showError();

}
