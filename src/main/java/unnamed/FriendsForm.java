package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

public final class FriendsForm extends FormPage implements DataListener {
	private static FriendsForm instance;
	private ListItem2 addFriendItem;
	private ListItem2 findPeopleItem;
	private ItemImages lastNavigation;

	private FriendsForm() {
		super(new BrowserSession());
		FriendsForm.instance = this;
		alwaysVisible = true;
	}

	public static synchronized FriendsForm getInstance() {
		if (instance == null) new FriendsForm();
		return instance;
	}

	public final void onHide() {
		buildMenu();
		super.onHide();
	}

	public final void applyState(byte state) {
		buildMenu();
		super.applyState(state);
	}

	public final void refreshIfVisible() {
		if (isVisible()) {
			buildMenu();
		}
	}

	private void buildMenu() {
		setLocked(false);
		clear();
		setModel(FriendListScreen.getInstance().getModel());
		addHeader(Localizer.getString("Friends"), 391, Colors.Y, -1);

		addFriendItem = new ListItem2(this);
		addFriendItem.setTitle(Localizer.getString("Add Friend"));
		addFriendItem.setImage(Resources.getIcon(Resources.U));
		addFriendItem.setAction("u");
		addItem(addFriendItem);

		findPeopleItem = new ListItem2(this);
		findPeopleItem.setTitle(Localizer.getString("Find People"));
		findPeopleItem.setImage(Resources.getImage(Resources.FIND_PEOPLE));
		findPeopleItem.setAction("moapp:mochat:SearchForFriends");
		addItem(findPeopleItem);

		addHeader(Localizer.getString("IM Accounts"), 391, Colors.Y, -1);

		Vector list = Messenger.getAll();
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				Messenger messenger = (Messenger) list.elementAt(i);
				ListItem2 item = new ListItem2(this);
				item.setTitle(messenger.name);
				item.setImage(messenger.icon);
				item.setAction("moapp:moim:AddAccount" + new Byte(messenger.type).toString() + "?iconWidth=" + ChatAccount.getIconSize());
				addItem(item);
			}
		}
		setLocked(true);
	}

	public final void onBack() {}

	public final boolean handleItemCommand(Element item) {
		if (item == addFriendItem) {
			AddFriendScreen.getInstance().onHide();
			return true;
		}
		ItemScreen.dispatchUrlCommand(item.getUrl());
		return true;
	}

	public final void onData(ItemImages images) {
		setLastNavigation(images);
		FriendListScreen.getInstance().setContacts(images);
	}

	public final void setLastNavigation(ItemImages images) {
		lastNavigation = images;
		browser = images.view;
	}

	public final void showItems(Vector items, CommandListener listener, boolean installCommands) {
		super.configure(items, listener, installCommands);
	}

	public final void configure(Vector items, CommandListener listener, boolean installCommands) {
		showItems(items, listener, installCommands);
		FriendListScreen.getInstance().addItemsBase(items, listener, installCommands);
	}

	public final void onShow() {
		super.onShow();
		if (lastNavigation != null) {
			browser = lastNavigation.view;
		}
		if (ItemImages.lookup("moim:ShowAllContacts") != this) {
			browser.navigateByAndReload((byte) 0, false);
		}
	}

	public final boolean canClose() {
		return true;
	}
}
