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

   public static void layoutText(ItemScreen s, Vector out, String text, int lo, int hi,
                                 int fore, int align, int width,
                                 String actionId, boolean opaque, Object contextId) {
      text = StringUtil.nullToEmpty(text);
      int i = lo < 0 ? 0 : lo;
      int j = hi < 0 ? text.length() : hi;

      for (int k = i; k < j && k < text.length(); ++k) {
         int index;
         if (":;(+|\\♀♂".indexOf(text.charAt(k)) >= 0)
            if ((index = indexOfSmileyAt(text, k)) >= 0) {
               if (k > i) {
                  out.addElement(
                        new TextItem(s, text, i, k, fore, align, width, actionId, opaque).setOwner(
                        contextId));
                  fore &= -2;
               }
               out.addElement(
                     new FieldItem(s, codes[index], images[index], fore,
                                   null, false, 0, 0, 0, 0).withLink(actionId).setOwner(
                     contextId));

               fore &= -2;
               k += codes[index].length() - 1;
               i = k + 1;
            }
      }

      if (i < j) {
         if (i == 0 && j == text.length()) {
            i = -1;
            j = -1;
         }
         out.addElement(new TextItem(s, text, i, j, fore, align, -1,
                                      actionId, opaque).setOwner(contextId));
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

   public Smiley(String string, Image image) {
      super((ChatWindow)null);
      code = string;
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
