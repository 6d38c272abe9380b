package unnamed;

/** The registered user as a page sees it. */
public class PageUser {
    public String uid;
    public String name;
    public String email;
    public String mobile;
}
