/*
 * Smiley maps text codes to 20x20 icons cut from one sprite sheet, using the same index in codes
 * and images. layoutText splits a string into TextItem runs and FieldItem icons wherever a code
 * appears. Each instance pairs one code with its icon as a row in the picker opened by showPicker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Smiley extends FriendEntry {

   public static final String[] codes = new String[]{":)", ":D", ":(", ":S", ":P", ";)",
         ":-O", "(H)", ":\'(", ":@", ":|", "(L)", "(U)", "(K)", "(F)", "+o(", "|-)",
         "(?)", "\\please", "\\emm", "\\frozen", "♀", "♂"};

   public static final Image[] images = new Image[codes.length];

   public String code;

   public Image icon;

   static {
      try {
         Image sheet = Image.createImage("/misc/smileys.png");

         // The sheet holds 20x20 icons side by side, in the order of codes
         for (int i = 0; i < codes.length; ++i) {
            images[i] = Image.createImage(sheet, i * 20, 0, 20, 20, 0);
         }
      } catch (Exception e) {
         for (int i = 0; i < codes.length; ++i) {
            images[i] = Resources.defaultIcon;
         }
      }

   }

   /**
    * Returns the first code in array order that matches at index, ignoring case. It does not look
    * for the longest match.
    */
   public static int indexOfSmileyAt(String text, int index) {
      int k;
      for (k = 0; k < codes.length; ++k)
         if (text.regionMatches(true, index, codes[k], 0, codes[k].length()))
            return k;

      return -1;
   }

   public static boolean containsSmiley(String s) {
      int i = s.length();
      for (int j = 0; j < i; ++j)
         if (":;(+|\\♀♂".indexOf(s.charAt(j)) >= 0)
            if (indexOfSmileyAt(s, j) >= 0)
               return true;

      return false;
   }

   /**
    * A start or end below zero means the start or end of the text. Text before each code goes out
    * as a TextItem and the code as a FieldItem with its icon, all sharing link and owner.
    */
   public static void layoutText(ItemScreen screen, Vector out, String text, int start, int end,
                                 int flags, int color, int backgroundColor,
                                 String link, boolean selectable, Object owner) {
      text = StringUtil.nullToEmpty(text);
      int i = start < 0 ? 0 : start;
      int j = end < 0 ? text.length() : end;

      for (int k = i; k < j && k < text.length(); ++k) {
         int index;
         if (":;(+|\\♀♂".indexOf(text.charAt(k)) >= 0)
            if ((index = indexOfSmileyAt(text, k)) >= 0) {
               if (k > i) {
                  out.addElement(
                        new TextItem(screen, text, i, k, flags, color, backgroundColor, link, selectable).setOwner(
                        owner));
                  // Clearing bit 0 means that flag applies only to the first piece emitted.
                  flags &= -2;
               }
               out.addElement(
                     new FieldItem(screen, codes[index], images[index], flags,
                                   null, false, 0, 0, 0, 0).withLink(link).setOwner(
                     owner));

               flags &= -2;
               // This skips past the code, and the loop's increment lands just after it. For "hi
               // :) x", k=3 matches, "hi " (0..3) and the smiley are emitted, k becomes 4, i
               // becomes 5, and " x" (5..7) follows as the tail.
               k += codes[index].length() - 1;
               i = k + 1;
            }
      }

      if (i < j) {
         // When no code split the text, the whole string is passed as -1, -1 rather than as
         // explicit bounds.
         if (i == 0 && j == text.length()) {
            i = -1;
            j = -1;
         }
         out.addElement(new TextItem(screen, text, i, j, flags, color, -1,
                                      link, selectable).setOwner(owner));
      }
   }

   public static void showPicker(ResultCallback callback) {
      Vector items = new Vector();
      for (int i = 0; i < codes.length; i++) {
         items.addElement(new Smiley(codes[i], images[i]));
      }
      PickerForm picker = new PickerForm(
         callback, Localizer.getString("Select a smiley"), items, false, false, -1, false,
         true);
      picker.show();
   }

   public Smiley(String text, Image image) {
      super(null);
      code = text;
      icon = image;
   }

   public final Image getIcon() {
      return icon;
   }

   public final String getLine(int i) {
      return code;
   }

   public final byte getType() {
      return 1;
   }
}
