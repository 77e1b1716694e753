/*
 * StatusBar is a single banner along the top of the screen that shows a message with optional
 * icons for a limited time. show stores the content, sets the hide time 10 s ahead and notifies
 * the thread started in the constructor. That thread requests a repaint, animates showTicker from
 * 0 to screen width, polls every 500 ms until the hide time passes, then animates hideTicker back
 * to 0. The tickers report through handleEvent, which sets the width that clips painting. While
 * text is set, a tap on the bar or the # key calls the listener's show.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar implements Runnable, EventHandler {
   public static final StatusBar INSTANCE = new StatusBar();

   private TickerTimer showTicker;

   private TickerTimer hideTicker;

   private Object lock;

   /**
    * dismiss sets this to now, so the polling loop in run ends within about 500 ms.
    */
   private long hideTime;

   private String text;

   private Image statusIcon;

   /**
    * Compared by identity in dismiss; only the listener that opened the current message can close
    * it early.
    */
   private ChatItem listener;

   private Image leftImage;

   /**
    * Current animated width of the visible strip, set by the tickers through handleEvent.
    */
   private int width;


   private StatusBar() {
      this.lock = new Object();
      this.hideTime = 0L;
      this.width = 0;
      this.showTicker = new TickerTimer(this, (byte) 0, (byte) 0);
      this.hideTicker = new TickerTimer(this, (byte) 0, (byte) 0);
      (new Thread(this)).start();
   }

   public final void run() {
      while (true) {
         synchronized (this.lock) {
            try {
               // Each show wakes this wait. A show that arrives while the loop is already running
               // finds no waiter, so it only replaces the content and pushes hideTime out.
               this.lock.wait();
            } catch (Exception e) {
 
            }
         }

         Config.instance.requestRepaint();
         this.showTicker.start(0, Config.screenWidth);

         while (System.currentTimeMillis() < this.hideTime) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
 
            }
         }

         Config.instance.requestRepaint();
         this.hideTicker.start(Config.screenWidth, 0);
      }
   }

   public static void paintStatus(Graphics gBuffer) {
      INSTANCE.paintBar(gBuffer);
   }
   private void paintBar(Graphics gBuffer) {
      if (this.text == null) {
         return;
      }

      int clipX = gBuffer.getClipX();
      int clipY = gBuffer.getClipY();
      int clipW = gBuffer.getClipWidth();
      int clipH = gBuffer.getClipHeight();
      // The clip is a strip of the current width centred on the screen, so the bar grows from the
      // middle: width 120 on a 240 px screen shows x 60..180.
      gBuffer.setClip((Config.screenWidth - this.width) / 2, clipY, this.width, clipH);
      Font statusFont = Resources.font;
      String message = this.text;
      int textWidth = StringUtil.isEmpty(message) ? 0 : statusFont.stringWidth(message);
      Image icon = this.statusIcon;
      int iconWidth = icon == null ? 0 : icon.getWidth();
      gBuffer.setColor(803944);
      gBuffer.fillRect(0, 0, Config.screenWidth, Resources.barHeight);
      Image leftIcon = this.leftImage;
      // Centres the icon and text with a 2 px gap between them: screen 240, icon 16 and text 100
      // give offsetX (240-16-100-2)/2 = 61. The left image is drawn just before that point, and
      // when the content is too wide it pushes the content right by its own width.
      int offsetX = Math.max(0, (Config.screenWidth - iconWidth - textWidth - 2) / 2);
      if (leftIcon != null) {
         if (offsetX == 0) {
            offsetX += leftIcon.getWidth();
         }

         gBuffer.drawImage(leftIcon, offsetX - leftIcon.getWidth(), 0, 0);
      }

      if (icon != null) {
         gBuffer.drawImage(icon, offsetX, 0, 0);
         offsetX += 2 + icon.getWidth();
      }

      if (!StringUtil.isEmpty(message)) {
         gBuffer.setColor(16777215);
         gBuffer.setFont(Resources.font);
         gBuffer.drawString(message, offsetX, Resources.textY, 0);
      }

      // Restores the caller's clip so later painting is not confined to the banner strip.
      gBuffer.setClip(clipX, clipY, clipW, clipH);
   }

   private void show(String message, Image statusIcon, ChatItem listener) {
      synchronized (this.lock) {
         this.listener = listener;
         this.text = message;
         // The left image appears only when a listener exists, marking that the bar can be
         // activated.
         this.leftImage = listener != null ? Resources.load(Resources.STATUS_ICON) : null;
         this.statusIcon = statusIcon;
         this.hideTime = System.currentTimeMillis() + 10000L;
         this.lock.notifyAll();
      }
   }

   private void dismiss(ChatItem target) {
      if (target == this.listener) {
         this.hideTime = System.currentTimeMillis();
      }
   }

   public static void showStatus(String message, Image statusIcon, ChatItem listener) {
      INSTANCE.show(message, statusIcon, listener);
   }

   public static void dismissFor(ChatItem chat) {
      INSTANCE.dismiss(chat);
   }

   public final void handleEvent(int width, Object source) {
      this.width = width;
      // Any event from hideTicker while it is running clears the content, so paintBar, taps and
      // the # key stop responding.
      if (source == this.hideTicker && this.hideTicker.running) {
         this.text = null;
         this.statusIcon = null;
         this.listener = null;
      }

      Config.instance.requestRepaint();
   }

   private void fireAction() {
      ChatItem current = this.listener;
      if (current != null) {
         current.show();
      }
   }

   /**
    * True only while a message is set and the point lies within the bar's full-width height.
    */
   public final boolean isInside(int x, int y) {
      return this.text != null
              && StreamUtil.isInRect(x, y, 0, 0, Config.screenWidth, Resources.barHeight);
   }

   public final boolean handleClick(int x, int y) {
      if (this.text != null
              && StreamUtil.isInRect(x, y, 0, 0, Config.screenWidth, Resources.barHeight)) {
         this.fireAction();
         return true;
      }

      return false;
   }

   public final boolean handleKey(int keyCode) {
      if (this.text != null && keyCode == Canvas.KEY_POUND) {
         this.fireAction();
         return true;
      }

      return false;
   }
}
