/*
 * Displays a sortable, filterable list of ListEntry rows with a selection mode for bulk deletion
 * and optional persistence through a ListModel. Every insert goes through addSorted, which places
 * the item by sortOrder and then runs updateSelection; that method keeps matchedItems, the set of
 * rows passing the current filter, in step with the items. paint draws either the empty text or
 * the match count from matchedItems. commandAction and getMenuCommands pick commands according to
 * selectionMode. Deletion runs on its own thread and can be stopped through the cancelled flag.
 * loadFromStore reads record ids from the ListModel and builds each row through the loadItem hook.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ChatListScreen extends FormPage {
	private static final Command openCommand = new MenuCommand("Open", 8, 1);

	private static final Command newCommand = new MenuCommand("New", 1, 100);

	private static final Command deleteCommand = new MenuCommand("Delete", 1, 200);

	private static final Command selectAllCommand = new MenuCommand("Select All", 1, 400);

	private static final Command selectNoneCommand = new MenuCommand("Select None", 1, 500);

	/**
	 * Its priority is set 100 below the back command's priority.
	 */
	private static final Command searchCommand = new MenuCommand("Search", 1, ChatListScreen.backCommand.getPriority() - 100);

	/**
	 * Passed as the payload of the delete confirmation. A kind-2 command deletes only when it
	 * carries this exact object.
	 */
	public static final Object deleteConfirmToken = new Object();

	/**
	 * Items that passed the filter on their last check. paint uses this collection for the empty
	 * message and for the count.
	 */
	public Vector matchedItems = new Vector();

	public PendingRequest filter;

	public int sortOrder;

	/**
	 * commandAction and getMenuCommands compare against these fields rather than the static
	 * commands, so reassigning a field changes which command triggers each action.
	 */
	public Command openAction;

	public Command newAction;

	public Command searchAction;

	public Command deleteAction;

	public Command selectAllAction;

	public Command selectNoneAction;

	public Command backAction;

	/**
	 * When true, updateSelection appends an item again even if it is already in matchedItems. The
	 * removal loops then strip every copy.
	 */
	public boolean allowDuplicates = false;

	public boolean showCount = true;

	/**
	 * Null means normal mode. Holding deleteAction means delete mode, which adds the delete
	 * command to the menu and keeps onBack on this screen.
	 */
	public Object selectionMode;

	public ListModel listModel;

	private static final BrowserSession defaultRenderer = new BrowserSession();

	public ChatListScreen(String title, int order) {
		super(defaultRenderer);
		setTitle(title);
		filter = null;
		sortOrder = order;
		openAction = openCommand;
		newAction = newCommand;
		searchAction = searchCommand;
		deleteAction = deleteCommand;
		selectAllAction = selectAllCommand;
		selectNoneAction = selectNoneCommand;
		backAction = backCommand;
	}

	/**
	 * Writes the selected field directly, whereas applySelection goes through setSelected.
	 */
	private void setAllSelected(boolean selected) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
                ListEntry entry;
                if ((entry = itemAt(items, i)) != null && entry.isSelectable()) {
                    entry.selected = selected;
                }
			}
		}
		refreshLayout();
		endUpdate();
	}

	/**
	 * Enters selection mode and marks every selectable item.
	 */
	public final void setSelectionState(Object mode) {
		selectionMode = mode;
		setAllSelected(true);
		refreshLayout();
		endUpdate();
	}

	/**
	 * Clears the mode and the selected field, then also calls selectNone so that
	 * setSelected(false) runs on each selectable item.
	 */
	public final void endSelection() {
		selectionMode = null;
		setAllSelected(false);
		selectNone();
		refreshLayout();
		endUpdate();
	}

	public void commandAction(Command command, Displayable displayable) {
		ListEntry entry;
        MenuCommand menuCommand;
        // beginUpdate runs before the superclass's handleCommand, which gets the first chance at
        // any command.
        beginUpdate();
		if (handleCommand(command, displayable)) return;
		if (command == openAction) {
            if ((entry = getSelectedItem())!= null) 
                onItemOpen(entry);

            return;
        }

		// Outside selection mode, delete is dispatched as a command. Inside selection mode, a
		// confirmation is shown only when at least one item is checked.
		if (command == deleteAction) {
			if (selectionMode == null) {
                dispatchCommand(deleteAction);
                return;
			}

			if (countSelected() > 0) 
                showConfirm(Localizer.getString("Confirm to delete?"), 12, deleteConfirmToken);
            return;
		}

		if (command == backAction) {
            onBack();
            return;
		}

		if (command == newAction) {
            dispatchCommand(newAction);
            return;
		}

		if (command == selectAllAction) {
            selectAll();
            return;
		}

		if (command == selectNoneAction) {
            selectNone();
            return;
		}

		if (command == searchAction) {
            ListRenderer.startSearch();
            return;
		}

		if (!(command instanceof MenuCommand))
			return;

		// Kind 2 deletes only for the confirmation token. Kind 4 ends the update and sets
		// cancelled, which stops the loop in deleteSelected, and wakes any thread waiting on the
		// payload object.
		switch ((menuCommand = (MenuCommand) command).kind) {
		case 2:
            if (menuCommand.payload == deleteConfirmToken) 
                deleteSelected();
			break;
		case 4:
            endUpdate();
            cancelled = true;

            Object monitor;
            if ((monitor = menuCommand.payload) == null)
                break;

            synchronized (monitor) {
                monitor.notifyAll();
            }

			break;

		default:
            break;
		}
	}

	public final Vector getMenuCommands() {
		Vector commands;
		// Back is always added. In delete mode the method returns early, so addExtraCommands does
		// not run and the refresh command is not removed.
		addToList((commands = super.getMenuCommands()), backAction);
		if (selectionMode != null) {
            addToList(commands, backAction);
            addToList(commands, selectAllAction);
            addToList(commands, selectNoneAction);
            if (selectionMode == deleteAction) {
                addToList(commands, deleteAction);
                return commands;
            }
		} else {
            addToList(commands, newAction);
            // Search and delete appear only when there are items. Search is dropped again when
            // allowsSelection is true, and open appears only while an item has focus.
            if (!items.isEmpty()) {
                addToList(commands, searchAction);
                addToList(commands, deleteAction);
            }
            if (allowsSelection()) commands.removeElement(searchAction);
            if (getSelectedItem() != null) addToList(commands, openAction);
		}

		addExtraCommands(commands);
		commands.removeElement(refreshCommand);
		return commands;
	}

	/**
	 * In delete mode the screen stays and only selection ends. In any other case it returns to the
	 * parent and also ends selection.
	 */
	public void onBack() {
		if (selectionMode != deleteAction || deleteAction == null) 
            super.backToParent();
        endSelection();
	}

	/**
	 * The item itself decides whether it matches the filter, which may be null. A failing item is
	 * removed until no copy remains, and its flags are then set from the result.
	 */
	public final void updateSelection(ListEntry item) {
        if (item == null) return;

		boolean matches;
        if (matches = item.matchesFilter(filter)) {
            if (allowDuplicates || !matchedItems.contains(item)) matchedItems.addElement(item);
        } else {
            while (matchedItems.removeElement(item));
        }

		item.setFlags(matches, false);
	}

    public void addSorted(ListEntry item) {
        // Places the item by sortOrder over index range 0 to size-1 (0 to -1 when the list is
        // empty), then runs the filter on it.
        StreamUtil.moveSorted(items, item, sortOrder, 0, items.size() - 1);
        updateSelection(item);
    }

    /**
     * Re-runs the filter on every item between setLocked(false) and setLocked(true).
     */
    public void refreshItems() {
        setLocked(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) updateSelection(itemAt(items, i));
        }
        setLocked(true);
    }

	public final void refreshState() {
		if (isEmptyOrNoDisplay()) 
            clearSelection();
	}

	public void onShow() {
		refreshState();
	}

	public final void clear() {
		synchronized (matchedItems) {
			matchedItems.removeAllElements();
		}
		super.clear();
	}

	public final void removeItem(Element element) {
		// Every copy is removed from matchedItems before the superclass removal, so the count and
		// the empty text stay correct.
		synchronized (matchedItems) {
			while (matchedItems.removeElement(element));
		}
		super.removeItem(element);
		refreshState();
	}

	public final void setItems(Vector rows) {
		replaceItems(rows, true);
	}

	public final void replaceItems(Vector rows, boolean clearFirst) {
        if (clearFirst) 
            clear();
		setLocked(false);

        // Null rows are skipped, and each remaining row goes through addSorted.
        for (int i = 0; i < rows.size(); i++) {
            ListEntry entry;
            if ((entry = itemAt(rows, i)) != null) addSorted(entry);
		}

		setLocked(true);
	}

	public final ListEntry getSelectedItem() {
		return (ListEntry) super.getFocusedItem();
	}

	private static ListEntry itemAt(Vector list, int i) {
		return (ListEntry) list.elementAt(i);
	}

	/**
	 * Returns the given item itself when the list contains it. Otherwise it returns the first
	 * element that isSameAs the item. A null item, a null list or an empty list gives null.
	 */
	public static ListEntry findMatching(Vector list, ListEntry item) {
		ListEntry entry;
		if (item == null || list == null || list.isEmpty()) return null;
		if (list.contains(item)) return item;

		synchronized (list) {
            for (int i = 0; i < list.size(); i++)
                if ((entry = (ListEntry) list.elementAt(i)) != null && entry.isSameAs(item))
                    return entry;

            return null;
		}
	}

	public final ListEntry findItem(ListEntry item) {
		return findMatching(items, item);
	}

	private void applySelection(boolean selected) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
                ListEntry entry;
                if ((entry = itemAt(items, i)) != null && entry.isSelectable()) {
                    entry.setSelected(selected);
                }
            }
		}

		refreshLayout();
		endUpdate();
	}

	public final void selectAll() {
		applySelection(true);
	}

	public final void selectNone() {
		applySelection(false);
	}

	/**
	 * Counts checked items, not focused ones. The delete confirmation and deleteSelected use the
	 * same test.
	 */
	public final int countSelected() {
		int count = 0, i;

		synchronized (items) {
			for (i = 0; i < items.size(); i++) {
                ListEntry entry;
                if ((entry = itemAt(items, i)) != null && entry.isChecked()) 
                    count++;
			}
		}
		return count;
	}

	public final void deleteSelected() {
        (new Thread() {
			private final ChatListScreen screen;

			{
				screen = ChatListScreen.this;
			}

			// The checked items are copied under the items lock before any removal, so removing
			// them cannot shift the scan. The ListModel is opened once around the whole batch.
			public final void run() {
				screen.setLocked(false);
				screen.beginUpdate();
				screen.showStatus(Localizer.getString("Deleting"));

                Vector checkedItems = new Vector();
				synchronized (ChatListScreen.itemsOf(screen)) {
					ListEntry entry;
					for (int i = 0; i < ChatListScreen.itemsOfList(screen).size(); i++)
						if ((entry = getItemAt(itemsOfVector(screen), i)) != null && entry.isChecked())
							checkedItems.addElement(entry);
				}

				if (screen.listModel != null) 
                    screen.listModel.open();

                // Stops early when cancelled is set. Progress reads, for example, "Deleting (2/5)"
                // after the second of five items, with the prefix localized.
                for (int i = 0; i < checkedItems.size() && !screen.cancelled; i++) {
                    screen.removeItemAt((ListEntry) checkedItems.elementAt(i), true);
                    screen.showProgress((new StringBuffer()).append(Localizer.getString("Deleting")).append(" (").append(
                            i + 1).append("/").append(checkedItems.size()).append(")").toString());
                }

				if (screen.listModel != null)
                    screen.listModel.close();

				// Ends the update, relocks, leaves selection mode, then begins a new update.
				screen.endUpdate();
				screen.setLocked(true);
				screen.endSelection();
				screen.beginUpdate();
			}
		}).start();
	}

	public final PendingRequest getFilter() {
		// Created on first use, so callers of getFilter never see null.
		if (filter == null) filter = new PendingRequest();
		return filter;
	}

	public boolean isFilterable() {
		return true;
	}

	public final void applyFilter(String text) {
		// Strings are compared by reference, so an equal but distinct string still re-filters. A
		// change scrolls back to the top before every item is checked again.
		if (text == getFilter().text) return;
		getFilter().text = text;
		scrollTo(0);
		scrollPosition = 0;
		refreshItems();
		refreshState();
	}

	public final int getMatchCount() {
		return matchedItems.size();
	}

	public String getEmptyText() {
		// The default message is used after a cancellation or when emptyMessage is empty.
		if (cancelled || StringUtil.isEmpty(emptyMessage))
			return Localizer.getString("There is no item in this list.");
		else
			return StringUtil.nullToEmpty(emptyMessage);
	}

	public final void setListModel(ListModel model) {
		// Closes the old model before replacing it. A null argument simply detaches persistence.
		if (listModel != null) listModel.close();
		listModel = model;
	}

	/**
	 * Writes the row to the model (adding it to items), then sorts and filters it. The index from
	 * addRow is returned, or -1 without a model.
	 */
	public final int saveItem(ListEntry entry) {
		int index = addRow((RowData) entry, true);
		addSorted(entry);
		return index;
	}

	public final void loadRow(RowData row) {
		if (listModel != null) listModel.readRow(row);
	}

	public final int[] getRecordIds() {
		if (listModel != null) return listModel.recordIds();
        return null;
	}

	/**
	 * Returns the row's own index after deletion, or -1 without a model.
	 */
	public final int removeRow(RowData row) {
		if (listModel == null) return -1;
		listModel.deleteRow(row);
		return row.getIndex();
	}

	public final int addRow(RowData row, boolean addToItems) {
		if (listModel == null) return -1;
		int count = items.size();
		// A row with index 0 or below is appended as new. Otherwise it is rewritten, either inside
		// items or in the store only. The whole list is re-filtered only when the item count
		// changed.
		if (row.getIndex() <= 0)
			listModel.appendRow(row, items);
		else if (addToItems)
			listModel.writeRowInList(row, items);
		else
			listModel.writeRow(row);
		if (items.size() != count) refreshItems();
		return row.getIndex();
	}

	/**
	 * Returns without a model. With no record ids, the model is closed immediately.
	 */
	public void loadFromStore() {
		if (listModel == null) return;
		listModel.open();

        int ids[] = getRecordIds();
		if (ids == null) {
            listModel.close();
            return;
		}
		
        setLocked(false);
		for (int i = 0; i < ids.length; i++) {
            ListEntry entry = null;
			// A failing record is logged and skipped so that the remaining records still load.
			try {
                if ((entry = loadItem(ids[i])) != null) {
                    loadRow((RowData) entry);
                    addSorted(entry);
                }
			} catch (Exception e) {
				MORANGE.logMessage((new StringBuffer()).append("buildFromStore: ").append(e).toString());
			}
		}

        listModel.close();
        endUpdate();
        setLocked(true);
	}

	/**
	 * Returns null here, so loadFromStore adds no rows unless this method is overridden.
	 */
	public ListEntry loadItem(int index) {
		return null;
	}

	public final boolean handleItemCommand(Element element) {
        if (element == null) return false;

        if (element instanceof ListEntry) {
			onItemAction((ListEntry) element);
			return true;
		} else {
			return super.handleItemCommand(element);
		}
	}

    /**
     * Removes under the items lock; removeItem also trims matchedItems and refreshes the state.
     */
    public void removeItemAt(ListEntry entry, boolean notifyServers) {
		synchronized (items) {
			removeItem(entry);
		}
	}

	/**
	 * Empty hook. Both the open command and item actions end up here.
	 */
	public void onItemOpen(ListEntry entry) {
	}

    public void onItemAction(ListEntry entry) {
        onItemOpen(entry);
    }

	/**
	 * The empty text is centered. For example, with a clip width of 240, a text width of 100 and a
	 * margin of 20, x is (240-100-20)/2 = 60. The count is drawn as "(n)" ending 16 pixels from
	 * the right edge, vertically centered in the line at topY.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		g.setFont(font);
		if (matchedItems.isEmpty()) {
            g.setColor(0xcccccc);
            String s = getEmptyText();
            g.drawString(s, (g.getClipWidth() - font.stringWidth(s) - getMarginX()) / 2, (g.getClipHeight() - headerHeight - getLineHeight()) / 2, 0);
		}

        if (showCount && !matchedItems.isEmpty()) {
            String s = String.valueOf(matchedItems.size());
            int width = font.stringWidth(s);
            g.setColor(Colors.countColor);
            int x = g.getClipWidth() - width - font.stringWidth("()") - 16;
            int y = topY + (getLineHeight() - font.getHeight()) / 2;
            g.drawChar('(', x, y, 0);
            int textX = x + font.charWidth('(');
            g.drawString(s, textX, y, 0);
            textX += width;
            g.drawChar(')', textX, y, 0);
        }
	}

	/**
	 * These three accessors return the same items vector, so deleteSelected locks the very list it
	 * scans.
	 */
	public static Vector itemsOf(ChatListScreen screen) {
		return screen.items;
	}

	public static Vector itemsOfList(ChatListScreen screen) {
		return screen.items;
	}

	public static Vector itemsOfVector(ChatListScreen screen) {
		return screen.items;
	}

	public static ListEntry getItemAt(Vector list, int i) {
		return itemAt(list, i);
	}
}
