package unnamed;

/** A shown fragment that may take the back key; true means it was taken. */
public interface BackPressListener {
    boolean onBackPressed();
}
