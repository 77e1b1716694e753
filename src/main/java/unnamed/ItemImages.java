package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Item that opens its page in a view created on demand and supplies one of three state images. */
public final class ItemImages implements Selectable, ImageItem, StatefulItem {
    public String name, iconPath, selectedIconPath, flaggedIconPath, key;
    public Image[] images = new Image[3];
    private Carousel host;
    public BrowserSession view;
    private static Hashtable registry = new Hashtable();

    public static void register(String key, FormPage page) {
        if (StringUtil.isEmpty(key)) return;
        registry.put(key, page);
    }

    public static FormPage lookup(String key) {
        return key == null ? null : (FormPage) registry.get(key);
    }

    public ItemImages(Carousel parent) { host = parent; }

    public final void setState(byte state) {
        view.navigateByAndReload(state, false);
    }

    public final void open(byte state) {
        setState(state);
    }

    private void initView() {
        if (view != null) {
            return;
        }

        view = new BrowserSession();
        view.setPendingPage(view.page);
        view.background = true;
        view.notifyEnabled = true;
        view.forceRefresh = true;
        BrowserSession parentSession = ((FormPage) host.screen).browser;
        view.setPaused(parentSession.paused);
        view.dialog = host;
        FormPage registered = lookup(key);
        if (registered != null) {
            view.setPendingPage(registered);
        } else {
            view.setPendingPage(view.page);
        }

        view.setCommands(parentSession.commands, parentSession.commandListener, parentSession.fullscreen);
        view.page.setName(name);
        view.setInitialUrl(key);
    }

    public final void show(boolean lazy) {
        ItemScreen parent = host.screen;
        if (parent == null || !(parent instanceof FormPage)) {
            return;
        }

        if (view == null) {
            initView();
        } else {
            view.cancelPendingLoad();
        }

        if (lookup(key) != null) {
            return;
        }

        String resolved = parent.resolveUrl(key);
        if (lazy) {
            view.fetchContent(resolved, null, view.page, null, true, false);
        } else {
            view.navigate(null, resolved, 0, -1, null, -1, true);
        }
    }

    public ItemImages(Carousel parent, InputStream in) throws IOException {
        this(parent);
        StreamUtil.readFields(in, this);
        // Resolve the image URLs
        Vector urls = new Vector();
        urls.addElement(parent.screen.resolveUrl(iconPath));
        urls.addElement(parent.screen.resolveUrl(flaggedIconPath));
        urls.addElement(parent.screen.resolveUrl(selectedIconPath));
        Vector results = new Vector();
        Cache.open(((FormPage) parent.screen).getCacheKey()).fill(urls, results);
        // translate the URLs into images
        for (int i = 0; i < results.size() - 1; i += 2) {
            String url = (String) results.elementAt(i);
            Image image = (Image) results.elementAt(i + 1);
            if (((String) urls.elementAt(0)).equals(url)) {
                images[0] = image;
            }
            if (((String) urls.elementAt(1)).equals(url)) {
                images[2] = image;
            }
            if (((String) urls.elementAt(2)).equals(url)) {
                images[1] = image;
            }
        }
    }

    public final void readField(byte type, byte[] data) throws IOException {
        switch (type) {
            case 2:
                name = StringUtil.decodeUtf8(data);
                break;
            case 3:
                key = StringUtil.decodeUtf8(data);
                break;
            case 4:
                iconPath = StringUtil.decodeUtf8(data);
                break;
            case 5:
                selectedIconPath = StringUtil.decodeUtf8(data);
                break;
            case 6:
                flaggedIconPath = StringUtil.decodeUtf8(data);
        }
    }

    private Image pickImage(byte kind) {
        if (view == null) {
            return Resources.load(Resources.missingImage);
        }
        if (kind == 0) {
            if ((view.page.flags & 1) != 0) {
                kind = 2;
            }
        } else if (kind == 1 && Config.instance.isActive()) {
            view.page.flags = (view.page.flags & ~1);
        }
        Image resolved = images[kind];
        if (resolved == null) {
            return Resources.load(Resources.missingImage);
        }
        return resolved;
    }

    public final Image getImage(boolean selected) {
        return pickImage(selected ? (byte)1 : (byte)0);
    }
}
