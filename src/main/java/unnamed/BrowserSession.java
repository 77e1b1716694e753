/*
 * Runs one browsing session: it loads pages into FormPage screens from the cache or over the
 * network and keeps the back history. navigate cancels any running load, then loadPageNow tries
 * the cache. If that fails, fetchContent sends a request through Bank, or through LocalLoader in
 * local mode. beginLoad records the request id in pendingLoadId, and onUrlLoaded accepts only the
 * answer with that id. That answer fills the page, caches it, updates the history and calls
 * endLoad. enqueueLoad and requestReload post events to two static queues, and onResult turns them
 * into follow-up fetches (fetchWithFrames) or reloads. The expiry, source-url and redirect tables
 * and activeSessions are static and shared by all sessions.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * onResult is the handler for both static task queues, and isHidden reports whether this session's
 * page currently counts as hidden.
 */
public final class BrowserSession implements Hideable, ResponseListener {

   /**
    * Cache expiry per url, in whole seconds since the epoch, boxed as Integer. onUrlLoaded writes
    * it as the current second plus page.cacheSeconds, so a load at second 1000 with cacheSeconds
    * 300 stores 1300. loadPageNow refetches an entry once the current second passes that value.
    */
   public static Hashtable cacheExpiry = new Hashtable();
   /**
    * Maps each request id from fetchContent to the url it asked for. onUrlLoaded removes the entry
    * to learn the requested url even when the loaded page reports a different one.
    */
   private static Hashtable sourceUrls = new Hashtable();
   /**
    * Maps the url a loaded page reports to the url that was requested for it, filled only when the
    * two differ. loadPageNow uses it to find the key the data was cached under.
    */
   private static Hashtable redirects = new Hashtable();
   /**
    * Events for a page that has been filled; onResult answers them with fetchWithFrames, or with a
    * refresh while the page is still loading.
    */
   private static final TaskQueue pageReadyEvent = new TaskQueue();
   /**
    * Reload events posted by requestReload; onResult turns them into an in-place navigate with
    * refresh, unless a load is pending.
    */
   private static final TaskQueue reloadEvent = new TaskQueue();
   /**
    * Back history of NamedValue entries (url, focus index, referer, scroll y), pushed by
    * pushHistory and popped by goBack.
    */
   public Stack history;
   public Config display;
   /**
    * Request whose result opens as a new screen: onUrlLoaded pushes the current page onto the
    * history and shows the result with mode 1.
    */
   public String pendingRequest;
   /**
    * Request whose result replaces the current screen in place. fetchContent always sets it, and
    * fetchPage sets it when the form targets the current page's title.
    */
   public String currentRequest;
   public FormPage page;
   /**
    * Focus index (taken from lastFocusIndex) saved when a page is cleared and reused for the next
    * in-place load; reset to 0 after use.
    */
   public int savedScrollX;
   /**
    * Scroll position saved alongside savedScrollX; -1 stands for none saved.
    */
   public int savedScrollY;
   /**
    * Id of the one load this session tracks. A non-null value means a load is running, and answers
    * with any other id are ignored.
    */
   public String pendingLoadId;
   public boolean paused;
   /**
    * While false, addToManager does nothing; fetchContent clears it only around beginLoad when
    * notifyManager is false.
    */
   public boolean notifyEnabled;
   public boolean localMode;
   public String sessionId;
   public boolean background;
   public boolean forceRefresh;
   public ResponseHandler listener;
   public FormPage nextPage;
   /**
    * Sessions with a tracked load in flight: beginLoad adds the session and endLoad removes it,
    * both while synchronized on the vector.
    */
   public static Vector activeSessions = new Vector();
   public Carousel dialog;
   /**
    * Time in milliseconds before which isHidden returns false; 0 means no wait, and
    * removeFromManager resets it to 0.
    */
   private long loadDeadline;
   public Vector commands;
   public CommandListener commandListener;
   public boolean fullscreen;
   private Object loadLock;
   private Object navigateLock;
   private Object pendingLock;
   /**
    * Keys already requested by fetchWithFrames and not yet answered. They are passed to
    * collectLoads so the same key is not requested twice, and onRequestCompleted removes them.
    */
   private Vector cachedKeys;
   /**
    * Request id to the vector of keys that request carried, so onRequestCompleted can release
    * exactly those keys from cachedKeys.
    */
   private Hashtable keyPayloads;
   private final Object listenerLock;
   /**
    * Set by processLines while it runs action lines; fetchContent then only records its arguments
    * in the deferred fields below.
    */
   private boolean batchMode;
   private String deferredUrl;
   private String deferredReferer;
   private boolean deferredReload;
   private FormPage deferredPage;


   /**
    * Fields are set before createPage runs, because createPage configures the page from commands,
    * commandListener and fullscreen. nextPage is still null here, so a fresh FormPage is built.
    */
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
      // The screen active when the session is created; cleanupCurrentScreen returns to it when the
      // session closes.
      this.display = Config.instance.activeScreen;
      this.page = this.createPage();
      this.savedScrollX = 0;
      // -1 marks that no scroll position is saved yet.
      this.savedScrollY = -1;
      this.localMode = false;
   }

   /**
    * Adds to ScreenManager only while notifyEnabled is true, which lets fetchContent start a load
    * without registering the session.
    */
   private void addToManager(Hideable hideable) {
      if(this.notifyEnabled) {
         ScreenManager.add(hideable);
      }

   }

   /**
    * Always removes, and clears loadDeadline so isHidden is no longer held back by time.
    */
   private void removeFromManager(Hideable hideable) {
      ScreenManager.remove(hideable);
      this.loadDeadline = 0L;
   }

   /**
    * True only when all of these hold: the deadline has passed; the active screen is a FormPage
    * owned by this session; and a source is available (local mode, a session id, an active
    * LocalLoader, or the app being online).
    */
   public final boolean isHidden() {
      Config screen = Config.instance.activeScreen;
      return System.currentTimeMillis() > this.loadDeadline && screen instanceof FormPage && ((FormPage)screen).browser == this && (this.localMode || this.hasSessionId() || LocalLoader.isActive() || MORANGE.instance.isOnline());
   }

   /**
    * Closes the session and shows the previous screen (close with true).
    */
   public static void closeSession(BrowserSession session) {
      session.close(true);
   }

   /**
    * With show set, the new session's page is shown at once with mode 1; otherwise it is only
    * built.
    */
   public static BrowserSession createSession(boolean show) {
      BrowserSession session = new BrowserSession();
      if(show) {
         Config.instance.show(session.page, 1);
      }

      return session;
   }

   /**
    * Loads with no target title, window mode 0 and no referer into the fresh session's page.
    */
   public static void openUrlInNewSession(String url, boolean show) {
      createSession(show).loadUrl(null, url, 0, null);
   }

   /**
    * Only fills a page that has no url yet; an existing url is never replaced.
    */
   public final void setInitialUrl(String url) {
      if(StringUtil.isEmpty(this.page.getUrl())) {
         this.page.setUrl(url);
      }

   }

   /**
    * The flag also reaches each tab view of the page's first container. While paused, fetchPage
    * and fetchContent return null without sending anything.
    */
   public final void setPaused(boolean pause) {
      this.paused = pause;
      Carousel tabs;
      if((tabs = this.page.getFirstContainer()) != null) {
         for(int i = 0; i < tabs.items.size(); ++i) {
            ((ItemImages)tabs.items.elementAt(i)).view.setPaused(pause);
         }
      }

   }

   /**
    * Stored so that every later page built by createPage gets the same commands, listener and
    * fullscreen setting.
    */
   public final void setCommands(Vector newCommands, CommandListener newListener, boolean isFullscreen) {
      this.commands = newCommands;
      this.commandListener = newListener;
      this.fullscreen = isFullscreen;
      this.page.configure(newCommands, newListener, isFullscreen);
   }

   /**
    * A non-null page becomes the current page at once and is reused by createPage; null clears
    * nextPage and keeps the current page.
    */
   public final void setPendingPage(FormPage preparedPage) {
      this.nextPage = preparedPage;
      if(preparedPage != null) {
         this.page = preparedPage;
      }

   }

   /**
    * Also skipped while the page is loading. Otherwise the reload goes through reloadEvent, so it
    * runs later in onResult and only if no load is pending by then.
    */
   public final void requestReload() {
      // a page built into the app (a home tab such as the Friends list) is not fetched from the server
      if(this.page.isLoading() || ItemImages.lookup(this.page.getUrl()) == this.page) {
         return;
      }

      reloadEvent.enqueue(this, this.page);
   }

   public final boolean hasPendingLoad() {
      // A non-null pendingLoadId means beginLoad ran and endLoad has not yet matched it.
      return this.pendingLoadId != null;
   }

   /**
    * Returns nextPage while one is set. The same object comes back on every call until
    * setPendingPage changes it; otherwise a new FormPage is built for this session. Either way it
    * is configured with the stored commands.
    */
   public final FormPage createPage() {
      FormPage newPage;
      if((newPage = this.nextPage) == null) {
         newPage = new FormPage(this);
      }

      newPage.configure(this.commands, this.commandListener, this.fullscreen);
      return newPage;
   }

   public final void navigateBy(byte mode) {
      this.navigateByAndReload(mode, true);
   }

   /**
    * An empty page is always reloaded, even when reload is false.
    */
   public final void navigateByAndReload(byte mode, boolean reload) {
      this.page.show(mode);
      if(reload || this.page.items.isEmpty()) {
         this.requestReload();
      }

   }

   public final void navigateToStart() {
      this.navigateBy((byte)1);
   }

   /**
    * listenerLock is shared with notifyData and notifyRefresh, so a call never sees a listener
    * being swapped halfway.
    */
   public final void setListener(ResponseHandler handler) {
      synchronized(this.listenerLock) {
         this.listener = handler;
      }
   }

   public final boolean hasSessionId() {
      return !StringUtil.isEmpty(this.sessionId);
   }

   /**
    * Pages with no url are not recorded; nothing is pushed and null is returned.
    */
   private static NamedValue pushHistory(Stack stack, FormPage page, int scrollX, int scrollY) {
      if(page != null && !StringUtil.isEmpty(page.getUrl())) {
         NamedValue entry = new NamedValue(page.getUrl(), scrollX, page.backReferer, scrollY);
         stack.push(entry);
         return entry;
      } else {
         return null;
      }
   }

   private static Object popHistory(Stack stack) {
      return stack.pop();
   }

   /**
    * Records the page's focus index and scroll y, then clears its items. A page that is already
    * empty leaves the saved values as they are, so a second call does not overwrite them with
    * empty state.
    */
   private void saveScrollPosition() {
      FormPage current;
      if((current = this.page) != null && !current.items.isEmpty()) {
         this.savedScrollX = current.lastFocusIndex;
         this.savedScrollY = current.lastScrollY;
         current.clear();
      }

   }

   /**
    * Runs under loadLock and does nothing without a pending id. In local mode only LocalLoader is
    * told to cancel. Otherwise the manager and Bank drop the request, and the server is told by a
    * type-3 message carrying the id, unless the session is paused. endLoad then clears the pending
    * id and the session's place in activeSessions.
    */
   public final void cancelPendingLoad() {
      synchronized(this.loadLock) {
         String requestId;
         if((requestId = this.pendingLoadId) != null) {
            if(this.localMode) {
               LocalLoader.cancel(requestId);
            } else {
               MORANGE.instance.manager.cancel(requestId);
               Bank.getInstance().cancel(requestId);
               Vector values;
               (values = new Vector()).addElement(requestId);
               this.currentRequest = null;
               this.pendingRequest = null;
               if(!this.paused) {
                  if(this.hasSessionId()) {
                     Bank.getInstance();
                     Bank.sendToSession(this.sessionId, null, (byte)3, values, null, null);
                  } else {
                     Bank.getInstance().send(null, (byte)3, values, null, 0, null, this.background);
                  }
               }
            }

            this.endLoad(requestId);
            this.pendingRequest = null;
            this.currentRequest = null;
         }

      }
   }

   /**
    * Scroll values of -1 mean none to restore, and refresh is true, so the cache is not the only
    * source.
    */
   public final void loadUrl(String targetTitle, String url, int windowMode, String referer) {
      this.navigate(targetTitle, url, windowMode, -1, referer, -1, true);
   }

   /**
    * Does nothing when the page is already active. While a dialog is open, the page is shown with
    * mode 0 whatever mode was asked for.
    */
   private void showPage(FormPage formPage, int windowMode) {
      if(Config.instance.activeScreen != formPage) {
         Config.instance.show(formPage, this.dialog == null?windowMode:0);
      }

   }

   /**
    * Only window mode 1 (a new screen) records the current page with its focus and scroll;
    * in-place loads leave the history alone.
    */
   private void saveHistoryEntry(int windowMode) {
      if(windowMode == 1) {
         pushHistory(this.history, this.page, this.page.lastFocusIndex, this.page.lastScrollY);
      }

   }

   /**
    * navigateLock keeps two navigations from filling pages at the same time.
    */
   private boolean navigateTo(FormPage formPage, String targetTitle, String url, int windowMode, int scrollX, int scrollY, String referer, boolean cacheOnly) {
      synchronized(this.navigateLock) {
         return this.loadPageNow(formPage, targetTitle, url, windowMode, scrollX, scrollY, referer, cacheOnly);
      }
   }

   /**
    * Returns true when the url is handled here: the page already shows it and is refetched, cached
    * data was shown, or a fetch into the target frame was started. Returns false when there is no
    * cache and the target is another frame, leaving the history, showing and fetching to navigate.
    * With cacheOnly set, no network request is sent.
    */
   private boolean loadPageNow(FormPage formPage, String targetTitle, String url, int windowMode, int scrollX, int scrollY, String referer, boolean cacheOnly) {
      String cacheKey = url;
      String mappedUrl;
      // Example: a request for "/x" that loaded a page reporting "/y" was cached under "/x" with
      // redirects["/y"] = "/x", so navigating to "/y" looks up "/x".
      if(!StringUtil.isEmpty(url) && !StringUtil.isEmpty(mappedUrl = (String)redirects.get(url))) {
         cacheKey = mappedUrl;
      }

      // The page already shows this url with content, so it is refetched in place without
      // consulting the cache.
      if((StringUtil.isSameText(url, formPage.getUrl()) || StringUtil.isSameText(cacheKey, formPage.getUrl())) && !formPage.items.isEmpty()) {
         MORANGE.logMessage("AHCS: " + url);
         if(!cacheOnly) {
            this.enqueueLoad(formPage);
            this.fetchContent(url, formPage.postData, formPage, referer, false, false);
         }

         return true;
      } else {
         MORANGE.logMessage("TTGFC: " + cacheKey);
         // Loading into the current page, or into a frame titled like it, never opens a new
         // window.
         if(formPage == this.page || StringUtil.isSameText(this.page.title, targetTitle)) {
            windowMode = 0;
         }

         // Without cached data, a fetch starts here only when the target title matches the current
         // page. That fetch deletes the cache entry first (reload true).
         if(!CacheStore.hasData(cacheKey)) {
            MORANGE.logMessage("NC: " + cacheKey + " " + targetTitle + " " + this.page.title);
            if(StringUtil.isSameText(this.page.title, targetTitle)) {
               formPage.title = targetTitle;
               if(!cacheOnly) {
                  this.fetchContent(url, null, formPage, referer, true, true);
                  return true;
               }

               return true;
            }

            return false;
         } else {
            // A new window is shown before it is filled; in-place pages are shown further down,
            // after switching.
            if(windowMode != 0) {
               this.showPage(formPage, windowMode);
            }

            // Stays 1 unless a refetch starts; when 1, the session leaves the manager at the end
            // because nothing more is loading.
            int finished = 1;
            boolean refetch = false;
            boolean reload = true;
            byte[] cached;
            // hasData was true but the read gave nothing, so the url is fetched afresh.
            if((cached = CacheStore.loadData(cacheKey)) == null) {
               if(!cacheOnly) {
                  this.fetchContent(url, null, formPage, referer, true, true);
                  return true;
               }

               return true;
            } else {
               // an expired cache entry is shown first and refetched when online
               Integer expiry;
               if((expiry = (Integer)cacheExpiry.get(cacheKey)) != null && expiry.intValue() < System.currentTimeMillis() / 1000L) {
                  refetch = MORANGE.isConnected();
                  reload = false;
               }

               // The history entry is taken before formPage is filled, while this.page still holds
               // the old scroll state.
               this.saveHistoryEntry(windowMode);
               // The page is unlocked only while it loads, and locked again once focus and scroll
               // restore values are set.
               formPage.setLocked(false);
               if(cached != null) {
                  try {
                     formPage.loadPage(cached, this.forceRefresh || this.listener != null || formPage.isInteractive() || this.page.isInteractive());
                  } catch (Exception exception) {
                     // cached data that does not read is fetched again when online
                     MORANGE.logMessage("CPE: " + exception);
                     refetch = MORANGE.isConnected();
                  }
               }

               // The refetch fills a separate page from createPage, so the cached copy stays on
               // screen until the answer comes. When the trigger was expiry, reload is false and
               // the cache entry is kept. When the trigger was a parse failure, reload stays true
               // and the entry is deleted before fetching.
               if(refetch) {
                  this.enqueueLoad(formPage);
                  FormPage freshPage = this.createPage();
                  this.loadDeadline = System.currentTimeMillis() + 0L;
                  if(!cacheOnly) {
                     this.fetchContent(url, formPage.postData, freshPage, referer, reload, reload);
                  }

                  finished = 0;
               } else {
                  this.enqueueLoad(formPage);
               }

               // scrollX carries a focus index here, restored together with the scroll y once the
               // page is shown.
               formPage.restoreFocusIndex = scrollX;
               formPage.restoreScrollY = scrollY;
               formPage.setLocked(true);
               // A negative scroll y on a reload of the same frame keeps the current page's scroll
               // position.
               if(scrollY < 0 && StringUtil.isSameText(this.page.title, targetTitle)) {
                  formPage.restoreScrollY = this.page.lastScrollY;
               }

               formPage.onDone();
               // When switching pages, the old page's focus and scroll are saved and it is
               // cleared. A mode-0 page is shown only now, since other modes were shown above.
               if(this.page != formPage) {
                  this.saveScrollPosition();
                  if(windowMode == 0) {
                     this.showPage(formPage, windowMode);
                  }

                  this.page = formPage;
               }

               if(finished != 0) {
                  this.removeFromManager(this);
               }

               // Saved positions are consumed by this load. The url's entry and everything above
               // it leave the history, so the page does not appear twice.
               this.savedScrollX = 0;
               this.savedScrollY = -1;
               this.removePendingEntry(url);
               return true;
            }
         }
      }
   }

   public final synchronized void navigate(String targetTitle, String url, int windowMode, int scrollX, String referer, int scrollY, boolean refresh) {
      if(this.page.parent != null) {
         windowMode = 0;
      }

      if(!StringUtil.isEmpty(url)) {
         if(StringUtil.startsWithIgnoreCase(url, "platformRequest://")) {
            MORANGE.platformRequestUrl(url.substring("platformRequest://".length()));
         } else {
            this.cancelPendingLoad();
            // Mode 0 reuses the current page and its saved focus and scroll; other modes get a
            // page from createPage with the scroll values passed in.
            FormPage formPage = windowMode == 0?this.page:this.createPage();
            // refresh false turns into cacheOnly, so no network request leaves loadPageNow.
            if(!this.navigateTo(formPage, targetTitle, url, windowMode, formPage == this.page?this.savedScrollX:scrollX, formPage == this.page?this.savedScrollY:scrollY, referer, !refresh)) {
               this.loadDeadline = 0L;
               // pendingLoadId was cleared by cancelPendingLoad above; if it is set again, a load
               // began in the meantime and is left to finish.
               if(this.pendingLoadId != null) {
                  return;
               }

               this.saveHistoryEntry(windowMode);
               if(this.page != formPage) {
                  this.saveScrollPosition();
                  this.page = formPage;
               }

               if(windowMode != 0) {
                  this.showPage(formPage, windowMode);
               }

               // reload true deletes any cache entry for the url before fetching.
               this.fetchContent(url, null, formPage, referer, true, true);
            }

         }
      }
   }

   /**
    * Records the id, refreshes the indicators and adds the session to activeSessions once, however
    * often it is called. The manager is updated only while notifyEnabled is true.
    */
   private void beginLoad(String requestId) {
      this.pendingLoadId = requestId;
      Config.refreshIndicators();
      synchronized(activeSessions) {
         if(!activeSessions.contains(this)) {
            activeSessions.addElement(this);
         }
      }

      this.addToManager(this);
   }

   /**
    * Clears only when the id matches the pending one, so ending an old or cancelled request leaves
    * a newer load tracked.
    */
   private void endLoad(String requestId) {
      synchronized(this.pendingLock) {
         boolean removed = false;
         if(StringUtil.isSameText(requestId, this.pendingLoadId)) {
            this.pendingLoadId = null;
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

   /**
    * Submits a form and returns the new request id, or null while paused; the answer fills a page
    * from createPage. In local mode the query goes in a UTF-8 body for POST, or after "?"
    * otherwise: a submit url resolving to "/s" with query "q=1" becomes "/s?q=1". The form's
    * submit fields are cleared once the request is built.
    */
   public final String fetchPage(FormPage form) {
      if(this.paused) {
         return null;
      } else {
         String targetTitle = form.targetTitle;
         String requestId = StreamUtil.newRequestId();
         FormPage resultPage = this.createPage();
         this.beginLoad(requestId);
         if(this.localMode) {
            String url = form.resolveUrl(form.submitUrl);
            byte[] body = null;
            StringBuffer query = new StringBuffer();
            form.appendQuery(query);
            if("POST".equals(form.submitMethodName)) {
               body = StringUtil.encodeUtf8(query.toString());
            } else {
               url = url + "?" + query.toString();
            }

            Hashtable headers;
            (headers = new Hashtable()).put("Referer", form.getUrl());
            // Images are limited to four fifths of the available width: 240 pixels gives 4 * 240 /
            // 5 = 192.
            headers.put("MoMaxImageWidth", String.valueOf(4 * ItemScreen.getAvailableWidth() / 5));
            headers.put("MoImageQuality", String.valueOf(Bank.qualityCodes[Bank.qualityIndex]));
            headers.put("User-Agent", MORANGE.instance.userAgent);
            form.targetTitle = null;
            form.submitMethodName = null;
            form.submitUrl = null;
            form.activeElement = null;
            LocalLoader.submit(new LocalRequest(false, this, requestId, resultPage, url, "GET", headers, body, null));
         } else if(!this.paused) {
            // Remotely, the form object itself is sent with message type 2, and Bank reports back
            // to this session under the id.
            Vector values;
            (values = new Vector()).addElement(form);
            Bank.getInstance().register(requestId, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, null, (byte)2, values, requestId, resultPage);
            } else {
               Bank.getInstance().send(form.getUrl(), (byte)2, values, requestId, 2, resultPage, this.background);
            }
         }

         // A form that targets the current page's title answers in place; any other target opens
         // as a new screen, and onUrlLoaded pushes history for it.
         if(StringUtil.isSameText(this.page.title, targetTitle)) {
            this.currentRequest = requestId;
         } else {
            this.pendingRequest = requestId;
         }

         return requestId;
      }
   }

   /**
    * Starts a content load into formPage and returns its request id. It returns null while paused,
    * or in batch mode, where only the arguments are kept and each later call overwrites them. A
    * page without a url takes the requested one first. reload deletes the cached copy before
    * asking.
    */
   public final String fetchContent(String url, byte[] postData, FormPage formPage, String referer, boolean reload, boolean notifyManager) {
      if(this.paused) {
         return null;
      } else {
         if(StringUtil.isEmpty(formPage.getUrl())) {
            formPage.setUrl(url);
         }

         if(this.batchMode) {
            this.deferredUrl = url;
            this.deferredPage = formPage;
            this.deferredReferer = referer;
            this.deferredReload = reload;
            return null;
         } else {
            String requestId = StreamUtil.newRequestId();
            if(reload) {
               CacheStore.delete(url);
            }

            if(this.loadDeadline == 0L) {
               this.loadDeadline = System.currentTimeMillis() + 0L;
            }

            // notifyEnabled is cleared around beginLoad only, so a load with notifyManager false
            // is tracked without being added to the manager.
            if(!notifyManager) {
               this.notifyEnabled = false;
            }

            this.beginLoad(requestId);
            if(!notifyManager) {
               this.notifyEnabled = true;
            }

            if(this.localMode) {
               Hashtable headers = new Hashtable();
               if(!StringUtil.isEmpty(referer)) {
                  headers.put("Referer", referer);
               }

               headers.put("MoMaxImageWidth", String.valueOf(4 * ItemScreen.getAvailableWidth() / 5));
               headers.put("MoImageQuality", String.valueOf(Bank.qualityCodes[Bank.qualityIndex]));
               headers.put("User-Agent", MORANGE.instance.userAgent);
               LocalLoader.submit(new LocalRequest(false, this, requestId, formPage, url, "GET", headers, null, null));
            } else if(!this.paused) {
               // The request carries, in order: url, referer, reload flag (1 or 0), width and post
               // data. A page with a parent uses the overlay width instead of the screen width.
               Vector values;
               (values = new Vector()).addElement(url);
               values.addElement(referer);
               values.addElement(new Byte(reload?(byte)1:0));
               values.addElement(new Short((short)(formPage.parent != null?FormPage.getOverlayWidth():ItemScreen.getAvailableWidth())));
               values.addElement(postData);
               Bank.getInstance().register(requestId, this);
               if(this.hasSessionId()) {
                  Bank.getInstance();
                  Bank.sendToSession(this.sessionId, null, (byte)1, values, requestId, formPage);
               } else {
                  Bank.getInstance().send(url, (byte)1, values, requestId, 2, formPage, this.background);
               }
            }

            this.currentRequest = requestId;
            // The requested url is kept by id so onUrlLoaded can tell whether the page reported a
            // different url.
            sourceUrls.put(requestId, url);
            return requestId;
         }
      }
   }

   /**
    * Sends nothing while paused, in local mode, or with neither a session id nor a connection; an
    * empty image url sends nothing either. The view screen is added to the manager, and
    * onImageLoaded removes it again.
    */
   private void fetchOverlayImage(String pageUrl, String imageUrl, ImageViewScreen viewScreen) {
      if(!this.paused && !this.localMode && (this.hasSessionId() || MORANGE.isConnected())) {
         if(StringUtil.isEmpty(imageUrl)) {
            return;
         }

         String requestId = StreamUtil.newRequestId();
         this.addToManager(viewScreen);
         Vector values;
         (values = new Vector()).addElement(pageUrl);
         values.addElement(imageUrl);
         MORANGE.logMessage("FOI: " + imageUrl);
         if(!this.paused) {
            Bank.getInstance().register(requestId, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, null, (byte)5, values, requestId, viewScreen);
            } else {
               Bank.getInstance().send(pageUrl, (byte)5, values, requestId, 2, viewScreen, this.background);
            }
         }

      }
   }

   /**
    * Same conditions as fetchOverlayImage. The session itself joins the manager, and
    * handleDownload removes it when the blob arrives.
    */
   private void fetchBlob(String pageUrl, String blobUrl, Config screen) {
      if(!this.paused && !this.localMode && (this.hasSessionId() || MORANGE.isConnected())) {
         if(StringUtil.isEmpty(blobUrl)) {
            return;
         }

         String requestId = StreamUtil.newRequestId();
         this.addToManager(this);
         Vector values;
         (values = new Vector()).addElement(pageUrl);
         values.addElement(blobUrl);
         MORANGE.logMessage("FB: " + blobUrl);
         if(!this.paused) {
            Bank.getInstance().register(requestId, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, null, (byte)10, values, requestId, screen);
            } else {
               Bank.getInstance().send(blobUrl, (byte)10, values, requestId, 2, screen, this.background);
            }
         }

      }
   }

   /**
    * Requests the items the page still needs, with message type 9. The list starts with the page
    * url and a byte marker, followed by each Field that collectLoads returns, skipping keys
    * already in flight. Nothing is sent under the same conditions as fetchOverlayImage.
    */
   private void fetchWithFrames(FormPage formPage) {
      if(!this.paused && !this.localMode && (this.hasSessionId() || MORANGE.isConnected())) {
         String requestId = StreamUtil.newRequestId();
         Vector values;
         (values = new Vector()).addElement(formPage.getUrl());
         values.addElement(new Byte((byte)10));
         Vector fields = new Vector();
         formPage.collectLoads(fields, this.cachedKeys);

         int i;
         for(i = 0; i < fields.size(); ++i) {
            values.addElement(fields.elementAt(i));
         }

         // The fields vector is stored by id and then rewritten in place to hold the keys, so
         // onRequestCompleted releases keys while the request list keeps the Field objects.
         this.keyPayloads.put(requestId, fields);
         synchronized(this.cachedKeys) {
            for(i = 0; i < fields.size(); ++i) {
               String key = ((Field)fields.elementAt(i)).key;
               this.cachedKeys.addElement(key);
               fields.setElementAt(key, i);
            }
         }

         // nothing to request beyond the url and the type marker
         if(values.size() == 2) {
            this.keyPayloads.remove(requestId);
            return;
         }

         this.removeFromManager(this);
         MORANGE.logMessage("FIWSF: " + formPage.getUrl() + " " + requestId);
         if(!this.paused) {
            // For a protected page, its url and cache key are added to SecureStore.pendingStrings
            // under that vector's lock before the request goes out.
            if(formPage.isProtected()) {
               synchronized(SecureStore.pendingStrings) {
                  SecureStore.pendingStrings.addElement(formPage.getUrl());
                  SecureStore.pendingStrings.addElement(formPage.getCacheKey());
               }
            }

            Bank.getInstance().register(requestId, this);
            if(this.hasSessionId()) {
               Bank.getInstance();
               Bank.sendToSession(this.sessionId, null, (byte)9, values, requestId, formPage);
            } else {
               Bank.getInstance().send(formPage.getUrl(), (byte)9, values, requestId, 0, formPage, this.background);
            }
         }

      }
   }

   /**
    * The event runs later in onResult, which either refreshes a page still loading or requests its
    * remaining items.
    */
   public final void enqueueLoad(FormPage formPage) {
      pageReadyEvent.enqueue(this, formPage);
   }

   /**
    * Finds the first entry equal to one built from the url (equality belongs to NamedValue) and
    * removes it with every entry above it. History [A, B, C] with url B leaves [A].
    */
   private void removePendingEntry(String url) {
      NamedValue entry = new NamedValue(url, 0, "", -1);
      int index;
      if((index = this.history.indexOf(entry)) >= 0) {
         while(index < this.history.size()) {
            this.history.removeElementAt(index);
         }
      }

   }

   /**
    * Forwards loaded data to the listener under listenerLock; without a listener the data is
    * dropped.
    */
   public final void notifyData(FormPage page, byte[] data) {
      synchronized(this.listenerLock) {
         if(this.listener != null) {
            this.listener.onResponse(this, page, data);
         }

      }
   }

   /**
    * Tells the listener under listenerLock that a refresh finished; no listener means no call.
    */
   public final void notifyRefresh() {
      synchronized(this.listenerLock) {
         if(this.listener != null) {
            this.listener.onDone();
         }

      }
   }

   /**
    * True when the current page is interactive, or when its first container's selected tab shows
    * an interactive page.
    */
   private boolean hasLoadedPage() {
      if(this.page.isInteractive()) {
         return true;
      } else {
         Carousel tabs;
         return (tabs = this.page.getFirstContainer()) != null && tabs.getSelectedItem().view.page.isInteractive();
      }
   }

   /**
    * Accepts only an answer for the pending load with a non-null page; others are ignored. With
    * data, the page is filled, cached if needed, shown, made current and queued for its remaining
    * items. Empty data only refreshes the expiry, ends the load and notifies the listener with
    * nulls.
    */
   public final synchronized void onUrlLoaded(String requestId, byte[] data, FormPage page) throws IOException {
      if(page != null && StringUtil.isSameText(requestId, this.pendingLoadId)) {
         if(data != null && data.length != 0) {
            String requestedUrl = null;
            if(!StringUtil.isEmpty(requestId)) {
               requestedUrl = (String)sourceUrls.remove(requestId);
            }

            // the tab selected before the load stays selected (also when the page loads again in place)
            Carousel tabs = this.page.getFirstContainer();
            int selectedTab = tabs == null ? 0 : tabs.selectedIndex;
            boolean wasEmpty = this.page.items.isEmpty();
            boolean isPending = false;
            // A result for a different page, answering the current request, takes over the current
            // page's focus (only for the same url) and scroll. Otherwise the current page is saved
            // and cleared before being refilled.
            if(page != this.page && StringUtil.isSameText(this.currentRequest, requestId)) {
               isPending = true;
               if(StringUtil.isSameText(page.getUrl(), this.page.getUrl())) {
                  page.restoreFocusIndex = this.page.lastFocusIndex;
               }

               page.restoreScrollY = this.page.lastScrollY;
            } else {
               this.saveScrollPosition();
            }

            page.setLocked(false);
            try {
               // Running out of memory while loading frees memory, logs the free amount and
               // continues with what was read, so the load still ends and the page is still
               // locked.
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

            // A page that can close and has a url runs its url as action lines through
            // processLines. The load ends first and nothing is cached or shown.
            if(page.canClose() && !StringUtil.isEmpty(page.getUrl())) {
               this.endLoad(requestId);
               Page link;
               (link = new Page()).url = page.getUrl();
               this.processLines(page, link, true);
               return;
            }

            if(!page.allLoaded()) {
               // Data is cached under the requested url when known, else under the page's own url.
               // The redirect entry is dropped when the two match and recorded when they differ.
               String effectiveUrl = StringUtil.defaultIfEmpty(requestedUrl, page.getUrl());
               if(!StringUtil.isEmpty(requestedUrl) && !StringUtil.isEmpty(page.getUrl())) {
                  if(requestedUrl.equals(page.getUrl())) {
                     redirects.remove(page.getUrl());
                  } else {
                     redirects.put(page.getUrl(), requestedUrl);
                  }
               }

               // The saved file name is reused to retain the entry and queue it for sync when the
               // page asks to be retained.
               String filename = CacheStore.saveData("0", effectiveUrl, data);
               if(page.shouldRetain()) {
                  CacheStore.retain("0", effectiveUrl, filename);
                  SyncQueue.getInstance().add(new CacheEntry("0", effectiveUrl, filename));
               }

               // The expiry is stored under the same key as the data, and the cache is then
               // trimmed with evict.
               cacheExpiry.put(effectiveUrl, new Integer((int)(System.currentTimeMillis() / 1000L + page.cacheSeconds)));
               CacheStore.evict("0");
               MORANGE.logMessage("cached: " + effectiveUrl);
            }

            if(this.hasLoadedPage()) {
               // A new-screen request pushes the current page with its saved scroll and shows the
               // result with mode 1.
               if(StringUtil.isSameText(this.pendingRequest, requestId)) {
                  pushHistory(this.history, this.page, this.savedScrollX, this.savedScrollY);
                  if(this.hasLoadedPage()) {
                     Config.instance.show(page, 1);
                  }
               } else if(StringUtil.isSameText(this.currentRequest, requestId)) {
                  // A reload of a non-empty page with the same url scrolls back to the saved
                  // position. A different page is shown in place with mode 0.
                  if(!wasEmpty && StringUtil.isSameText(page.getUrl(), this.page.getUrl())) {
                     page.restoreScrollY = this.savedScrollY;
                     page.scrollToFocused();
                  }

                  if(this.page == page) {
                     this.page.onShow();
                  } else {
                     Config.instance.show(page, 0);
                  }
               }
            }

            // The previous page is saved and cleared only now, after the new page has taken its
            // scroll values.
            if(isPending) {
               this.saveScrollPosition();
            }

            this.removePendingEntry(page.getUrl());
            this.endLoad(requestId);
            // The loaded page becomes current only after endLoad. An interactive but empty result
            // triggers a reload through requestReload.
            this.page = page;
            if(this.page.isInteractive() && this.page.items.isEmpty()) {
               MORANGE.logMessage("PL: " + this.page.getUrl());
               this.requestReload();
            }

            this.enqueueLoad(page);
            return;
         }

         // an empty answer to a form leaves the form as it is (its answer page has no url yet)
         if(!StringUtil.isEmpty(page.getUrl())) {
            cacheExpiry.put(page.getUrl(), new Integer((int)(System.currentTimeMillis() / 1000L + page.cacheSeconds)));
         }
         this.endLoad(requestId);
         this.enqueueLoad(page);
         // Null page and data tell the listener that the load ended without content.
         this.notifyData(null, null);
      }
   }

   /**
    * Element 1 holds the file name and element 2 the image bytes. The name keeps only the part
    * after the last slash: "a/b/c.jpg" becomes "c.jpg", while "dir/" or "/x" stay whole. Nothing
    * happens unless the view is still interactive.
    */
   public final void onImageLoaded(Vector data, ImageViewScreen viewScreen) {
      this.removeFromManager(viewScreen);
      if(viewScreen != null && viewScreen.isInteractive()) {
         int slash;
         String fileName;
         if(!StringUtil.isEmpty(fileName = (String)data.elementAt(1)) && (slash = fileName.lastIndexOf('/')) > 0 && slash < fileName.length() - 1) {
            fileName = fileName.substring(slash + 1);
         }

         byte[] imageData;
         Image image = ImageDecoder.decode(imageData = (byte[])data.elementAt(2), 0, imageData.length);
         viewScreen.fileName = fileName;
         viewScreen.imageData = imageData;
         viewScreen.setImage(image);
      }

   }

   /**
    * Acts only for an interactive screen that is not hidden. Element 2 is the content type and
    * element 3 the bytes. The follow-up link comes from the active dialog's payload before that
    * dialog is dismissed.
    */
   public final void handleDownload(Vector values, Config screen) {
      this.removeFromManager(this);
      if(screen != null && screen.isInteractive() && !screen.hidden) {
         ListView activeDialog;
         Page afterLink = (activeDialog = screen.activeDialog) == null?null:activeDialog.payload;
         screen.dismissDialog();
         String contentType = (String)values.elementAt(2);
         byte[] content = (byte[])values.elementAt(3);
         String message;
         // Audio needs both bytes and a type; otherwise a localized error is shown and nothing
         // plays.
         if(StringUtil.startsWithIgnoreCase(contentType, "audio")) {
            if(content != null && !StringUtil.isEmpty(contentType)) {
               AudioPlayer.getInstance().play(new ByteArrayInputStream(content), contentType, MORANGE.instance.getVolumeLevel());
               return;
            }

            screen.showMessage(Localizer.getString("Invalid audio clip."), 1);
         } else if(StringUtil.startsWithIgnoreCase(contentType, "application/mocontacts")) {
            // Contacts go only to a writable contact store; otherwise a message is shown on the
            // active screen and the download is dropped.
            if(!ContactStore.isWritable()) {
               Config.instance.activeScreen.showMessage(Localizer.getString("Writing to contact list is not supported by the phone."), 1);
               return;
            }

            screen.showProgress(new StringBuffer().append(Localizer.getString("Looking for duplicates")).append("...").toString());
            ContactInterface contactInterface = (ContactInterface)ServiceRegistry.get("ContactInterface");
            ContactQuery query = new ContactQuery();
            // The read runs under the query's monitor, and wait returns when the query is
            // notified; an interrupted wait is ignored.
            synchronized(query) {
               contactInterface.readContacts(query);

               try {
                  query.wait();
               } catch (Exception e) {
                  ;
               }
            }

            // existing phone contacts by key, used to skip duplicates
            Hashtable existing = new Hashtable();
            if(query.contacts != null) {
               for(int i = 0; i < query.contacts.size(); ++i) {
                  Contact contact;
                  existing.put((contact = (Contact)query.contacts.elementAt(i)).getKey(), contact);
               }
            }

            Vector received = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(content);

            try {
               // The data starts with a count, then that many contacts. A read error stops the
               // loop and keeps the contacts read so far.
               int count = StreamUtil.readInt(in);

               for(int i = 0; i < count; ++i) {
                  received.addElement(new Contact(in));
               }
            } catch (Exception e) {
               ;
            }

            int newCount = received.size();

            // Duplicates become null entries and are not counted: 5 received with 2 already on the
            // phone gives newCount 3.
            for(int i = 0; i < received.size(); ++i) {
               if(existing.containsKey(((Contact)received.elementAt(i)).getKey())) {
                  received.setElementAt(null, i);
                  --newCount;
               }
            }

            screen.showProgress(new StringBuffer().append(Localizer.getString("Writing to phone")).append("...").toString());
            byte status = ContactStore.getInstance().writeContacts(received);
            screen.dismissDialog();
            // The write status indexes the message table; only status 0 adds the count of new
            // contacts.
            message = StatusMessages.messages[status];
            if(status == 0) {
               message = new StringBuffer().append(message).append("\n").append(StringUtil.replaceAll(Localizer.getString("%COUNT% new contacts saved to the phone."), "%COUNT%", String.valueOf(newCount))).toString();
            }

            screen.showMessage(message, 1);

            // Blocks, polling every 500 ms, until the user dismisses the message; only then is the
            // follow-up link loaded.
            while(screen.activeDialog != null) {
               try {
                  Thread.sleep(500L);
               } catch (Exception e) {
                  ;
               }
            }

            this.loadUrl(afterLink.target, afterLink.url, afterLink.windowMode, this.page.getUrl());
         }

      }
   }

   /**
    * Drops the first value, then releases the keys this request carried so later calls to
    * fetchWithFrames may ask for them again, then applies the images and refreshes the page.
    */
   public final void onRequestCompleted(String requestId, Vector values, FormPage formPage) {
      if(formPage != null) {
         values.removeElementAt(0);
         synchronized(this.cachedKeys) {
            Vector keys;
            if((keys = (Vector)this.keyPayloads.remove(requestId)) != null) {
               for(int i = 0; i < keys.size(); ++i) {
                  this.cachedKeys.removeElement(keys.elementAt(i));
               }
            }
         }

         formPage.applyImages(values);
         formPage.refresh();
      }
   }

   /**
    * Sends the link's title and url with message type 11. For type -2 no reply target is
    * registered. Any other type registers the session and passes the link so onFormResult can
    * reach its target.
    */
   public final void submitForm(PageLink link) {
      String requestId = StreamUtil.newRequestId();
      Vector values;
      (values = new Vector()).addElement(link.title);
      values.addElement(link.url);
      if(link.type == -2) {
         if(this.hasSessionId()) {
            Bank.getInstance();
            Bank.sendToSession(this.sessionId, null, (byte)11, values, requestId, null);
         } else {
            Bank.getInstance().send(link.title, (byte)11, values, null, 2, null, false);
         }

      } else {
         Bank.getInstance().register(requestId, this);
         if(this.hasSessionId()) {
            Bank.getInstance();
            Bank.sendToSession(this.sessionId, null, (byte)11, values, requestId, link);
         } else {
            Bank.getInstance().send(link.title, (byte)11, values, requestId, 2, link, false);
         }

      }
   }

   /**
    * Element 1 of the answer is passed to the link's target; a link without a target is ignored.
    */
   public static void onFormResult(Vector values, PageLink link) {
      if(link.target != null) {
         link.target.onLinkResult(link, (String)values.elementAt(1));
      }

   }

   /**
    * Sends the request's own type and payload and registers the session for the answer.
    */
   public final void requestDialog(DialogRequest request) {
      String requestId = StreamUtil.newRequestId();
      Bank.getInstance().register(requestId, this);
      if(this.hasSessionId()) {
         Bank.getInstance();
         Bank.sendToSession(this.sessionId, null, request.type, request.payload, requestId, request);
      } else {
         Bank.getInstance().send(request.url, request.type, request.payload, requestId, 2, request, false);
      }

   }

   /**
    * Fills status, and code when present, under the request lock, then wakes every thread waiting
    * on that lock.
    */
   public static void onDialogResult(Vector values, DialogRequest request) {
      synchronized(request.lock) {
         request.status = (Byte)values.firstElement();
         if(values.size() > 1) {
            request.code = (Integer)values.elementAt(1);
         }

         request.lock.notifyAll();
      }
   }

   /**
    * Always uses message type 14 with the request payload; the answer goes to onPromptResult.
    */
   public final void requestPrompt(DialogRequest request) {
      String requestId = StreamUtil.newRequestId();
      Bank.getInstance().register(requestId, this);
      if(this.hasSessionId()) {
         Bank.getInstance();
         Bank.sendToSession(this.sessionId, null, (byte)14, request.payload, requestId, request);
      } else {
         Bank.getInstance().send(request.url, (byte)14, request.payload, requestId, 2, request, false);
      }

   }

   /**
    * Reads status, code and data from elements 0, 1 and 3 under the request lock, then wakes the
    * waiting threads.
    */
   public static void onPromptResult(Vector values, DialogRequest request) {
      synchronized(request.lock) {
         request.status = (Byte)values.elementAt(0);
         request.code = (Integer)values.elementAt(1);
         ((Integer)values.elementAt(2)).intValue();
         request.data = (byte[])values.elementAt(3);
         request.lock.notifyAll();
      }
   }

   /**
    * Returns to the screen that was active when the session was created. If that screen is a
    * FormPage of another browser, other than home, that browser reloads. An open dialog is closed
    * and cleared.
    */
   private void cleanupCurrentScreen() {
      Config.instance.show(this.display, 2);
      Config screen;
      if((screen = this.display) instanceof FormPage && screen != Config.instance.getHome() && ((FormPage)screen).browser != null) {
         ((FormPage)screen).browser.requestReload();
      }

      if(this.dialog != null) {
         this.dialog.close();
         this.dialog = null;
      }

   }

   public final boolean hasHistory() {
      return !this.history.isEmpty();
   }

   /**
    * With an empty history the session closes and true is returned. A popped entry for the url
    * already shown only restores its focus and scroll and returns false. Any other entry is
    * navigated to with mode 2 and the stored focus, referer and scroll.
    */
   public final boolean goBack(boolean refresh) {
      if(this.history.isEmpty()) {
         this.savedScrollX = this.page.lastFocusIndex;
         this.savedScrollY = this.page.lastScrollY;
         this.saveScrollPosition();
         closeSession(this);
         return true;
      } else {
         NamedValue entry;
         if(StringUtil.isSameText((entry = (NamedValue)popHistory(this.history)).name, this.page.getUrl())) {
            this.page.setRestoreFocusIndex(entry.code);
            this.page.setScrollY(entry.size);
            return false;
         } else {
            this.navigate(null, entry.name, 2, entry.code, entry.value, entry.size, refresh);
            return true;
         }
      }
   }

   /**
    * Timers and Bank registration are dropped before the load is cancelled, so no late answer
    * reaches this session, and the history is emptied. With showPrevious, an overlay returns to
    * its parent screen; an interactive top-level page returns through cleanupCurrentScreen.
    */
   public final void close(boolean showPrevious) {
      SessionTimers.getInstance().remove(this);
      this.saveScrollPosition();
      Bank.getInstance().unregister(this);
      this.cancelPendingLoad();
      this.history.removeAllElements();
      if(showPrevious) {
         Config parentScreen;
         if((parentScreen = this.page.parent) != null) {
            if(parentScreen instanceof FormPage) {
               ((FormPage)parentScreen).closeLink();
            }

            this.page.setParent(null);
            Config.instance.show(parentScreen, 0);
         } else if(this.page.isInteractive()) {
            this.cleanupCurrentScreen();
         }
      }

   }

   /**
    * Resets the fetch captured in batch mode, so a leftover from an earlier run is never sent.
    */
   private void clearDeferred() {
      this.deferredReferer = null;
      this.deferredUrl = null;
      this.deferredReload = false;
      this.deferredPage = null;
   }

   /**
    * Splits the link's url on CR and LF and runs each line, returning true if any line was
    * handled. Fetches are deferred during the run: with two lines that each load a url, only the
    * second is fetched, once, after the loop.
    */
   public final boolean processLines(FormPage formPage, Page link, boolean allowActions) {
      if(link == null) {
         return false;
      } else if(StringUtil.isEmpty(link.url)) {
         return false;
      } else {
         boolean handled = false;
         LineTokenizer lines = new LineTokenizer(link.url, "\r\n");
         this.clearDeferred();
         // content fetches are collected while the lines run and only the last one is sent
         this.batchMode = true;

         String line;
         // allowActions picks handleAction, which covers every command; otherwise handleCommand,
         // which covers navigation commands only.
         for(; lines.hasMoreTokens(); handled |= allowActions?this.handleAction(formPage, link, line):this.handleCommand(formPage, link, line)) {
            line = lines.nextToken();
         }

         this.batchMode = false;
         if(!StringUtil.isEmpty(this.deferredUrl)) {
            // The deferred fetch uses the recorded reload flag for both the reload and the manager
            // notification.
            this.fetchContent(this.deferredUrl, this.deferredPage.postData, this.deferredPage, this.deferredReferer, this.deferredReload, this.deferredReload);
         }

         return handled;
      }
   }

   /**
    * Plain http or https lines, and lines no handler claims, load resolved against the current
    * page with the link's target and window mode. Other lines go to their registered handler.
    */
   private boolean loadLine(Page link, String line) {
      ChatSink urlHandler;
      if((urlHandler = ItemScreen.getUrlHandler(line)) == null || StringUtil.startsWithIgnoreCase(line, "http:") || StringUtil.startsWithIgnoreCase(line, "https:")) {
         this.loadUrl(link.target, this.page.resolveUrl(line), link.windowMode, this.page.getUrl());
         this.page.dismissMenu();
         return true;
      } else {
         return ItemScreen.dispatchUrlCommand(line);
      }
   }

   /**
    * Empty lines are not handled. Each recognized command returns true. Lines matching no command
    * are loaded as urls through loadLine.
    */
   private boolean handleCommand(FormPage formPage, Page link, String line) {
      if(StringUtil.isEmpty(line)) {
         return false;
      } else {
         String message;
         if(StringUtil.endsWithIgnoreCase(line, ".back()")) {
            this.goBack(!MORANGE.instance.capBackNoRefresh);
         } else if(StringUtil.endsWithIgnoreCase(line, ".close()")) {
            closeSession(this);
         } else if(StringUtil.endsWithIgnoreCase(line, ".reload()")) {
            this.page.refreshView(true, false);
         } else if(StringUtil.startsWithIgnoreCase(line, "sleep")) {
            // Parameters follow "sleep?" and are separated by tabs. A missing or unreadable ms
            // value sleeps 0 ms, and a bare "sleep" does nothing.
            if(line.length() > "sleep?".length()) {
               Hashtable params = new Hashtable();
               StringUtil.parseKeyValues(line.substring("sleep?".length()), params, "\t");
               int millis = StringUtil.parseInt((String)params.get("ms"), 10, 0);

               try {
                  Thread.sleep(millis);
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            if(!StringUtil.startsWithIgnoreCase(line, "showMsgBox")) {
               return this.loadLine(link, line);
            }

            Hashtable params = new Hashtable();
            StringUtil.parseKeyValues(line.substring("showMsgBox?".length()), params, "\t");
            message = (String)params.get("msg");
            // autoDismiss "1" shows the message with mode 0; any other value uses mode 1.
            boolean autoDismiss = "1".equals(params.get("autoDismiss"));
            if(!StringUtil.isEmpty(message)) {
               Config.instance.activeScreen.showMessage(message, autoDismiss?0:1);
            }
         }

         return true;
      }
   }

   /**
    * A line with "#" is first tried as a fragment on the page, with a history entry saved so that
    * back returns here. Then named actions are tried by prefix, ignoring case. Anything else falls
    * to handleCommand.
    */
   private boolean handleAction(FormPage formPage, Page link, String line) {
      if(line.indexOf("#") >= 0 && line.length() > 1) {
         int depth = this.history.size();
         this.saveHistoryEntry(1);
         if(formPage.handleFragment(line)) {
            return true;
         }

         // only the entry saved above (a page with no url saves none)
         if(this.history.size() > depth) {
            popHistory(this.history);
         }
      }

      Hashtable params;
      String value;
      if(StringUtil.startsWithIgnoreCase(line, "quickinput")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("quickinput?".length()), params, "\t");
         value = (String)params.get("initialText");
         // A missing, unreadable or non-positive maxSize gives 4096. The initial text is cut to
         // that size: maxSize 10 with a 15-character text keeps the first 10 characters.
         int maxSize = 4096;

         try {
            String maxSizeText;
            if(!StringUtil.isEmpty(maxSizeText = (String)params.get("maxSize"))) {
               maxSize = Integer.parseInt(maxSizeText);
            }
         } catch (Exception e) {
            ;
         }

         if(maxSize <= 0) {
            maxSize = 4096;
         }

         if(!StringUtil.isEmpty(value) && value.length() > maxSize) {
            value = value.substring(0, maxSize);
         }

         boolean smileys = "1".equals(params.get("smileys"));
         TextItem item;
         (item = new TextItem(formPage, "temp", 0)).setAction(line);
         item.setTarget(link.target);
         (new TextEntryBox(Localizer.getString("Please input text"), value, maxSize, 0, item)).setExtrasEnabled(smileys).setListener(new ActionCallback(this, line, formPage));
         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "snapshot")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("snapshot?".length()), params, "\t");
         // The resolved url is where the captured picture goes, through ActionCallback; an empty
         // url skips the camera.
         if(!StringUtil.isEmpty(value = formPage.resolveUrl((String)params.get("url")))) {
            Camera.capture(new ActionCallback(this, value));
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "recordAudio")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("recordAudio?".length()), params, "\t");
         if(!StringUtil.isEmpty(value = formPage.resolveUrl((String)params.get("url")))) {
            // Without recording support, a message is shown instead.
            if(AudioPlayer.isRecordingSupported()) {
               AudioPlayer.getInstance().record(new ActionCallback(this, value));
            } else {
               Config.instance.activeScreen.showMessage(Localizer.getString("Audio recording not supported by phone."), 1);
            }
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "viewImage")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("viewImage?".length()), params, "\t");
         value = (String)params.get("url");
         ImageViewScreen viewScreen;
         (viewScreen = new ImageViewScreen()).show(Localizer.getString("View Image"), Resources.defaultIcon);
         this.fetchOverlayImage(this.page.getUrl(), formPage.resolveUrl(value), viewScreen);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "playAudio")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("playAudio?".length()), params, "\t");
         Config screen = Config.instance.activeScreen;
         // The loading indicator uses the app's manager, and handleDownload removes the session
         // from the manager when the blob arrives.
         this.fetchBlob(this.page.getUrl(), formPage.resolveUrl((String)params.get("url")), screen);
         screen.showLoading(new StringBuffer().append(Localizer.getString("Loading")).append("...").toString(), MORANGE.instance.manager);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "openUrl")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("OpenUrl?".length()), params, "\t");
         value = formPage.resolveUrl((String)params.get("url"));
         // The current page is marked to reload when shown again, then the url opens in a new
         // shown session.
         formPage.requestReloadOnShow();
         openUrlInNewSession(value, true);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "uploadContacts")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("uploadContacts?".length()), params, "\t");
         value = formPage.resolveUrl((String)params.get("url"));
         // Only the text "1" for import turns importing on.
         boolean doImport = StringUtil.isSameText("1", (String)params.get("import"));
         if(!StringUtil.isEmpty(value)) {
            ((ContactInterface)ServiceRegistry.get("ContactInterface")).uploadContacts(new ActionCallback(this, value), doImport);
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "uploadFile")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("uploadFile?".length()), params, "\t");
         value = formPage.resolveUrl((String)params.get("url"));
         MediaCallbacks media;
         // File selection starts only with a url and an available file connection.
         if(!StringUtil.isEmpty(value) && (media = FileConnectionSupport.loadConnection(true)) != null) {
            media.startSelect(new ActionCallback(this, value), null, 0);
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "downloadContacts")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("downloadContacts?".length()), params, "\t");
         value = formPage.resolveUrl((String)params.get("url"));
         Page afterLink;
         (afterLink = new Page()).url = formPage.resolveUrl((String)params.get("urlAfter"));
         afterLink.windowMode = link.windowMode;
         afterLink.target = link.target;
         if(!StringUtil.isEmpty(value)) {
            Config screen;
            (screen = Config.instance.activeScreen).showLoading(new StringBuffer().append(Localizer.getString("Loading")).append("...").toString(), MORANGE.instance.manager, afterLink);
            this.fetchBlob(this.page.getUrl(), value, screen);
         }

         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "sendSMS")) {
         (new SmsSender(this)).send(line);
         return true;
      } else if(StringUtil.startsWithIgnoreCase(line, "openOverlay")) {
         params = new Hashtable();
         StringUtil.parseKeyValues(line.substring("openOverlay?".length()), params, "\t");
         value = formPage.resolveUrl((String)params.get("url"));
         // The resolved url opens as an overlay of the page through openLink.
         formPage.openLink(value);
         return true;
      } else {
         return this.handleCommand(formPage, link, line);
      }
   }

   /**
    * A ready page that is still loading only refreshes; otherwise its remaining items are
    * requested. A reload event navigates the page's url in place with the saved focus and scroll
    * and with refresh, skipped while another load is pending.
    */
   public final void onResult(TaskQueue queue, Object data) {
      FormPage formPage;
      if(queue == pageReadyEvent) {
         if((formPage = (FormPage)data).isLoadingPending()) {
            formPage.refresh();
            return;
         }

         this.fetchWithFrames(formPage);
      } else if(queue == reloadEvent) {
         formPage = (FormPage)data;
         if(!this.hasPendingLoad()) {
            this.navigate(null, formPage.getUrl(), 0, this.savedScrollX, null, this.savedScrollY, true);
         }
      }

   }
}
