package unnamed;

// The "Search" command of the lists: asks for a text and filters the current page with it.
public final class ListRenderer implements ViewListener {

    public static void startSearch() {
        new TextEntryBox(Localizer.getString("Search"), "", 100, 0).setListener(new ListRenderer());
    }

    public final void onTextSubmitted(String text, Object tag) {
        Config page = Config.instance.activeScreen;
        if (page != null && page.isFilterable()) {
            page.applyFilter(text);
        }
    }
}
