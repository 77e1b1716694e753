package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/** Handles tel:, sms:, and contact-import actions for the browser. */
public final class PhoneLinkHandler
        implements ContactInterface, ChatSink, ViewListener, Runnable {
    public static PhoneLinkHandler instance;
    private String pendingNumber, pendingMessage;
    private boolean reportResult = false;
    private static final Byte SENT_FLAG = new Byte((byte) 0);
    private static final Byte FAILED_FLAG = new Byte((byte) 1);

    public PhoneLinkHandler() {
        ServiceRegistry.register(this);
        ItemScreen.registerUrlHandler("tel", this);
        ItemScreen.registerUrlHandler("sms", this);
        ItemScreen.registerUrlHandler("autosms", this);
    }

    // one sms: or autosms: link's send, with its own number, text and report flag
    private PhoneLinkHandler(boolean reportResult) {
        this.reportResult = reportResult;
    }

    public static void ensureInstance() {
        if (instance != null) {
            return;
        }
        instance = new PhoneLinkHandler();
    }

    public final String getName() {
        return "ContactInterface";
    }

    public final void addContact(String name, String email,
            String home, String work, String mobile) {
        Contact contact = new Contact(-1);
        contact.set(Contact.NAME, name);
        contact.set(Contact.EMAIL, email);
        contact.set(Contact.HOME, home);
        contact.set(Contact.WORK, work);
        contact.set(Contact.MOBILE, mobile);
        if (ContactStore.isWritable()) {
            Vector contacts = new Vector();
            contacts.addElement(contact);
            ContactStore.getInstance().writeContacts(contacts);
        } else {
            ContactsPage.getInstance().addContact(contact);
        }
    }

    public final void pickContact(ResultListener call) {
        if (MORANGE.platformBridge != null) {
            MORANGE.platformBridge.submit(call);
        } else {
            ContactsPage.getInstance().submit(call);
        }
    }

    public final void pickContacts(VectorCallback call) {
        ContactsPage.getInstance().submit(call);
    }

    private static String nonBlankOrEmpty(String in) {
        return StringUtil.isEmpty(in) || in.length() < 2 ? "" : in;
    }

    public final boolean handleCommand(String link) {
        if (StringUtil.startsWithIgnoreCase(link, "tel:")) {
            MORANGE.platformRequestUrl(link);
            return true;
        }
        if (StringUtil.startsWithIgnoreCase(link, "sms:")
                || StringUtil.startsWithIgnoreCase(link, "autosms:")) {
            if (SmsSupport.isSupported()) {
                boolean auto = StringUtil.startsWithIgnoreCase(link,
                        "autosms:");
                LineTokenizer st = new LineTokenizer(link.substring(
                        (auto ? "autosms:" : "sms:").length()), ";");
                String to = null, msg = null, alt = null;
                if (st.hasMoreElements()) {
                    to = st.nextToken();
                }
                if (st.hasMoreElements()) {
                    msg = nonBlankOrEmpty(st.nextToken());
                }
                if (!auto && st.hasMoreElements()) {
                    alt = nonBlankOrEmpty(st.nextToken());
                }
                PhoneLinkHandler send = new PhoneLinkHandler(st.hasMoreElements() && "1".equals(st.nextToken()));
                if (!StringUtil.isEmpty(to)) {
                    if (auto) {
                        send.pendingNumber = to;
                        send.pendingMessage = msg;
                        new Thread(send).start();
                    } else {
                      TextEntryBox dialog = new TextEntryBox(
                      new StringBuffer().append(
                      Localizer.getString("Send SMS to")).append(" ").append(to).
                      toString(), msg, 1000, TextField.ANY, ((new String[] {
                                to, alt })));
                        dialog.setListener(send);

                    }
                }
            }
            return true;
        }

        return false;
    }

    private static boolean isAscii(String in) {
        if (StringUtil.isEmpty(in)) {
            return true;
        }
        for (int i = 0; i < in.length(); i++) {
            if (in.charAt(i) >= 127) {
                return false;
            }
        }
        return true;
    }

    public final void onTextSubmitted(String result, Object userData) {
        pendingNumber = ((String[])userData)[0];
        String alt = StringUtil.nullToEmpty(((String[])userData)[1]);
        pendingMessage = StringUtil.nullToEmpty(result);
        int maxLength = isAscii(result) && isAscii(alt) ? 140:69;
        if (pendingMessage.length() + alt.length() + 1 <= maxLength) {
            pendingMessage = new StringBuffer().append(pendingMessage).append(" ").append(alt).
            toString();
        }
        new Thread(this).start();
    }

    public final void run() {
        Config.instance.activeScreen.showStatus(new StringBuffer().append(
                Localizer.getString("Sending SMS to")).append(" ").
                        append(pendingNumber).toString());
        boolean success = false;
        PairMatcher messenger;
        if ((messenger = SmsSupport.getMessenger()) != null) {
            success = messenger.sendSms(pendingNumber, pendingMessage);
        }
        Config.instance.activeScreen.clearStatus();
        Config.instance.activeScreen.showMessage(
                new StringBuffer().append(
                Localizer.getString(success ? "SMS sent to" : "Could not send SMS to")).append(" ").append(pendingNumber).append(".").toString(),
                0);
        if (reportResult) {
            Vector data = new Vector();
            data.addElement(pendingNumber);
            data.addElement(pendingMessage);
            data.addElement(success ? SENT_FLAG : FAILED_FLAG);
            data.addElement(new Long(System.currentTimeMillis()));
            MORANGE.instance.manager.sendRequest(null, 42, 2, new TimedRecord().
                    build((byte)3, data), null);
        }
        pendingMessage = null;
        pendingNumber = null;
        reportResult = false;
    }

    public final void readContacts(final ContactQuery query) {
        new Thread() {
            public final void run() {
                Vector contacts = new Vector();
                StatusMessages reader = PimSupport.isPimSupported() ? PimSupport.getPimImpl() : null;
                if (reader != null) {
                    final Vector found = contacts;
                    reader.onResult(new CompletionListener() {
                        public final void onComplete(String email, String name, String mobile, String home, String work) {
                            Contact contact = new Contact(found.size());
                            contact.set(Contact.EMAIL, email);
                            contact.set(Contact.NAME, name);
                            contact.set(Contact.MOBILE, mobile);
                            contact.set(Contact.HOME, home);
                            contact.set(Contact.WORK, work);
                            found.addElement(contact);
                        }
                    }, null);
                    reader.pause();
                }
                query.setContacts(contacts);
            }
        }.start();
    }

    public final void uploadContacts(ContactReceiver importer, boolean linkSelected) {
        ContactsPage.getInstance().importer = importer;
        if (MORANGE.platformBridge != null) {
            if (ContactsPage.getInstance().loaded) {
                ContactsPage.getInstance().showContacts();
            } else {
                ContactsPage.getInstance().loadContacts();
            }
        } else if (linkSelected
                || !ContactsPage.getInstance().loaded
                || ContactsPage.getInstance().items.isEmpty()) {
            if (PimSupport.isPimSupported()) {
                ContactsPage.getInstance().loadContacts();
            } else if (ContactsPage.getInstance().items.isEmpty()) {
                Config.instance.activeScreen.
                        showMessage(Localizer.getString("Importing of contacts not supported by phone."),
                        1);
                ContactsPage.getInstance().importer = null;
            } else {
                ContactsPage.getInstance().showContacts();
            }
        } else {
            ContactsPage.getInstance().showContacts();
        }
    }

    public final void importContactsFallback(CompletionListener listener) {
        ContactsPage.getInstance().completionListener = listener;
        if (PimSupport.isPimSupported()) {
            ContactsPage.getInstance().loadContacts();
        } else {
            Config.instance.activeScreen.
                    showMessage(Localizer.getString("Importing of contacts not supported by phone."),
                    1);
            ContactsPage.getInstance().completionListener = null;
        }
    }
}
