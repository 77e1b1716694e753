/*
 * Holds the image for a page link by URL. The constructor takes it from ImageCache, or else
 * registers this object with Bank under a new request id and sends a fetch. Until a reply arrives,
 * getImage returns the placeholder resource. onImageLoaded removes the first element of the reply,
 * takes the image at index 1 of what remains, and repaints.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageImage
{
    public FormPage page;
    public String url;
    private Image image;

    public PageImage(String idIgnored, FormPage formPage, String imageUrl)
    {
        page = formPage;
        url = imageUrl;
        image = ImageCache.get(imageUrl);

        if (image == null)
        {
            requestImage();
        }
    }

    public Image getImage()
    {
        if (image == null)
        {
            return Resources.load(Resources.placeholderId);
        }
        else
        {
            return image;
        }
    }

    private void requestImage()
    {
        // With an empty or null URL no request is sent, so the placeholder is shown for good.
        if (StringUtil.isEmpty(url))
        {
            return;
        }

        String requestId = StreamUtil.newRequestId();
        Vector data = new Vector();
        data.addElement("");
        data.addElement(new Byte((byte) 10));
        data.addElement(new Field(url, 16, 0));

        MORANGE.logMessage("FWPPI: " + url + " " + requestId);

        Bank.getInstance().register(requestId, this);
        Bank.getInstance().send("", (byte) 9, data, requestId, 0, null, false);
    }

    public void onImageLoaded(Vector chunk)
    {
        /// remove the first part used to control the queue
        chunk.removeElementAt(0);
        // After the removal, at least two elements are needed. The image is the third element of
        // the vector as it arrived.
        if (chunk.size() < 2)
        {
            return;
        }
        image = (Image)chunk.elementAt(1);
        Config.current.repaint();
    }

}
