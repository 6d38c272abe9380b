package unnamed;

/** Features of the client a page may use; null means unknown. */
public class PageFeatures {
    public Boolean fonts;
}
