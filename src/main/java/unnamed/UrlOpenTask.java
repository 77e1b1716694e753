/*
 * Waits for Config to become ready, then opens a URL in its owner's browser session.
 */
package unnamed;

public final class UrlOpenTask implements Runnable {
    public BrowserSession owner;
    public String url;
    public String title;

    public UrlOpenTask(BrowserSession owner, String url, String title) {
        this.owner = owner;
        this.url = url;
        this.title = title;
    }

    public final void run() {
        // Polls every 50 ms with no time limit.
        while (!Config.instance.isReady()) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

        if (!this.owner.page.isLoaded()) {
            this.owner.page.reset();
        }

        // Only URLs that do not start with http get the prefix, so https ones stay as they are.
        if (!StringUtil.startsWithIgnoreCase(this.url, "http")) {
            this.url = new StringBuffer().append("http://").append(this.url).toString();
        }

        this.owner.loadUrl(this.title, this.url, 1, null);
    }
}
