/*
 * A non-selectable list entry built on an empty ContactEntry that shows only a title and a fixed
 * icon. It has no header or avatar image, kind 0 and empty column labels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconItem extends ChatAccount
{
	private Image icon;
	
	public IconItem(final String title, final Image image)
	{
		super(new ContactEntry());
		
		this.header.setAttr((byte) 0, title);
		
		this.icon = image;

		this.status = 2;
	}	
    
	public final Image getDefaultImage()
	{
		return this.icon;
	}

	public final Image getHeaderImage()
	{
		return null;
	}
    
	public final Image getAvatarImage()
	{
		return null;
	}
    
	public final int getKind()
	{
		return 0;
	}
	
	public final String getLabel(final int col)
	{
		return "";
	}

	public final boolean isSelectable()
	{
		return false;
	}		

	public final int compareByLabel(final Comparer other)
	{
		return super.compareByLabel(other);
	}
}
