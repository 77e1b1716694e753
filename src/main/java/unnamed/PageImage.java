package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageImage
{
    public FormPage page;
    public String url;
    private Image image;

    public PageImage(String idIgnored, FormPage ele, String folder)
    {
        page = ele;
        url = folder;
        image = ImageCache.get(folder);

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
        if (StringUtil.isEmpty(url))
        {
            return;
        }

        String s = StreamUtil.newRequestId();
        Vector data = new Vector();
        data.addElement("");
        data.addElement(new Byte((byte) 10));
        data.addElement(new Field(url, 16, 0));

        MORANGE.logMessage("FWPPI: " + url + " " + s);

        Bank.getInstance().register(s, this);
        Bank.getInstance().send("", (byte) 9, data, s, 0, null, false);
    }

    public void onImageLoaded(Vector chunk)
    {
        /// remove the first part used to control the queue
        chunk.removeElementAt(0);
        if (chunk.size() < 2)
        {
            return;
        }
        image = (Image)chunk.elementAt(1);
        Config.current.repaint();
    }

}
