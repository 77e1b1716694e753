/*
 * Shows one image full screen below the header, centred when it is smaller than the screen and
 * scrolled by arrow keys or pointer drags. show sets the image and displays the screen. Every
 * scroll goes through clampOffset, which keeps the visible window inside the image and repaints.
 * When saving is allowed, the menu offers Save, which asks the file connection to save imageData
 * under fileName and takes the bytes back through nextChunk.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageViewScreen
        extends Config
        implements CommandListener, Hideable, DataCallback 
{
    /**
     * Set by the caller before Save is used; imageData also decides whether Save appears in the
     * menu.
     */
    public String fileName;
    public byte[] imageData;
    /**
     * Top-left corner of the visible window inside the image, in image pixels.
     */
    public int offsetX;
    public int offsetY;
    public int imageWidth;
    public int imageHeight;
    /**
     * Pixels moved per arrow key press.
     */
    public int scrollStep;
    
    private Command saveCommand;
    private Command backCommand;
    private Image image;
    private boolean dataSent;
    /**
     * Last pointer position, or -1 when no drag is in progress.
     */
    private int pointerX;
    private int pointerY;
    
    public ImageViewScreen() 
    {
    	this.dataSent = false;
    	this.pointerX = -1;
    	this.pointerY = -1;
        this.scrollStep = 10;
        this.saveCommand = new MenuCommand("Save", Command.SCREEN, 2);
        this.backCommand = new MenuCommand("Back", Command.BACK, 3);

        setCommandListener(this);
    }

    private void resetOffsets()
    {
        this.offsetX = this.offsetY = this.imageWidth = this.imageHeight = 0;
    }
    
    public final boolean isHidden()
    {
    	return !isDisplayed();
    }
    
    public final void show(final String title, final Image image)
    {
        resetOffsets();
        
        setTitle(title);

        // A null image returns before show, with the offsets reset and the title set.
        if (image == null)
        {
            return;
        }
        
        setImage(image);
        
        super.show();
    }
    
    public final void setImage(final Image image)
    {
        this.image = image;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        refresh();
    }

    public final Vector getMenuItems() 
    {
        final Vector items = new Vector();
        
        // Save is offered only when the saving option is on, there are bytes to save and file
        // connections are supported.
        if (MORANGE.instance.saveImage && imageData != null && FileConnectionSupport.isSupported()) 
        {
        	addToList(items, saveCommand);
        }
        
        addToList(items, backCommand);
        
        return items;
    }

    public final void commandAction(final Command command, final Displayable d) 
    {
        if (command == backCommand) 
        {
            onBack();
            return;
        }

        if (command == saveCommand) 
        {
        	final MediaCallbacks connection;
        	
        	// Without a connection, Save does nothing.
        	if ((connection = FileConnectionSupport.getConnection()) != null) 
        	{
        		connection.requestSave(this, fileName, imageData.length, null);
        	}
        }
    }

    public final byte[] nextChunk(final int offset,
            final int size,
            final Object lock,
            final int[] total)
    {
        // Flips on every call, so the calls alternate: the first returns all of imageData at once
        // and the next returns null. offset and size are not used.
        dataSent = !dataSent;

        if (dataSent) 
        {
            return imageData;
        }
        
        return null;
    }
    
    public final void onFilePicked(final FileEntry fileEntry) {}

    public final void onTransferDone(final String fileUrl,
            final String name,
            final byte status) {}

    public final byte sendChunk(final String key, final String uploadId, final String name, final int size, final int offset, final byte[] data, final Object lock) 
    {
        return 0;
    }

    public final void onUploadFilePicked(final FileEntry fileEntry) {}

    public final void onBack() 
    {
        image = null;

        super.onBack();
    }
    
    /**
     * Records where a drag starts; dragTo measures movement from this point.
     */
    public final void setPointer(final int x, final int y) 
    {
        pointerX = x;
        pointerY = y;
    }
    
    public final void clearPointer(final int x, final int y) 
    {
        pointerX = -1;
        pointerY = -1;
    }
    
    public final void dragTo(final int x, final int y) 
    {
        // Moves the window opposite to the pointer so the image follows it: dragging 5 px left
        // adds 5 to offsetX. The first move after clearPointer only records the position.
        if (pointerX != -1 && pointerY != -1) 
        {
            clampOffset(offsetX + pointerX - x, offsetY + pointerY - y);
        }
        
        pointerX = x;
        pointerY = y;
    }
    
    /**
     * Clamps each offset to the range 0 to (image size - visible size). Example: for an image 300
     * px high with 200 px visible below the header, a request of 130 gives 100.
     */
    private void clampOffset(final int x, final int y) 
    {
        final int screenWidth = displayWidth;
        final int screenHeight = displayHeight - getHeaderHeight();

        int newY = y;

        if (y > imageHeight - screenHeight) {
            newY = imageHeight - screenHeight;
        }
        
        int newX = x;

        if (x > imageWidth - screenWidth) {
            newX = imageWidth - screenWidth;
        }

        // The lower bound is applied after the upper one, so when the image is smaller than the
        // view the limit turns negative and 0 wins. Example: an image 150 px high with 200 px
        // visible gives 0.
        if (newY < 0) {
        	newY = 0;
        }

        if (newX < 0) {
        	newX = 0;
        }
        
        offsetX = newX;
        offsetY = newY;

        refresh();
    }
    
    public final boolean handleKey(final int code) 
    {
        // Other keys return false and are left to the caller.
        final int action = toGameAction(code);

        if (action == Canvas.DOWN) 
        {
            clampOffset(offsetX, offsetY + scrollStep);
        } else if (action == Canvas.UP) 
        {
            clampOffset(offsetX, offsetY - scrollStep);
        } else if (action == Canvas.RIGHT) 
        {
            clampOffset(offsetX + scrollStep, offsetY);
        } else if (action == Canvas.LEFT) 
        {
            clampOffset(offsetX - scrollStep, offsetY);
        } else {
            return false;
        }

        return true;
    }
    
    public final void paintScreen(final Graphics g) 
    {
        final int screenWidth = displayWidth;
        final int screenHeight = displayHeight - getHeaderHeight();
        
        g.setFont(font);
        
        super.paintBackground(g);
        
        final Image image = this.image; 
        
        if (image != null) 
        {
            // Copies at most one screen's worth starting at the offset; a smaller image is copied
            // whole.
            final int srcWidth = Math.min(imageWidth, screenWidth);
            final int srcHeight = Math.min(imageHeight, screenHeight);  
            
            // Centres a narrower image: 200 px wide on a 240 px screen starts at x = 20. A wider
            // image starts at 0 and scrolls instead.
            final int destLeft = imageWidth >= screenWidth ? 0 : (screenWidth - imageWidth) / 2;
            // Vertical placement works the same way but starts below the header.
            final int destTop  = getHeaderHeight() + (imageHeight >= screenHeight ? 0 : Math.abs(screenHeight - imageHeight) / 2);
            
            g.drawRegion(image, 
            		offsetX, offsetY,          
            		srcWidth, srcHeight, 
            		Sprite.TRANS_NONE,         
            		destLeft, destTop,         
            		0x00); // TOP | LEFT
        }
    }
}
