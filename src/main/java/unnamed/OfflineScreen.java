package unnamed;

import Main.MORANGE;

// The logged-out start page: the login form plus the ways to register a new account.
public final class OfflineScreen extends LoginScreen {
    private static OfflineScreen instance;
    public static SmsRegistrar registrar;
    private ListItem2 registerItem;
    private ListItem2 smsRegisterItem;

    private OfflineScreen() {
        super(MORANGE.instance.defaultUser, null);
        setTitle(Localizer.appName);
        setLocked(false);
        if (!MORANGE.instance.noReg) {
            registerItem = new ListItem2(this);
            registerItem.setTitle(Localizer.getString("Register"));
            registerItem.addAttributes(2);
            addItem(registerItem);
        }
        if (SmsRegistrar.initRegistration()) {
            smsRegisterItem = new ListItem2(this);
            smsRegisterItem.setTitle(Localizer.getString("Register by SMS"));
            smsRegisterItem.addAttributes(2);
            addItem(smsRegisterItem);
        }
        setLocked(true);
    }

    public static synchronized OfflineScreen getInstance() {
        if (instance == null) {
            instance = new OfflineScreen();
        }
        return instance;
    }

    public final boolean handleItemCommand(Element item) {
        if (item != null && item == registerItem) {
            MORANGE.instance.startRegistration();
            return true;
        }
        if (item != null && item == smsRegisterItem) {
            SmsRegistrar.sendRegistrationSms();
            return true;
        }
        return super.handleItemCommand(item);
    }
}
