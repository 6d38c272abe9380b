package unnamed;

public interface PlukHost extends ResultCallback {

    /**
     * attr is "pluk" or "link". pluks or link is null, depending on which is used.
     */
    void startMatch(String attr, String content, String pluks, String link);

    boolean hasConnection();

    void showError();

}
