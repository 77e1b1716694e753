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

	private static final Command searchCommand = new MenuCommand("Search", 1, ChatListScreen.backCommand.getPriority() - 100);

	public static final Object deleteConfirmToken = new Object();

	public Vector matchedItems = new Vector();

	public PendingRequest filter;

	public int sortOrder;

	public Command openAction;

	public Command newAction;

	public Command searchAction;

	public Command deleteAction;

	public Command selectAllAction;

	public Command selectNoneAction;

	public Command menuAction;

	public boolean allowDuplicates = false;

	public boolean showCount = true;

	public Object selectionMode;

	public ListModel listModel;

	private static final BrowserSession defaultRenderer = new BrowserSession();

	public ChatListScreen(String title, int i) {
		super(defaultRenderer);
		setTitle(title);
		filter = null;
		sortOrder = i;
		openAction = openCommand;
		newAction = newCommand;
		searchAction = searchCommand;
		deleteAction = deleteCommand;
		selectAllAction = selectAllCommand;
		selectNoneAction = selectNoneCommand;
		menuAction = backCommand;
	}

	private void setAllSelected(boolean selected) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
                ListEntry chatentry;
                if ((chatentry = itemAt(items, i)) != null && chatentry.isSelectable()) {
                    chatentry.selected = selected;
                }
			}
		}
		refreshLayout();
		endUpdate();
	}

	public final void setSelectionState(Object obj) {
		selectionMode = obj;
		setAllSelected(true);
		refreshLayout();
		endUpdate();
	}

	public final void lock() {
		selectionMode = null;
		setAllSelected(false);
		selectNone();
		refreshLayout();
		endUpdate();
	}

	public void commandAction(Command command, Displayable displayable) {
		ListEntry chatentry;
        MenuCommand menuCommand;
        beginUpdate();
		if (handleCommand(command, displayable)) return;
		if (command == openAction) {
            if ((chatentry = getSelectedItem())!= null) 
                onItemOpen(chatentry);

            return;
        }

		if (command == deleteAction) {
			if (selectionMode == null) {
                dispatchCommand(deleteAction);
                return;
			}

			if (countSelected() > 0) 
                showConfirm(Localizer.getString("Confirm to delete?"), 12, deleteConfirmToken);
            return;
		}

		if (command == menuAction) {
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

		switch ((menuCommand = (MenuCommand) command).kind) {
		case 2:
            if (menuCommand.payload == deleteConfirmToken) 
                deleteSelected();
			break;
		case 4:
            endUpdate();
            cancelled = true;

            Object val;
            if ((val = menuCommand.payload) == null)
                break;

            synchronized (val) {
                val.notifyAll();
            }

			break;

		default:
            break;
		}
	}

	public final Vector getMenuCommands() {
		Vector vector;
		addToList((vector = super.getMenuCommands()), menuAction);
		if (selectionMode != null) {
            addToList(vector, menuAction);
            addToList(vector, selectAllAction);
            addToList(vector, selectNoneAction);
            if (selectionMode == deleteAction) {
                addToList(vector, deleteAction);
                return vector;
            }
		} else {
            addToList(vector, newAction);
            if (!items.isEmpty()) {
                addToList(vector, searchAction);
                addToList(vector, deleteAction);
            }
            if (allowsSelection()) vector.removeElement(searchAction);
            if (getSelectedItem() != null) addToList(vector, openAction);
		}

		addExtraCommands(vector);
		vector.removeElement(refreshCommand);
		return vector;
	}

	public void onBack() {
		if (selectionMode != deleteAction || deleteAction == null) 
            super.backToParent();
        lock();
	}

	public final void updateSelection(ListEntry item) {
        if (item == null) return;

		boolean check;
        if (check = item.matchesFilter(filter)) {
            if (allowDuplicates || !matchedItems.contains(item)) matchedItems.addElement(item);
        } else {
            while (matchedItems.removeElement(item));
        }

		item.setFlags(check, false);
	}

    public void addSorted(ListEntry item) {
        StreamUtil.moveSorted(items, item, sortOrder, 0, items.size() - 1);
        updateSelection(item);
    }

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
		synchronized (matchedItems) {
			while (matchedItems.removeElement(element));
		}
		super.removeItem(element);
		refreshState();
	}

	public final void setItems(Vector vector) {
		replaceItems(vector, true);
	}

	public final void replaceItems(Vector vector, boolean clearFirst) {
        if (clearFirst) 
            clear();
		setLocked(false);

        for (int i = 0; i < vector.size(); i++) {
            ListEntry chatentry;
            if ((chatentry = itemAt(vector, i)) != null) addSorted(chatentry);
		}

		setLocked(true);
	}

	public final ListEntry getSelectedItem() {
		return (ListEntry) super.getFocusedItem();
	}

	private static ListEntry itemAt(Vector vector, int i) {
		return (ListEntry) vector.elementAt(i);
	}

	public static ListEntry findMatching(Vector vector, ListEntry item) {
		ListEntry chatentry1;
		if (item == null || vector == null || vector.isEmpty()) return null;
		if (vector.contains(item)) return item;

		synchronized (vector) {
            for (int i = 0; i < vector.size(); i++)
                if ((chatentry1 = (ListEntry) (ListEntry) vector.elementAt(i)) != null && chatentry1.isSameAs(item))
                    return chatentry1;

            return null;
		}
	}

	public final ListEntry findItem(ListEntry item) {
		return findMatching(items, item);
	}

	private void applySelection(boolean selected) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
                ListEntry chatentry;
                if ((chatentry = itemAt(items, i)) != null && chatentry.isSelectable()) {
                    chatentry.setSelected(selected);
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

	public final int countSelected() {
		int count = 0, i;

		synchronized (items) {
			for (i = 0; i < items.size(); i++) {
                ListEntry chatentry;
                if ((chatentry = itemAt(items, i)) != null && chatentry.isChecked()) 
                    count++;
			}
		}
		return count;
	}

	public final void deleteSelected() {
        (new Thread() {
			private final ChatListScreen chatlistscreen;

			{
				chatlistscreen = ChatListScreen.this;
			}

			public final void run() {
				chatlistscreen.setLocked(false);
				chatlistscreen.beginUpdate();
				chatlistscreen.showStatus(Localizer.getString("Deleting"));

                Vector checkedItems = new Vector();
				synchronized (ChatListScreen.itemsOf(chatlistscreen)) {
					ListEntry chatentry;
					for (int i = 0; i < ChatListScreen.itemsOfList(chatlistscreen).size(); i++)
						if ((chatentry = getItemAt(itemsOfVector(chatlistscreen), i)) != null && chatentry.isChecked())
							checkedItems.addElement(chatentry);
				}

				if (chatlistscreen.listModel != null) 
                    chatlistscreen.listModel.open();

                for (int i = 0; i < checkedItems.size() && !((ChatListScreen) chatlistscreen).cancelled; i++) {
                    chatlistscreen.removeItemAt((ListEntry) (ListEntry) checkedItems.elementAt(i), true);
                    chatlistscreen.showProgress((new StringBuffer()).append(Localizer.getString("Deleting")).append(" (").append(
                            i + 1).append("/").append(checkedItems.size()).append(")").toString());
                }

				if (chatlistscreen.listModel != null)
                    chatlistscreen.listModel.close();

				chatlistscreen.endUpdate();
				chatlistscreen.setLocked(true);
				chatlistscreen.lock();
				chatlistscreen.beginUpdate();
			}
		}).start();
	}

	public final PendingRequest getFilter() {
		if (filter == null) filter = new PendingRequest();
		return filter;
	}

	public boolean isFilterable() {
		return true;
	}

	public final void applyFilter(String s) {
		if (s == getFilter().text) return;
		getFilter().text = s;
		scrollTo(0);
		scrollPosition = 0;
		refreshItems();
		refreshState();
	}

	public final int getMatchCount() {
		return matchedItems.size();
	}

	public String getEmptyText() {
		if (cancelled || StringUtil.isEmpty(emptyMessage))
			return Localizer.getString("There is no item in this list.");
		else
			return StringUtil.nullToEmpty(emptyMessage);
	}

	public final void setListModel(ListModel listmodel) {
		if (listModel != null) listModel.close();
		listModel = listmodel;
	}

	public final int saveItem(ListEntry chatentry) {
		int i = addRow((RowData) chatentry, true);
		addSorted(chatentry);
		return i;
	}

	public final void notifyChange(RowData rowdata) {
		if (listModel != null) listModel.readRow(rowdata);
	}

	public final int[] getSelectedIndices() {
		if (listModel != null) return listModel.recordIds();
        return null;
	}

	public final int removeRow(RowData rowdata) {
		if (listModel == null) return -1;
		listModel.deleteRow(rowdata);
		return rowdata.getIndex();
	}

	public final int addRow(RowData rowdata, boolean flag) {
		if (listModel == null) return -1;
		int i = items.size();
		if (rowdata.getIndex() <= 0)
			listModel.appendRow(rowdata, items);
		else if (flag)
			listModel.writeRowInList(rowdata, items);
		else
			listModel.writeRow(rowdata);
		if (items.size() != i) refreshItems();
		return rowdata.getIndex();
	}

	public void onPause() {
		if (listModel == null) return;
		listModel.open();

        int indices[] = getSelectedIndices();
		if (indices == null) {
            listModel.close();
            return;
		}
		
        setLocked(false);
		for (int i = 0; i < indices.length; i++) {
			int j = indices[i];
            ListEntry chatentry = null;
			try {
                if ((chatentry = loadItem(j)) != null) {
                    notifyChange((RowData) chatentry);
                    addSorted(chatentry);
                }
			} catch (Exception e) {
				MORANGE.logMessage((new StringBuffer()).append("buildFromStore: ").append(e).toString());
			}
		}

        listModel.close();
        endUpdate();
        setLocked(true);
	}

	public ListEntry loadItem(int i) {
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

    public void removeItemAt(ListEntry chatentry, boolean flag) {
		synchronized (items) {
			removeItem((Element) chatentry);
		}
	}

	public void onItemOpen(ListEntry chatentry) {
	}

    public void onItemAction(ListEntry chatentry) {
        onItemOpen(chatentry);
    }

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
            int j = font.stringWidth(s);
            g.setColor(Colors.countColor);
            int k = g.getClipWidth() - j - font.stringWidth("()") - 16;
            int l = topY + (getLineHeight() - font.getHeight()) / 2;
            g.drawChar('(', k, l, 0);
            int i1 = k + font.charWidth('(');
            g.drawString(s, i1, l, 0);
            i1 += j;
            g.drawChar(')', i1, l, 0);
        }
	}

	public static Vector itemsOf(ChatListScreen chatlistscreen) {
		return chatlistscreen.items;
	}

	public static Vector itemsOfList(ChatListScreen chatlistscreen) {
		return chatlistscreen.items;
	}

	public static Vector itemsOfVector(ChatListScreen chatlistscreen) {
		return chatlistscreen.items;
	}

	public static ListEntry getItemAt(Vector vector, int i) {
		return itemAt(vector, i);
	}
}
