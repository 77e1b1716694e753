package unnamed;

// A command row of the accounts list ("Add Account", "Change My Status"): activating it opens it like an account.
public final class ActionItem extends ChatAccount {
    public ActionItem() {
        super(new ContactEntry());
        this.status = 2;
        header.setAttr((byte) 0, "");
    }

    public final String getLabel(int col) {
        if (col != 0) {
            return "";
        }
        return Localizer.getString(this == AccountsScreen.statusItem ? "Add Account"
                : "Change My Status");
    }

    public final String getTitle() {
        return getLabel(0);
    }

    public final void activate() {
        AccountsScreen.getInstance().onItemOpen(this);
    }
}
