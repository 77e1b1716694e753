package unnamed;

import javax.microedition.lcdui.TextField;

import Main.MORANGE;

// The login form: username and password fields and a "Log In" button that runs mohomepage:DoLogin.
public class LoginScreen extends ItemScreen {
    protected PostComposer usernameField;
    protected PostComposer passwordField;
    protected ListItem2 loginItem;
    protected ConnectionSetting connectionItem;

    public LoginScreen(String username, String password) {
        super(Localizer.getString("Log In"), null, false);
        setLocked(false);
        addItem(new unnamed.TextField(this, "", -1, true, (byte) 1).setFullWidth(true));
        usernameField = new PostComposer(this, Localizer.getString("Username"),
                null, username, 1, 64, 0, false, -1);
        addItem(usernameField);
        passwordField = new PostComposer(this, Localizer.getString("Password"),
                null, password, 1, 32, TextField.PASSWORD, false, -1);
        addItem(passwordField);
        if (!MORANGE.instance.noConnectionTypeBeforeLogin && !MORANGE.instance.wapOnly && !MORANGE.instance.internetOnly) {
            connectionItem = ServerSession.createConnectionSetting(this);
            addItem(connectionItem);
        }
        addItem(new unnamed.TextField(this, "", -1, true, (byte) 2).setFullWidth(true));
        loginItem = new ListItem2(this);
        loginItem.setTitle(Localizer.getString("Log In"));
        loginItem.addAttributes(2);
        addItem(loginItem);
        setLocked(true);
    }

    public boolean handleItemCommand(Element item) {
        if (item == loginItem) {
            login();
            return true;
        }
        return super.handleItemCommand(item);
    }

    // the connection type chosen before login: the session connects with it and it is kept in Settings
    public void notifyItemDeselected(Element item) {
        if (item == connectionItem) {
            MORANGE.instance.manager.setConnectionType(connectionItem);
        }
    }

    // logs in with the entered username and password through the home module
    protected final void login() {
        String username = usernameField.getText().trim();
        String password = passwordField.getText();
        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
            showMessage(Localizer.getString("Please enter username and password."), 0);
            return;
        }
        ItemScreen.dispatchUrlCommand("mohomepage:DoLogin?username=" + username
                + "\tpassword=" + password);
    }
}
