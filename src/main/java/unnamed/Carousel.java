/*
 * Carousel keeps a vector of ItemImages entries and draws them as a strip of equal-width cells
 * just above the soft-key bar, with one cell selected. The stream constructor lets
 * StreamUtil.readFields hand each field to readField, which rebuilds the list from a type 1 field.
 * linkItems then hides every item and passes each one to the page found under its key when that
 * page is a DataListener. paintItems both draws and hit-tests: paintCarousel calls it with
 * graphics and an off-screen point, and handleTap calls it without graphics to find the cell under
 * a tap. A tap or a left/right key moves the selection and gives the newly selected item a
 * direction state, 1 for forward and 2 for back.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Carousel extends Element implements Selectable {

   /**
    * getSelectedItem returns this when the index is out of range, so its callers never get null;
    * applyAction checks against it by identity.
    */
   private static final ItemImages EMPTY_ITEM = new ItemImages(null);

   /**
    * setSelectedIndex keeps this in range, but the field is public and can be set past the list;
    * getSelectedItem and paintItems check bounds for that case.
    */
   public int selectedIndex = 0;

   public Vector items = new Vector();

   private Carousel(ItemScreen parent) {
      super(parent, 0);
   }

   public final ItemImages getSelectedItem() {
      ItemImages result;
      int index;
      if ((index = selectedIndex) >= 0 && index < items.size()) {
         result = (ItemImages)items.elementAt(index);
      } else {
         result = EMPTY_ITEM;
      }
      return result;
   }

   /**
    * The direction is worked out from the old index, so it has to be read before setSelectedIndex
    * changes it; for example, going from 3 to 1 gives 2 (back).
    */
   private void selectItem(int i) {
      // 2 when moving back, 1 when moving forward
      int dir;
      if (selectedIndex > i) {
         dir = 2;
      } else {
         dir = 1;
      }
      setSelectedIndex(i);
      getSelectedItem().setState((byte)dir);
   }

   /**
    * An out-of-range index is ignored and the current selection stays.
    */
   public final void setSelectedIndex(int index) {
      if (index >= 0 && index < items.size()) {
         selectedIndex = index;
      }
   }

   /**
    * Closes the view of every item first, then, if the parent is a FormPage with a browser, shows
    * that browser's page and goes back.
    */
   public final void release() {
      BrowserSession view;
      for (int i = 0; i < items.size(); i++) {
         view = ((ItemImages)items.elementAt(i)).view;
         view.close(false);
      }
      if (screen != null) {
         FormPage page;
         if (this.screen instanceof FormPage
               && (view = (page = (FormPage)this.screen).browser) != null) {
            Config.instance.show(view.page, 0);
            view.goBack(false);
         }
      }
   }

   public final void applyAction(byte action) {
      ItemImages item;
      if (!items.isEmpty() && (item = getSelectedItem()) != EMPTY_ITEM) {
         item.setState(action);
      }
   }

   /**
    * Returns true when a cell is hit or when the tap falls in the soft-key bar area, which is
    * consumed without a selection; returns false otherwise. With select false it only tests.
    */
   public final boolean handleTap(int x, int y, boolean select) {
      int hit;
      if ((hit = hitTestAt(null, x, y)) >= 0) {
         if (select) {
            selectItem(hit);
         }
         return true;
      } else if (StreamUtil.isInRect(x, y, 0, Viewport.viewHeight - SoftKeyBar.getHeight
            (), Viewport.viewWidth, SoftKeyBar.getHeight())) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * An item counts as loaded when every non-empty path has its image slot filled: icon goes to
    * slot 0, selected icon to slot 1 and flagged icon to slot 2.
    */
   public final boolean allImagesLoaded() {
      for (int i = 0; i < items.size(); i++) {
         ItemImages item = (ItemImages)items.elementAt(i);
         if (!StringUtil.isEmpty(item.iconPath) && item.images[0] == null) {
            return false;
         }
         if (!StringUtil.isEmpty(item.selectedIconPath) && item.images[1] == null) {
            return false;
         }
         if (!StringUtil.isEmpty(item.flaggedIconPath) && item.images[2] == null) {
            return false;
         }
      }
      return true;
   }

   /**
    * Height of the first item's unselected image plus 4 px padding, the same as cellHeight in
    * paintItems; 0 when there are no items.
    */
   public final int getItemHeight() {
      return !items.isEmpty() ? ((ItemImages)items.firstElement()).getImage(false).getHeight()
            + 4 : 0;
   }

   /**
    * When drawing, it moves the translation so the net vertical offset equals
    * Viewport.scrollOffset and restores it afterwards. For example, translateY 50 and scrollOffset
    * 30 give saveY 20, so the translation becomes 30.
    */
   private int hitTestAt(Graphics graphics, int x, int y) {
      int saveY = 0;
      if (graphics != null) {
         saveY = graphics.getTranslateY() - Viewport.scrollOffset;
         graphics.translate(0, -saveY);
      }
      int result = paintItems(items, selectedIndex, graphics, x, y);
      if (graphics != null) {
         graphics.translate(0, saveY);
      }
      return result;
   }

   // Draws the tab strip above the soft keys (when graphics is given) and returns the index under (x, y)
   private static int paintItems(Vector list, int selected, Graphics graphics, int x, int y) {
      int hit;
      int index;
      synchronized (list) {
         int count;
         // With zero or one item, or a selection out of range, nothing is drawn and -1 is
         // returned.
         if ((count = list.size()) <= 1 || selected < 0 || selected >= list.size()) {
            return -1;
         } else {
            int totalWidth = ItemScreen.screenWidth;
            Image selectedImage;
            // The selected item's unselected image sets the size used to centre every cell.
            int imageWidth = (selectedImage = ((ItemImages)list.elementAt(selected)).
                  getImage(false)).getWidth();
            int imageHeight;
            int cellHeight = (imageHeight = selectedImage.getHeight()) + 4;
            // Integer division leaves the remainder unused on the right: width 240 with 7 items
            // gives cells of 34 px covering 238 px.
            int cellWidth = totalWidth / count;
            int top = Config.screenHeight - SoftKeyBar.getHeight() - cellHeight;
            hit = -1;
            if (graphics != null) {
               GradientImage.drawGradient(graphics, 0, top, totalWidth, cellHeight,
                  Colors.BACKGROUND);
            }

            for (index = 0; index < count; ++index) {
               ItemImages item;
               Image itemImage = (item = (ItemImages)list.elementAt(index)).getImage(index ==
                  selected);
               int cellX = index * cellWidth;
               // Cells do not overlap, so at most one index matches and hit stays -1 when no cell
               // does.
               if (StreamUtil.isInRect(x, y, cellX, top, cellWidth, cellHeight)) {
                  hit = index;
               }

               if (graphics != null) {
                  if (index == selected) {
                     GradientImage.drawGradient(graphics, cellX, top, cellWidth, cellHeight
                        , 4473924);
                  }

                  graphics.drawImage(itemImage, cellX + ((cellWidth - imageWidth)
                     /2), top + ((cellHeight - imageHeight)/2), 0);
               }
            }
            return hit;
         }
      }
   }

   /**
    * Only LEFT and RIGHT are handled. While Config is inactive these keys are swallowed, and with
    * one item or none they are passed on. The selection wraps at both ends: LEFT from 0 goes to
    * size-1.
    */
   public final boolean handleKeyAction(int gameAction) {
      int step = 0;
      if (gameAction == Canvas.LEFT) {
         step = -1;
      } else if (gameAction == Canvas.RIGHT) {
         step = 1;
      }

      if (step == 0) {
         return false;
      } else if (!Config.instance.isActive()) {
         return true;
      } else {
          if (items.size() <= 1) return false;
         int index;
         if ((index = selectedIndex + step) < 0) {
            index = items.size() - 1;
         } else if (index >= items.size()) {
            index = 0;
         }

         ItemImages item;
         if ((item = (ItemImages)
               items.elementAt(index)) != null) {
            setSelectedIndex(index);
            // A negative step marks the move as back (2) and a positive one as forward (1), as in
            // selectItem.
            item.setState(step < 0 ? (byte)2 : (byte)1);
         }
         return true;
      }
   }

   public final void paintCarousel(Graphics graphics) {
      // Uses the same more-than-one-item threshold as paintItems; the point (-1, -1) never falls
      // inside a cell.
      if (items.size() > 1) {
         hitTestAt(graphics, -1, -1);
      }
   }

   /**
    * The name is ignored; the copy is an empty carousel on the same screen.
    */
   public final Element createCopy(String name) {
      return new Carousel(screen);
   }

   private void linkItems() {
      int i;
      ItemImages item;
      FormPage page;
      for (i = 0; i < items.size(); ++i) {
         // All items are hidden before any of them is handed to its page.
         item = (ItemImages)items.elementAt(i);
         item.show(false);
      }

      for (i = 0; i < items.size(); ++i) {
         if ((page = ItemImages.lookup((item =
               (ItemImages)items.elementAt(
                  i)).key)) instanceof DataListener) {
            ((DataListener)page).onData(item);
         }
      }

   }

   public Carousel(ItemScreen parent, InputStream is) throws IOException {
      this(parent);
      StreamUtil.readFields(is, this);
      linkItems();
   }

   /**
    * Type 1 holds a count byte followed by that many serialized items. Other types are ignored. If
    * parsing fails, the items read so far stay in the list. Empty data makes read return -1, so
    * the loop adds nothing.
    */
   public final void readField(byte type, byte[] data) {
      switch (type) {
         case 1:
            items.removeAllElements();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            int count = in.read();

            try {
               for (int i = 0; i < count; i++)
                  items.addElement(new ItemImages(this, in));
            } catch (Exception e) {
               MORANGE.logMessage("FS.RTF: " + e);
            }
            break;
      }
   }
}
