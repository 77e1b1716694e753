package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

// List page (entries as rows, or as bare icons) to pick one entry (or check several) from a list of FriendEntry rows; the choice goes to a ResultCallback.
public final class PickerForm extends ItemScreen {
    private final ResultCallback callback;
    public final boolean multiSelect;
    private final boolean keepOpen;
    private final Command doneCommand;
    // the phone screen (a text box) the picker was opened over: closing the picker returns to it
    private Displayable shownOver;

    public PickerForm(ResultCallback callback, String title, Vector entries,
            boolean keepOpen, boolean multiSelect, int focusIndex,
            boolean sorted, boolean iconsOnly) {
        super(title, null, false);
        this.callback = callback;
        this.multiSelect = multiSelect;
        this.keepOpen = keepOpen;
        doneCommand = new MenuCommand(Localizer.getString("Done"), Command.OK, 1);
        setLocked(false);
        Vector list = entries;
        if (sorted) {
            list = new Vector();
            for (int i = 0; i < entries.size(); i++) {
                FriendEntry entry = (FriendEntry) entries.elementAt(i);
                int pos = 0;
                while (pos < list.size() && StringUtil.compareIgnoreCase(
                        ((FriendEntry) list.elementAt(pos)).getLine(0),
                        entry.getLine(0)) <= 0) {
                    pos++;
                }
                list.insertElementAt(entry, pos);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            FriendEntry entry = (FriendEntry) list.elementAt(i);
            entry.screen = this;
            entry.iconOnly = iconsOnly;
            addItem(entry);
        }
        if (focusIndex >= 0 && focusIndex < list.size()) {
            setFocusedIndex(focusIndex);
        }
        setLocked(true);
    }

    public final void show() {
        Displayable current = Main.MORANGE.instance.display.getCurrent();
        shownOver = current == Config.instance.displayable ? null : current;
        super.show();
    }

    private void close() {
        backToParent();
        if (shownOver != null) {
            Main.MORANGE.instance.display.setCurrent(shownOver);
        }
    }

    public final void onBack() {
        close();
    }

    public final Vector getMenuCommands() {
        Vector commands = super.getMenuCommands();
        if (multiSelect) {
            addToList(commands, doneCommand);
        }
        addToList(commands, ItemScreen.backCommand);
        return commands;
    }

    public final boolean handleItemCommand(Element element) {
        if (!(element instanceof FriendEntry)) {
            return super.handleItemCommand(element);
        }
        FriendEntry entry = (FriendEntry) element;
        if (multiSelect) {
            entry.setChecked(!entry.isChecked());
            requestRepaint();
            return true;
        }
        Vector result = new Vector();
        result.addElement(entry);
        finish(result);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == doneCommand) {
            Vector result = new Vector();
            for (int i = 0; i < items.size(); i++) {
                result.addElement(items.elementAt(i));
            }
            finish(result);
        } else if (command == ItemScreen.backCommand) {
            close();
        } else {
            super.commandAction(command, displayable);
        }
    }

    private void finish(Vector result) {
        if (!keepOpen) {
            close();
        }
        callback.onResult(result);
    }
}
