package Models;

/**
 * One row of the navigation drawer: a title and the drawable shown beside it.
 */
public class NavDrawerItem {

    private final String title;
    /**
     * Drawable resource id, kept as given.
     */
    private final int icon;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
