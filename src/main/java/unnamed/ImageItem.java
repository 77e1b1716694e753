package unnamed;

import javax.microedition.lcdui.Image;

// An item that shows an image for its selected/unselected state (the carousel tab).
public interface ImageItem {
    Image getImage(boolean selected);
}
