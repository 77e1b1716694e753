/*
 * Singleton form that shows the friend list together with IM account rows and add-account links.
 * It rebuilds its rows from FriendListScreen, AccountsScreen and Messenger on show, on hide and on
 * each applyState. Friend commands such as delete are handed to FriendListScreen, and other rows
 * are opened through their link URL. The constructor registers the form under
 * "moim:ShowAllContacts" in ItemImages. Navigation data arriving in onData becomes the browser
 * used when the form is shown again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FriendsForm extends FormPage implements DataListener {
	private static FriendsForm instance;
	private ListItem2 addFriendItem;
	private ListItem2 findPeopleItem;
	private ItemImages lastNavigation;

	private FriendsForm() {
		super(new BrowserSession());
		FriendsForm.instance = this;
		alwaysVisible = true;
		ItemImages.register("moim:ShowAllContacts", this);
	}

	/**
	 * The constructor stores itself in instance, so the first call creates the form and later
	 * calls reuse it.
	 */
	public static synchronized FriendsForm getInstance() {
		if (instance == null) new FriendsForm();
		return instance;
	}

	public final void onHide() {
		buildRows();
		super.onHide();
	}

	public final void applyState(byte state) {
		buildRows();
		super.applyState(state);
	}

	public final void refreshIfVisible() {
		if (isVisible()) {
			buildRows();
		}
	}

	/**
	 * Rows come in this order: Friends header, the friend list's rows, Add Friend, Find People, IM
	 * Accounts header, matched account rows, then one add-account row per Messenger. The form
	 * stays unlocked while rows are rebuilt and is locked again at the end.
	 */
	private void buildRows() {
		Element focused = getFocusedItem();
		int index = selectedIndex;
		setLocked(false);
		clear();
		setModel(FriendListScreen.getInstance().getModel());
		// the friend list's menu from the server (111)
		menuItems = FriendListScreen.getInstance().menuItems;
		addHeader(Localizer.getString("Friends"), 391, Colors.HEADER_TITLE, -1);
		addRows(FriendListScreen.getInstance().getModel());

		addFriendItem = new ListItem2(this);
		addFriendItem.setTitle(Localizer.getString("Add Friend"));
		addFriendItem.setImage(Resources.load(Resources.ADD_FRIEND));
		addFriendItem.setLink("u");
		addItem(addFriendItem);

		findPeopleItem = new ListItem2(this);
		findPeopleItem.setTitle(Localizer.getString("Find People"));
		findPeopleItem.setImage(Resources.load(Resources.FIND_PEOPLE));
		findPeopleItem.setLink("moapp:mochat:SearchForFriends");
		addItem(findPeopleItem);

		addHeader(Localizer.getString("IM Accounts"), 391, Colors.HEADER_TITLE, -1);
		addRows(AccountsScreen.getInstance().matchedItems);

		Vector list = Messenger.getAll();
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				Messenger messenger = (Messenger) list.elementAt(i);
				ListItem2 item = new ListItem2(this);
				item.setTitle(messenger.name);
				item.setImage(messenger.icon);
				// The link ends with the messenger's type byte as text, then the icon width. For
				// example, type 3 gives "AddAccount3?iconWidth=" followed by
				// ChatAccount.getIconSize().
				item.setLink("moapp:moim:AddAccount" + new Byte(messenger.type).toString() + "?iconWidth=" + ChatAccount.getIconSize());
				addItem(item);
			}
		}
		// keep the focus on the same row, or at the same place when the row went away
		int i = items.indexOf(focused);
		// If the old row is gone, the old index is used instead. Say focus was on row 5 and the
		// list now has 4 rows: no row gets focus. If focus was on row 2, it lands on the new row
		// 2.
		if (i < 0) {
			i = index;
		}
		if (i >= 0 && i < items.size()) {
			focusItem((Element) items.elementAt(i));
		}
		setLocked(true);
	}

	// the rows of a list screen; activating one goes to the screen it belongs to
	private void addRows(Vector rows) {
		// The loop holds the Vector's lock while it copies rows in.
		synchronized (rows) {
			for (int i = 0; i < rows.size(); i++) {
				addItem((Element) rows.elementAt(i));
			}
		}
	}

	// a focused friend can be deleted
	public final void addExtraCommands(Vector v) {
		super.addExtraCommands(v);
		Element e = getFocusedItem();
		// Only friend rows bound to a ChatEntry get the delete command.
		if (e instanceof ContactEntry && ((ContactEntry) e).getBinding() instanceof ChatEntry) {
			addToList(v, FriendListScreen.deleteFriendCommand);
		}
	}

	public final boolean handleCommand(Command c, Displayable d) {
		if (c == FriendListScreen.deleteFriendCommand && getFocusedItem() instanceof ContactEntry) {
			FriendListScreen.getInstance().confirmDelete((ContactEntry) getFocusedItem());
			return true;
		}
		return super.handleCommand(c, d);
	}

	public final void onBack() {}

	/**
	 * Every row is reported as handled. Add Friend opens its screen, and any other row, Find
	 * People included, dispatches its URL.
	 */
	public final boolean handleItemCommand(Element item) {
		if (item == addFriendItem) {
			AddFriendScreen.getInstance().show();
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

	public final void configureCommands(Vector commands, CommandListener listener, boolean standalone) {
		super.configure(commands, listener, standalone);
	}

	/**
	 * This form's commands are registered first, then the friend list's, into the same vector.
	 */
	public final void configure(Vector commands, CommandListener listener, boolean standalone) {
		configureCommands(commands, listener, standalone);
		FriendListScreen.getInstance().configureCommands(commands, listener, standalone);
	}

	public final void onShow() {
		buildRows();
		super.onShow();
		if (lastNavigation != null) {
			browser = lastNavigation.view;
		}
		// Reloads through the browser when another object holds the ShowAllContacts registration.
		if (ItemImages.lookup("moim:ShowAllContacts") != this) {
			browser.navigateByAndReload((byte) 0, false);
		}
	}

	public final boolean canClose() {
		return true;
	}
}
