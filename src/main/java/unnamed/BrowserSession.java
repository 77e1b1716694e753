package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class BrowserSession implements Hideable, ResponseListener {

   public static Hashtable cacheExpiry = new Hashtable();
   private static Hashtable sourceUrls = new Hashtable();
   private static Hashtable redirects = new Hashtable();
   private static final TaskQueue pageReadyEvent = new TaskQueue();
   private static final TaskQueue reloadEvent = new TaskQueue();
   public Stack history;
   public Config display;
   public String pendingRequest;
   public String currentRequest;
   public FormPage page;
   public int savedScrollX;
   public int savedScrollY;
   public String pendingUrl;
   public boolean paused;
   public boolean notifyEnabled;
   public boolean localMode;
   public String sessionId;
   public boolean background;
   public boolean forceRefresh;
   public ResponseHandler listener;
   public FormPage nextPage;
   public static Vector activeSessions = new Vector();
   public Carousel dialog;
   private long loadDeadline;
   public Vector commands;
   public CommandListener commandListener;
   public boolean fullscreen;
   private Object loadLock;
   private Object navigateLock;
   private Object pendingLock;
   private Vector cachedKeys;
   private Hashtable keyPayloads;
   private final Object listenerLock;
   private boolean batchMode;
   private String deferredUrl;
   private String deferredReferer;
   private boolean deferredReload;
   private FormPage deferredPage;


   public BrowserSession() {
      this.history = new Stack();
      this.paused = false;
      this.notifyEnabled = true;
      this.background = true;
      this.forceRefresh = false;
      this.loadDeadline = 0L;
      this.fullscreen = false;
      this.loadLock = new Object();
      this.navigateLock = new Object();
      this.pendingLock = new Object();
      this.cachedKeys = new Vector();
      this.keyPayloads = new Hashtable();
      this.listenerLock = new Object();
      this.batchMode = false;
      this.deferredUrl = null;
      this.deferredReferer = null;
      this.deferredReload = false;
      this.deferredPage = null;
      this.display = Config.instance.activeScreen;
      this.page = this.createPage();
      this.savedScrollX = 0;
      this.savedScrollY = -1;
      this.localMode = false;
   }

   private void addToManager(Hideable var1) {
      if(this.notifyEnabled) {
         ScreenManager.add(var1);
      }

   }

   private void removeFromManager(Hideable var1) {
      ScreenManager.remove(var1);
      this.loadDeadline = 0L;
   }

   public final boolean isHidden() {
      Config var1 = Config.instance.activeScreen;
      return System.currentTimeMillis() > this.loadDeadline && var1 instanceof FormPage && ((FormPage)var1).browser == this && (this.localMode || this.hasSessionId() || LocalLoader.isActive() || MORANGE.instance.isOnline());
   }

   public static void closeSession(BrowserSession var0) {
      var0.close(true);
   }

   public static BrowserSession createSession(boolean var0) {
      BrowserSession var1 = new BrowserSession();
      if(var0) {
         Config.instance.show(var1.page, 1);
      }

      return var1;
   }

   public static void openUrlInNewSession(String var0, boolean var1) {
      BrowserSession var2 = createSession(var1);
      var2.loadUrl((String)null, var0, 0, (String)null);
   }

   public final void setPageTitle(String var1) {
      if(StringUtil.isEmpty(this.page.getUrl())) {
         this.page.setUrl(var1);
      }

   }

   public final void setPaused(boolean var1) {
      this.paused = var1;
      Carousel var3;
      if((var3 = this.page.getFirstContainer()) != null) {
         for(int var2 = 0; var2 < var3.items.size(); ++var2) {
            ((ItemImages)var3.items.elementAt(var2)).view.setPaused(var1);
         }
      }

   }

   public final void setCommands(Vector var1, CommandListener var2, boolean var3) {
      this.commands = var1;
      this.commandListener = var2;
      this.fullscreen = var3;
      this.page.configure(var1, var2, var3);
   }

   public final void setPendingPage(FormPage var1) {
      this.nextPage = var1;
      if(var1 != null) {
         this.page = var1;
      }

   }

   public final void requestReload() {
      // a page built into the app (a home tab such as the Friends list) is not fetched from the server
      if(this.page.isLoading() || ItemImages.lookup(this.page.getUrl()) == this.page) {
         return;
      }

      reloadEvent.enqueue(this, this.page);
   }

   public final boolean hasPendingUrl() {
      return this.pendingUrl != null;
   }

   public final FormPage createPage() {
      FormPage var1;
      if((var1 = this.nextPage) == null) {
         var1 = new FormPage(this);
      }

      var1.configure(this.commands, this.commandListener, this.fullscreen);
      return var1;
   }

   public final void navigateBy(byte var1) {
      this.navigateByAndReload(var1, true);
   }

   public final void navigateByAndReload(byte var1, boolean var2) {
      this.page.show(var1);
      if(var2 || ((ItemScreen)this.page).items.isEmpty()) {
         this.requestReload();
      }

   }

   public final void navigateToStart() {
      this.navigateBy((byte)1);
   }

   public final void setListener(ResponseHandler var1) {
      synchronized(this.listenerLock) {
         this.listener = var1;
      }
   }

   public final boolean hasSessionId() {
      return !StringUtil.isEmpty(this.sessionId);
   }

   private static NamedValue pushHistory(Stack var0, FormPage var1, int scrollX, int scrollY) {
      if(var1 != null && !StringUtil.isEmpty(var1.getUrl())) {
         NamedValue var3 = new NamedValue(var1.getUrl(), scrollX, ((ItemScreen)var1).deferredCount, scrollY);
         var0.push(var3);
         return var3;
      } else {
         return null;
      }
   }

   private static Object popHistory(Stack var0) {
      return var0.pop();
   }

   private void saveScrollPosition() {
      FormPage var1;
      if((var1 = this.page) != null && !((ItemScreen)var1).items.isEmpty()) {
         this.savedScrollX = ((ItemScreen)var1).scrollOffset;
         this.savedScrollY = ((ItemScreen)var1).lastUsername;
         var1.clear();
      }

   }

   public final void commitPendingUrl() {
      synchronized(this.loadLock) {
         String var2;
         if((var2 = this.pendingUrl) != null) {
            if(this.localMode) {
               LocalLoader.cancel(var2);
            } else {
               MORANGE.instance.manager.cancel(var2);
               Bank.getInstance().cancel(var2);
               Vector var3;
               (var3 = new Vector()).addElement(var2);
               this.currentRequest = null;
               this.pendingRequest = null;
               if(!this.paused) {
                  if(this.hasSessionId()) {
                     Bank.getInstance();
                     Bank.sendToSession(this.sessionId, (String)null, (byte)3, var3, (String)null, (FormPage)null);
                  } else {
                     Bank.getInstance().send((String)null, (byte)3, var3, (String)null, 0, (FormPage)null, this.background);
                  }
               }
            }

            this.endLoad(var2);
            this.pendingRequest = null;
            this.currentRequest = null;
         }

      }
   }

   public final void loadUrl(String targetTitle, String var2, int var3, String var4) {
      this.navigate(targetTitle, var2, var3, -1, var4, -1, true);
   }

   private void showPage(FormPage var1, int var2) {
      if(Config.instance.activeScreen != var1) {
         Config.instance.show(var1, this.dialog == null?var2:0);
      }

   }

   private void saveHistoryEntry(int var1) {
      if(var1 == 1) {
         pushHistory(this.history, this.page, ((ItemScreen)this.page).scrollOffset, ((ItemScreen)this.page).lastUsername);
      }

   }

   private boolean navigateTo(FormPage var1, String var2, String var3, int var4, int var5, int var6, String var7, boolean var8) {
      synchronized(this.navigateLock) {
         return this.loadPageNow(var1, var2, var3, var4, var5, var6, var7, var8);
      }
   }

   private boolean loadPageNow(FormPage var1, String var2, String var3, int var4, int scrollX, int scrollY, String var7, boolean var8) {
      String var9 = var3;
      String var10;
      if(!StringUtil.isEmpty(var3) && !StringUtil.isEmpty(var10 = (String)redirects.get(var3))) {
         var9 = var10;
      }

      if((StringUtil.isSameText(var3, var1.getUrl()) || StringUtil.isSameText(var9, var1.getUrl())) && !((ItemScreen)var1).items.isEmpty()) {
         MORANGE.logMessage("AHCS: " + var3);
         if(!var8) {
            this.enqueueLoad(var1);
            this.fetchContent(var3, ((ItemScreen)var1).postData, var1, var7, false, false);
         }

         return true;
      } else {
         MORANGE.logMessage("TTGFC: " + var9);
         if(var1 == this.page || StringUtil.isSameText(((ItemScreen)this.page).title, var2)) {
            var4 = 0;
         }

         if(!CacheStore.hasData(var9)) {
            MORANGE.logMessage("NC: " + var9 + " " + var2 + " " + ((ItemScreen)this.page).title);
            if(StringUtil.isSameText(((ItemScreen)this.page).title, var2)) {
               ((ItemScreen)var1).title = var2;
               if(!var8) {
                  this.fetchContent(var3, (byte[])null, var1, var7, true, true);
                  return true;
               }

               return true;
            }

            return false;
         } else {
            if(var4 != 0) {
               this.showPage(var1, var4);
            }

            int var11 = 1;
            boolean var5 = false;
            boolean var6 = true;
            byte[] var12;
            if((var12 = CacheStore.loadData(var9)) == null) {
               if(!var8) {
                  this.fetchContent(var3, (byte[])null, var1, var7, true, true);
                  return true;
               }

               return true;
            } else {
               // an expired cache entry is shown first and refetched when online
               Integer var14;
               if((var14 = (Integer)cacheExpiry.get(var9)) != null && (long)var14.intValue() < System.currentTimeMillis() / 1000L) {
                  var5 = MORANGE.isConnected();
                  var6 = false;
               }

               this.saveHistoryEntry(var4);
               var1.setLocked(false);
               if(var12 != null) {
                  try {
                     var1.loadPage(var12, this.forceRefresh || this.listener != null || var1.isInteractive() || this.page.isInteractive());
                  } catch (Exception exception) {
                     // cached data that does not read is fetched again when online
                     MORANGE.logMessage("CPE: " + exception);
                     var5 = MORANGE.isConnected();
                  }
               }

               if(var5) {
                  this.enqueueLoad(var1);
                  FormPage var13 = this.createPage();
                  this.loadDeadline = System.currentTimeMillis() + 0L;
                  if(!var8) {
                     this.fetchContent(var3, ((ItemScreen)var1).postData, var13, var7, var6, var6);
                  }

                  var11 = 0;
               } else {
                  this.enqueueLoad(var1);
               }

               ((ItemScreen)var1).restoreScrollX = scrollX;
               ((ItemScreen)var1).restoreScrollY = scrollY;
               var1.setLocked(true);
               if(scrollY < 0 && StringUtil.isSameText(((ItemScreen)this.page).title, var2)) {
                  ((ItemScreen)var1).restoreScrollY = ((ItemScreen)this.page).lastUsername;
               }

               var1.onDone();
               if(this.page != var1) {
                  this.saveScrollPosition();
                  if(var4 == 0) {
                     this.showPage(var1, var4);
                  }

                  this.page = var1;
               }

               if(var11 != 0) {
                  this.removeFromManager(this);
               }

               this.savedScrollX = 0;
               this.savedScrollY = -1;
               this.removePendingEntry(var3);
               return true;
            }
         }
      }
   }

   public final synchronized void navigate(String targetTitle, String var2, int windowIndex, int scrollX, String title, int scrollY, boolean silent) {
      if(((Config)this.page).parent != null) {
         windowIndex = 0;
      }

      if(!StringUtil.isEmpty(var2)) {
         if(StringUtil.startsWithIgnoreCase(var2, "platformRequest://")) {
            MORANGE.platformRequestUrl(var2.substring("platformRequest://".length()));
         } else {
            this.commitPendingUrl();
            FormPage var9 = windowIndex == 0?this.page:this.createPage();
            if(!this.navigateTo(var9, targetTitle, var2, windowIndex, var9 == this.page?this.savedScrollX:scrollX, var9 == this.page?this.savedScrollY:scrollY, title, !silent)) {
               this.loadDeadline = 0L;
               if(this.pendingUrl != null) {
                  return;
               }

               this.saveHistoryEntry(windowIndex);
               if(this.page != var9) {
                  this.saveScrollPosition();
                  this.page = var9;
               }

               if(windowIndex != 0) {
                  this.showPage(var9, windowIndex);
               }

               this.fetchContent(var2, (byte[])null, var9, title, true, true);
            }

         }
      }
   }

   private void beginLoad(String var1) {
      this.pendingUrl = var1;
      Config.refreshIndicators();
      synchronized(activeSessions) {
         if(!activeSessions.contains(this)) {
            activeSessions.addElement(this);
         }
      }

      this.addToManager(this);
   }

   private void endLoad(String s) {
      synchronized(this.pendingLock) {
         boolean removed = false;
         if(StringUtil.isSameText(s, this.pendingUrl)) {
            this.pendingUrl = null;
            removed = true;
         }

         if(removed) {
            synchronized(activeSessions) {
               activeSessions.removeElement(this);
            }

            this.removeFromManager(this);
         }

      }
   }

   public final String fetchPage(FormPage var1) {
      if(this.paused) {
         return null;
      } else {
         String var2 = var1.targetTitle;
         String var3 = StreamUtil.newRequestId();
         FormPage var4 = this.createPage();
         this.beginLoad(var3);
         if(this.localMode) {
            String var7 = var1.resolveUrl(var1.submitUrl);
            byte[] var8 = null;
            StringBuffer var9 = new StringBuffer();
            var1.appendQuery(var9);
            if("POST".equals(var1.submitMethodName)) {
               var8 = StringUtil.encodeUtf8(var9.toString());
            } else {
               var7 = var7 + "?" + var9.toString();
            }

            Hashtable var6;
            (var6 = new Hashtable()).put("Referer", var1.getUrl());
            var6.put("MoMaxImageWidth", String.valueOf(4 * ItemScreen.getAvailableWidth() / 5));
            var6.put("MoImageQuality", String.valueOf(Bank.qualityCodes[Bank.qualityIndex]));
            var6.put("User-Agent", MORANGE.instance.userAgent);
            var1.targetTitle = null;
            var1.submitMethodName = null;
            var1.submitUrl = null;
            var1.activeElement = null;
            LocalLoader.submit(new LocalRequest(false, this, var3, var4, var7, "GET", var6, var8, null));
         } else if(!this.paused) {
            Vector var5;
            (var5 = new Vector()).addElement(var1);
            Bank.getInstance().register(var3, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, (String)null, (byte)2, var5, var3, var4);
            } else {
               Bank.getInstance().send(var1.getUrl(), (byte)2, var5, var3, 2, var4, this.background);
            }
         }

         if(StringUtil.isSameText(((ItemScreen)this.page).title, var2)) {
            this.currentRequest = var3;
         } else {
            this.pendingRequest = var3;
         }

         return var3;
      }
   }

   public final String fetchContent(String var1, byte[] var2, FormPage var3, String var4, boolean var5, boolean var6) {
      if(this.paused) {
         return null;
      } else {
         if(StringUtil.isEmpty(var3.getUrl())) {
            var3.setUrl(var1);
         }

         if(this.batchMode) {
            this.deferredUrl = var1;
            this.deferredPage = var3;
            this.deferredReferer = var4;
            this.deferredReload = var5;
            return null;
         } else {
            String var7 = StreamUtil.newRequestId();
            if(var5) {
               CacheStore.delete(var1);
            }

            if(this.loadDeadline == 0L) {
               this.loadDeadline = System.currentTimeMillis() + 0L;
            }

            if(!var6) {
               this.notifyEnabled = false;
            }

            this.beginLoad(var7);
            if(!var6) {
               this.notifyEnabled = true;
            }

            if(this.localMode) {
               Hashtable var10 = new Hashtable();
               if(!StringUtil.isEmpty(var4)) {
                  var10.put("Referer", var4);
               }

               var10.put("MoMaxImageWidth", String.valueOf(4 * ItemScreen.getAvailableWidth() / 5));
               var10.put("MoImageQuality", String.valueOf(Bank.qualityCodes[Bank.qualityIndex]));
               var10.put("User-Agent", MORANGE.instance.userAgent);
               LocalLoader.submit(new LocalRequest(false, this, var7, var3, var1, "GET", var10, (byte[])null, null));
            } else if(!this.paused) {
               Vector var8;
               (var8 = new Vector()).addElement(var1);
               var8.addElement(var4);
               var8.addElement(new Byte(var5?(byte)1:0));
               var8.addElement(new Short((short)(((Config)var3).parent != null?FormPage.getOverlayWidth():ItemScreen.getAvailableWidth())));
               var8.addElement(var2);
               Bank.getInstance().register(var7, this);
               if(this.hasSessionId()) {
                  Bank.getInstance();
                  Bank.sendToSession(this.sessionId, (String)null, (byte)1, var8, var7, var3);
               } else {
                  Bank.getInstance().send(var1, (byte)1, var8, var7, 2, var3, this.background);
               }
            }

            this.currentRequest = var7;
            sourceUrls.put(var7, var1);
            return var7;
         }
      }
   }

   private void fetchOverlayImage(String var1, String var2, ImageViewScreen var3) {
      if(!this.paused && !this.localMode && (this.hasSessionId() || MORANGE.isConnected())) {
         if(StringUtil.isEmpty(var2)) {
            return;
         }

         String var5 = StreamUtil.newRequestId();
         this.addToManager(var3);
         Vector var4;
         (var4 = new Vector()).addElement(var1);
         var4.addElement(var2);
         MORANGE.logMessage("FOI: " + var2);
         if(!this.paused) {
            Bank.getInstance().register(var5, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, (String)null, (byte)5, var4, var5, var3);
            } else {
               Bank.getInstance().send(var1, (byte)5, var4, var5, 2, var3, this.background);
            }
         }

      }
   }

   private void fetchBlob(String var1, String var2, Config var3) {
      if(!this.paused && !this.localMode && (this.hasSessionId() || MORANGE.isConnected())) {
         if(StringUtil.isEmpty(var2)) {
            return;
         }

         String var4 = StreamUtil.newRequestId();
         this.addToManager(this);
         Vector var5;
         (var5 = new Vector()).addElement(var1);
         var5.addElement(var2);
         MORANGE.logMessage("FB: " + var2);
         if(!this.paused) {
            Bank.getInstance().register(var4, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, (String)null, (byte)10, var5, var4, var3);
            } else {
               Bank.getInstance().send(var2, (byte)10, var5, var4, 2, var3, this.background);
            }
         }

      }
   }

   private void fetchWithFrames(FormPage var1) {
      if(!this.paused && !this.localMode && (this.hasSessionId() || MORANGE.isConnected())) {
         String var2 = StreamUtil.newRequestId();
         Vector var3;
         (var3 = new Vector()).addElement(var1.getUrl());
         var3.addElement(new Byte((byte)10));
         Vector var4 = new Vector();
         var1.collectLoads(var4, this.cachedKeys);

         int var5;
         for(var5 = 0; var5 < var4.size(); ++var5) {
            var3.addElement(var4.elementAt(var5));
         }

         this.keyPayloads.put(var2, var4);
         synchronized(this.cachedKeys) {
            for(var5 = 0; var5 < var4.size(); ++var5) {
               String var8 = ((Field)var4.elementAt(var5)).key;
               this.cachedKeys.addElement(var8);
               var4.setElementAt(var8, var5);
            }
         }

         // nothing to request beyond the url and the type marker
         if(var3.size() == 2) {
            this.keyPayloads.remove(var2);
            return;
         }

         this.removeFromManager(this);
         MORANGE.logMessage("FIWSF: " + var1.getUrl() + " " + var2);
         if(!this.paused) {
            if(var1.isProtected()) {
               synchronized(SecureStore.pendingStrings) {
                  SecureStore.pendingStrings.addElement(var1.getUrl());
                  SecureStore.pendingStrings.addElement(var1.unlock());
               }
            }

            Bank.getInstance().register(var2, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, (String)null, (byte)9, var3, var2, var1);
            } else {
               Bank.getInstance().send(var1.getUrl(), (byte)9, var3, var2, 0, var1, this.background);
            }
         }

      }
   }

   public final void enqueueLoad(FormPage var1) {
      pageReadyEvent.enqueue(this, var1);
   }

   private void removePendingEntry(String var1) {
      NamedValue var3 = new NamedValue(var1, 0, "", -1);
      int var2;
      if((var2 = this.history.indexOf(var3)) >= 0) {
         while(var2 < this.history.size()) {
            this.history.removeElementAt(var2);
         }
      }

   }

   public final void notifyData(FormPage page, byte[] data) {
      synchronized(this.listenerLock) {
         if(this.listener != null) {
            this.listener.onResponse(this, page, data);
         }

      }
   }

   public final void notifyRefresh() {
      synchronized(this.listenerLock) {
         if(this.listener != null) {
            this.listener.onDone();
         }

      }
   }

   private boolean hasLoadedPage() {
      if(this.page.isInteractive()) {
         return true;
      } else {
         Carousel var1;
         return (var1 = this.page.getFirstContainer()) != null && var1.getSelectedItem().view.page.isInteractive();
      }
   }

   public final synchronized void onUrlLoaded(String url, byte[] data, FormPage page) throws IOException {
      if(page != null && StringUtil.isSameText(url, this.pendingUrl)) {
         if(data != null && data.length != 0) {
            String redirectUrl = null;
            if(!StringUtil.isEmpty(url)) {
               redirectUrl = (String)sourceUrls.remove(url);
            }

            // the tab selected before the load stays selected (also when the page loads again in place)
            Carousel tabs = this.page.getFirstContainer();
            int selectedTab = tabs == null ? 0 : tabs.selectedIndex;
            boolean wasEmpty = ((ItemScreen)this.page).items.isEmpty();
            boolean isPending = false;
            if(page != this.page && StringUtil.isSameText(this.currentRequest, url)) {
               isPending = true;
               if(StringUtil.isSameText(page.getUrl(), this.page.getUrl())) {
                  ((ItemScreen)page).restoreScrollX = ((ItemScreen)this.page).scrollOffset;
               }

               ((ItemScreen)page).restoreScrollY = ((ItemScreen)this.page).lastUsername;
            } else {
               this.saveScrollPosition();
            }

            page.setLocked(false);
            try {
               page.loadPage(data, this.forceRefresh || this.hasLoadedPage() || page.isInteractive() || this.listener != null);
            } catch (OutOfMemoryError e) {
               System.gc();
               MORANGE.logMessage("OnOpenUrl: " + e + " Mem:" + StreamUtil.runtime.freeMemory());
            }

            if(page.getFirstContainer() != null && tabs != null) {
               page.getFirstContainer().setSelectedIndex(selectedTab);
            }

            page.setLocked(true);
            if(isPending) {
               page.onDone();
            }

            if(page.canClose() && !StringUtil.isEmpty(page.getUrl())) {
               this.endLoad(url);
               Page ab2;
               (ab2 = new Page()).url = page.getUrl();
               this.processLines(page, ab2, true);
               return;
            }

            if(!page.allLoaded()) {
               String effectiveUrl = StringUtil.defaultIfEmpty(redirectUrl, page.getUrl());
               if(!StringUtil.isEmpty(redirectUrl) && !StringUtil.isEmpty(page.getUrl())) {
                  if(redirectUrl.equals(page.getUrl())) {
                     redirects.remove(page.getUrl());
                  } else {
                     redirects.put(page.getUrl(), redirectUrl);
                  }
               }

               String filename = CacheStore.saveData("0", effectiveUrl, data);
               if(page.shouldRetain()) {
                  CacheStore.retain("0", effectiveUrl, filename);
                  SyncQueue.getInstance().add(new CacheEntry("0", effectiveUrl, filename));
               }

               cacheExpiry.put(effectiveUrl, new Integer((int)(System.currentTimeMillis() / 1000L + (long)((ItemScreen)page).cacheSeconds)));
               CacheStore.evict("0");
               MORANGE.logMessage("cached: " + effectiveUrl);
            }

            if(this.hasLoadedPage()) {
               if(StringUtil.isSameText(this.pendingRequest, url)) {
                  pushHistory(this.history, this.page, this.savedScrollX, this.savedScrollY);
                  if(this.hasLoadedPage()) {
                     Config.instance.show(page, 1);
                  }
               } else if(StringUtil.isSameText(this.currentRequest, url)) {
                  if(!wasEmpty && StringUtil.isSameText(page.getUrl(), this.page.getUrl())) {
                     ((ItemScreen)page).restoreScrollY = this.savedScrollY;
                     page.scrollToFocused();
                  }

                  if(this.page == page) {
                     this.page.onShow();
                  } else {
                     Config.instance.show(page, 0);
                  }
               }
            }

            if(isPending) {
               this.saveScrollPosition();
            }

            this.removePendingEntry(page.getUrl());
            this.endLoad(url);
            this.page = page;
            if(this.page.isInteractive() && ((ItemScreen)this.page).items.isEmpty()) {
               MORANGE.logMessage("PL: " + this.page.getUrl());
               this.requestReload();
            }

            this.enqueueLoad(page);
            return;
         }

         // an empty answer to a form leaves the form as it is (its answer page has no url yet)
         if(!StringUtil.isEmpty(page.getUrl())) {
            cacheExpiry.put(page.getUrl(), new Integer((int)(System.currentTimeMillis() / 1000L + (long)((ItemScreen)page).cacheSeconds)));
         }
         this.endLoad(url);
         this.enqueueLoad(page);
         this.notifyData((FormPage)null, (byte[])null);
      }
   }

   public final void onImageLoaded(Vector data, ImageViewScreen viewScreen) {
      this.removeFromManager(viewScreen);
      if(viewScreen != null && viewScreen.isInteractive()) {
         int var5;
         String var6;
         if(!StringUtil.isEmpty(var6 = (String)data.elementAt(1)) && (var5 = var6.lastIndexOf(47)) > 0 && var5 < var6.length() - 1) {
            var6 = var6.substring(var5 + 1);
         }

         byte[] var4;
         Image var7 = ImageDecoder.decode(var4 = (byte[])data.elementAt(2), 0, var4.length);
         viewScreen.fileName = var6;
         viewScreen.imageData = var4;
         viewScreen.setImage(var7);
      }

   }

   public final void handleDownload(Vector var1, Config var2) {
      this.removeFromManager(this);
      if(var2 != null && var2.isInteractive() && !var2.hidden) {
         ListView var3;
         Page var4 = (Page)((var3 = var2.activeDialog) == null?null:var3.payload);
         var2.dismissDialog();
         String var6 = (String)var1.elementAt(2);
         byte[] var5 = (byte[])var1.elementAt(3);
         String var7;
         if(StringUtil.startsWithIgnoreCase(var6, "audio")) {
            if(var5 != null && !StringUtil.isEmpty(var6)) {
               AudioPlayer.getInstance().play(new ByteArrayInputStream(var5), var6, MORANGE.instance.getVolumeLevel());
               return;
            }

            var2.showMessage(Localizer.getString("Invalid audio clip."), 1);
         } else if(StringUtil.startsWithIgnoreCase(var6, "application/mocontacts")) {
            if(!ContactStore.isWritable()) {
               Config.instance.activeScreen.showMessage(Localizer.getString("Writing to contact list is not supported by the phone."), 1);
               return;
            }

            var2.showProgress(new StringBuffer().append(Localizer.getString("Looking for duplicates")).append("...").toString());
            ContactInterface var13 = (ContactInterface)ServiceRegistry.get("ContactInterface");
            ContactQuery var15 = new ContactQuery();
            synchronized(var15) {
               var13.readContacts(var15);

               try {
                  var15.wait();
               } catch (Exception var22) {
                  ;
               }
            }

            // existing phone contacts by key, used to skip duplicates
            Hashtable var21 = new Hashtable();
            if(var15.contacts != null) {
               for(int var19 = 0; var19 < var15.contacts.size(); ++var19) {
                  Contact var20;
                  var21.put((var20 = (Contact)var15.contacts.elementAt(var19)).getKey(), var20);
               }
            }

            Vector var23 = new Vector();
            ByteArrayInputStream var18 = new ByteArrayInputStream(var5);

            try {
               int var24 = StreamUtil.readInt(var18);

               for(int var27 = 0; var27 < var24; ++var27) {
                  var23.addElement(new Contact(var18));
               }
            } catch (Exception var25) {
               ;
            }

            int var26 = var23.size();

            for(int var14 = 0; var14 < var23.size(); ++var14) {
               if(var21.containsKey(((Contact)var23.elementAt(var14)).getKey())) {
                  var23.setElementAt((Object)null, var14);
                  --var26;
               }
            }

            var2.showProgress(new StringBuffer().append(Localizer.getString("Writing to phone")).append("...").toString());
            byte var28 = ContactStore.getInstance().writeContacts(var23);
            var2.dismissDialog();
            var7 = StatusMessages.messages[var28];
            if(var28 == 0) {
               var7 = new StringBuffer().append(var7).append("\n").append(StringUtil.replaceAll(Localizer.getString("%COUNT% new contacts saved to the phone."), "%COUNT%", String.valueOf(var26))).toString();
            }

            var2.showMessage(var7, 1);

            while(var2.activeDialog != null) {
               try {
                  Thread.sleep(500L);
               } catch (Exception var12) {
                  ;
               }
            }

            this.loadUrl(var4.target, var4.url, var4.windowMode, this.page.getUrl());
         }

      }
   }

   public final void onRequestCompleted(String var1, Vector var2, FormPage var3) {
      if(var3 != null) {
         var2.removeElementAt(0);
         synchronized(this.cachedKeys) {
            Vector var4;
            if((var4 = (Vector)this.keyPayloads.remove(var1)) != null) {
               for(int var6 = 0; var6 < var4.size(); ++var6) {
                  this.cachedKeys.removeElement(var4.elementAt(var6));
               }
            }
         }

         var3.applyImages(var2);
         var3.refresh();
      }
   }

   public final void submitForm(PageLink var1) {
      String var2 = StreamUtil.newRequestId();
      Vector var3;
      (var3 = new Vector()).addElement(var1.title);
      var3.addElement(var1.url);
      if(var1.type == -2) {
         if(this.hasSessionId()) {
            Bank.getInstance();
            Bank.sendToSession(this.sessionId, (String)null, (byte)11, var3, var2, (FormPage)null);
         } else {
            Bank.getInstance().send(var1.title, (byte)11, var3, (String)null, 2, (FormPage)null, false);
         }

      } else {
         Bank.getInstance().register(var2, this);
         if(this.hasSessionId()) {
            Bank.getInstance();
            Bank.sendToSession(this.sessionId, (String)null, (byte)11, var3, var2, var1);
         } else {
            Bank.getInstance().send(var1.title, (byte)11, var3, var2, 2, var1, false);
         }

      }
   }

   public static void onFormResult(Vector var0, PageLink var1) {
      if(var1.target != null) {
         var1.target.onLinkResult(var1, (String)var0.elementAt(1));
      }

   }

   public final void requestDialog(DialogRequest var1) {
      String var2 = StreamUtil.newRequestId();
      Bank.getInstance().register(var2, this);
      if(this.hasSessionId()) {
         Bank.getInstance();
         Bank.sendToSession(this.sessionId, (String)null, var1.type, var1.payload, var2, var1);
      } else {
         Bank.getInstance().send(var1.url, var1.type, var1.payload, var2, 2, var1, false);
      }

   }

   public static void onDialogResult(Vector var0, DialogRequest request) {
      synchronized(request.lock) {
         request.status = (Byte)var0.firstElement();
         if(var0.size() > 1) {
            request.code = (Integer)var0.elementAt(1);
         }

         request.lock.notifyAll();
      }
   }

   public final void requestPrompt(DialogRequest var1) {
      String var2 = StreamUtil.newRequestId();
      Bank.getInstance().register(var2, this);
      if(this.hasSessionId()) {
         Bank.getInstance();
         Bank.sendToSession(this.sessionId, (String)null, (byte)14, var1.payload, var2, var1);
      } else {
         Bank.getInstance().send(var1.url, (byte)14, var1.payload, var2, 2, var1, false);
      }

   }

   public static void onPromptResult(Vector var0, DialogRequest request) {
      synchronized(request.lock) {
         request.status = (Byte)var0.elementAt(0);
         request.code = (Integer)var0.elementAt(1);
         ((Integer)var0.elementAt(2)).intValue();
         request.data = (byte[])var0.elementAt(3);
         request.lock.notifyAll();
      }
   }

   private void cleanupCurrentScreen() {
      Config.instance.show(this.display, 2);
      Config var1;
      if((var1 = this.display) instanceof FormPage && var1 != Config.instance.getHome() && ((FormPage)var1).browser != null) {
         ((FormPage)var1).browser.requestReload();
      }

      if(this.dialog != null) {
         this.dialog.close();
         this.dialog = null;
      }

   }

   public final boolean hasHistory() {
      return !this.history.isEmpty();
   }

   public final boolean goBack(boolean var1) {
      if(this.history.isEmpty()) {
         this.savedScrollX = ((ItemScreen)this.page).scrollOffset;
         this.savedScrollY = ((ItemScreen)this.page).lastUsername;
         this.saveScrollPosition();
         closeSession(this);
         return true;
      } else {
         NamedValue var2;
         if(StringUtil.isSameText((var2 = (NamedValue)popHistory(this.history)).name, this.page.getUrl())) {
            this.page.setScrollX(var2.code);
            this.page.setScrollY(var2.size);
            return false;
         } else {
            this.navigate((String)null, var2.name, 2, var2.code, var2.value, var2.size, var1);
            return true;
         }
      }
   }

   public final void close(boolean var1) {
      SessionTimers.getInstance().remove(this);
      this.saveScrollPosition();
      Bank.getInstance().unregister(this);
      this.commitPendingUrl();
      this.history.removeAllElements();
      if(var1) {
         Config var2;
         if((var2 = ((Config)this.page).parent) != null) {
            if(var2 instanceof FormPage) {
               ((FormPage)var2).closeLink();
            }

            this.page.setParent((Config)null);
            Config.instance.show(var2, 0);
         } else if(this.page.isInteractive()) {
            this.cleanupCurrentScreen();
         }
      }

   }

   private void clearDeferred() {
      this.deferredReferer = null;
      this.deferredUrl = null;
      this.deferredReload = false;
      this.deferredPage = null;
   }

   public final boolean processLines(FormPage var1, Page var2, boolean var3) {
      if(var2 == null) {
         return false;
      } else if(StringUtil.isEmpty(var2.url)) {
         return false;
      } else {
         boolean var4 = false;
         LineTokenizer var5 = new LineTokenizer(var2.url, "\r\n");
         this.clearDeferred();
         // content fetches are collected while the lines run and only the last one is sent
         this.batchMode = true;

         String var6;
         for(; var5.hasMoreTokens(); var4 |= var3?this.handleAction(var1, var2, var6):this.handleCommand(var1, var2, var6)) {
            var6 = var5.nextToken();
         }

         this.batchMode = false;
         if(!StringUtil.isEmpty(this.deferredUrl)) {
            this.fetchContent(this.deferredUrl, ((ItemScreen)this.deferredPage).postData, this.deferredPage, this.deferredReferer, this.deferredReload, this.deferredReload);
         }

         return var4;
      }
   }

   private boolean loadLine(Page var1, String var2) {
      ChatSink var3;
      if((var3 = ItemScreen.getUrlHandler(var2)) == null || StringUtil.startsWithIgnoreCase(var2, "http:") || StringUtil.startsWithIgnoreCase(var2, "https:")) {
         String var4 = this.page.resolveUrl(var2);
         this.loadUrl(var1.target, var4, var1.windowMode, this.page.getUrl());
         this.page.dismissMenu();
         return true;
      } else {
         return ItemScreen.dispatchUrlCommand(var2);
      }
   }

   private boolean handleCommand(FormPage var1, Page var2, String var3) {
      if(StringUtil.isEmpty(var3)) {
         return false;
      } else {
         String var4;
         if(StringUtil.endsWithIgnoreCase(var3, ".back()")) {
            this.goBack(!MORANGE.instance.capBackNoRefresh);
         } else if(StringUtil.endsWithIgnoreCase(var3, ".close()")) {
            closeSession(this);
         } else if(StringUtil.endsWithIgnoreCase(var3, ".reload()")) {
            this.page.refreshView(true, false);
         } else if(StringUtil.startsWithIgnoreCase(var3, "sleep")) {
            if(var3.length() > "sleep?".length()) {
               Hashtable var5 = new Hashtable();
               StringUtil.parseKeyValues(var3.substring("sleep?".length()), var5, "\t");
               int var6 = StringUtil.parseInt((String)var5.get("ms"), 10, 0);

               try {
                  Thread.sleep((long)var6);
               } catch (Exception var7) {
                  ;
               }
            }
         } else {
            if(!StringUtil.startsWithIgnoreCase(var3, "showMsgBox")) {
               return this.loadLine(var2, var3);
            }

            Hashtable var8 = new Hashtable();
            StringUtil.parseKeyValues(var3.substring("showMsgBox?".length()), var8, "\t");
            var4 = (String)var8.get("msg");
            boolean var9 = "1".equals((String)var8.get("autoDismiss"));
            if(!StringUtil.isEmpty(var4)) {
               Config.instance.activeScreen.showMessage(var4, var9?0:1);
            }
         }

         return true;
      }
   }

   private boolean handleAction(FormPage var1, Page var2, String var3) {
      if(var3.indexOf("#") >= 0 && var3.length() > 1) {
         int depth = this.history.size();
         this.saveHistoryEntry(1);
         if(var1.handleFragment(var3)) {
            return true;
         }

         // only the entry saved above (a page with no url saves none)
         if(this.history.size() > depth) {
            popHistory(this.history);
         }
      }

      Hashtable var4;
      String var5;
      if(StringUtil.startsWithIgnoreCase(var3, "quickinput")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("quickinput?".length()), var4, "\t");
         var5 = (String)var4.get("initialText");
         int var9 = 4096;

         try {
            String var6;
            if(!StringUtil.isEmpty(var6 = (String)var4.get("maxSize"))) {
               var9 = Integer.parseInt(var6);
            }
         } catch (Exception var7) {
            ;
         }

         if(var9 <= 0) {
            var9 = 4096;
         }

         if(!StringUtil.isEmpty(var5) && var5.length() > var9) {
            var5 = var5.substring(0, var9);
         }

         boolean var8 = "1".equals((String)var4.get("smileys"));
         TextItem var11;
         (var11 = new TextItem(var1, "temp", 0)).setCommand(var3);
         var11.setTarget(var2.target);
         (new TextEntryBox(Localizer.getString("Please input text"), var5, var9, 0, var11)).setExtrasEnabled(var8).setListener(new ActionCallback(this, var3, var1));
         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "snapshot")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("snapshot?".length()), var4, "\t");
         if(!StringUtil.isEmpty(var5 = var1.resolveUrl((String)var4.get("url")))) {
            Camera.capture(new ActionCallback(this, var5));
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "recordAudio")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("recordAudio?".length()), var4, "\t");
         if(!StringUtil.isEmpty(var5 = var1.resolveUrl((String)var4.get("url")))) {
            if(AudioPlayer.isRecordingSupported()) {
               AudioPlayer.getInstance().record(new ActionCallback(this, var5));
            } else {
               Config.instance.activeScreen.showMessage(Localizer.getString("Audio recording not supported by phone."), 1);
            }
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "viewImage")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("viewImage?".length()), var4, "\t");
         var5 = (String)var4.get("url");
         ImageViewScreen var10;
         (var10 = new ImageViewScreen()).show(Localizer.getString("View Image"), Resources.defaultIcon);
         this.fetchOverlayImage(this.page.getUrl(), var1.resolveUrl(var5), var10);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "playAudio")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("playAudio?".length()), var4, "\t");
         Config var12 = Config.instance.activeScreen;
         this.fetchBlob(this.page.getUrl(), var1.resolveUrl((String)var4.get("url")), var12);
         var12.showLoading(new StringBuffer().append(Localizer.getString("Loading")).append("...").toString(), MORANGE.instance.manager);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "openUrl")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("OpenUrl?".length()), var4, "\t");
         var5 = var1.resolveUrl((String)var4.get("url"));
         var1.requestExit();
         openUrlInNewSession(var5, true);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "uploadContacts")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("uploadContacts?".length()), var4, "\t");
         var5 = var1.resolveUrl((String)var4.get("url"));
         boolean var14 = StringUtil.isSameText("1", (String)var4.get("import"));
         if(!StringUtil.isEmpty(var5)) {
            ContactInterface var13;
            (var13 = (ContactInterface)ServiceRegistry.get("ContactInterface")).uploadContacts(new ActionCallback(this, var5), var14);
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "uploadFile")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("uploadFile?".length()), var4, "\t");
         var5 = var1.resolveUrl((String)var4.get("url"));
         MediaCallbacks var17;
         if(!StringUtil.isEmpty(var5) && (var17 = FileConnectionSupport.loadConnection(true)) != null) {
            var17.startSelect(new ActionCallback(this, var5), (String[])null, 0);
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "downloadContacts")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("downloadContacts?".length()), var4, "\t");
         var5 = var1.resolveUrl((String)var4.get("url"));
         Page var15;
         (var15 = new Page()).url = var1.resolveUrl((String)var4.get("urlAfter"));
         var15.windowMode = var2.windowMode;
         var15.target = var2.target;
         if(!StringUtil.isEmpty(var5)) {
            Config var16;
            (var16 = Config.instance.activeScreen).showLoading(new StringBuffer().append(Localizer.getString("Loading")).append("...").toString(), MORANGE.instance.manager, var15);
            this.fetchBlob(this.page.getUrl(), var5, var16);
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "sendSMS")) {
         (new SmsSender(this)).send(var3);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(var3, "openOverlay")) {
         var4 = new Hashtable();
         StringUtil.parseKeyValues(var3.substring("openOverlay?".length()), var4, "\t");
         var5 = var1.resolveUrl((String)var4.get("url"));
         var1.openLink(var5);
         return true;
      } else {
         return this.handleCommand(var1, var2, var3);
      }
   }

   public final void onResult(TaskQueue queue, Object data) {
      FormPage var6;
      if(queue == pageReadyEvent) {
         if((var6 = (FormPage)data).isLoadingPending()) {
            var6.refresh();
            return;
         }

         this.fetchWithFrames(var6);
      } else if(queue == reloadEvent) {
         var6 = (FormPage)data;
         if(!this.hasPendingUrl()) {
            this.navigate((String)null, var6.getUrl(), 0, this.savedScrollX, (String)null, this.savedScrollY, true);
         }
      }

   }
}
