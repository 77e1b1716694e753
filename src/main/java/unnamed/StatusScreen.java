package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Presence commands (Online, Away, Busy, Invisible) and the action menu of one IM account.
public final class StatusScreen implements CommandListener {
    public static final Command onlineCommand = new MenuCommand("Online", 1, 1);
    public static final Command awayCommand = new MenuCommand("Away", 1, 2);
    public static final Command busyCommand = new MenuCommand("Busy", 1, 3);
    public static final Command invisibleCommand = new MenuCommand("Invisible", 1, 4);

    private static final Command signInCommand = new MenuCommand("Sign In", 1, 10);
    private static final Command signOutCommand = new MenuCommand("Sign Out", 1, 11);
    private static final Command editCommand = new MenuCommand("Edit", 1, 12);
    private static final Command deleteCommand = new MenuCommand("Delete", 1, 13);

    private final ChatAccount account;

    public StatusScreen(ChatAccount account) {
        this.account = account;
    }

    private static Vector statusCommands() {
        Vector commands = new Vector();
        commands.addElement(onlineCommand);
        commands.addElement(awayCommand);
        commands.addElement(busyCommand);
        commands.addElement(invisibleCommand);
        return commands;
    }

    // the user's own presence; the chosen command goes to AccountsScreen.handleCommand
    public static void showPicker(int current, AccountsScreen screen) {
        Config.instance.activeScreen.showMenu(Localizer.getString("Change My Status"), screen, statusCommands(), indexOf(current));
    }

    // presence of one IM account; ChatAccount.commandAction sets it
    public static void showForAccount(byte status, ChatAccount account) {
        Config.instance.activeScreen.showMenu(account.header.getLabel(), account, statusCommands(), indexOf(status));
    }

    // status 1 online, 2 away, 3 busy, 0 invisible -> position in the menu
    private static int indexOf(int status) {
        return status > 0 && status < 4 ? status - 1 : 3;
    }

    public final void show() {
        Vector commands = new Vector();
        if (account.isActive()) {
            commands.addElement(signOutCommand);
            if (account.isOnline() && account.hasFlag(1 << 1)) {
                Vector status = statusCommands();
                for (int i = 0; i < status.size(); i++) {
                    commands.addElement(status.elementAt(i));
                }
            }
        } else {
            commands.addElement(signInCommand);
        }
        commands.addElement(editCommand);
        commands.addElement(deleteCommand);
        Config.instance.activeScreen.showMenu(account.header.getLabel(), this, commands, 0);
    }

    public final void commandAction(Command c, Displayable d) {
        AccountsScreen screen = AccountsScreen.getInstance();
        if (c == signInCommand) {
            screen.enableAccount(account);
        } else if (c == signOutCommand) {
            screen.removeAccount(account);
        } else if (c == editCommand) {
            AccountsScreen.openEditAccount(account);
        } else if (c == deleteCommand) {
            screen.removeItemAt(account, true);
        } else {
            account.commandAction(c, d);
        }
        screen.refreshState();
    }
}
