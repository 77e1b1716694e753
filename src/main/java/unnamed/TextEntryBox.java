/*
 * Full-screen LCDUI text editor that takes over the display, hands the entered text to a
 * ViewListener and returns to whatever was showing before. setListener records the listener and,
 * unless a platform bridge exists, makes this box current while remembering the previous
 * displayable. OK and Back both return through restoreDisplay. A static clipboard shared by every
 * box backs Copy and Paste. The smiley and phrase pickers report back through onResult, which
 * inserts at the caret position saved when the picker opened.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class TextEntryBox extends TextBox implements CommandListener, ResultCallback
{

    public Command okCommand, backCommand, copyCommand, pasteCommand, clearCommand, smileysCommand, phrasesCommand;
    public Object previousDisplayable;
    public ViewListener listener;
    public Object userData;
    public boolean extrasEnabled;
    private String title;
    private String text;
    private int maxSize, constraints;
    /**
     * -1 means no saved position; insertText then appends at the end.
     */
    private int savedCaretPos = -1;
    private Ticker ticker;
    /**
     * Shared by all boxes; Paste is offered only when this holds text at construction or after a
     * Copy in the same box.
     */
    public static String clipboard = null;

    public TextEntryBox(String title, String text, int maxSize)
    {
        this(title, text, maxSize, TextField.ANY);
    }

    public TextEntryBox(String title, String text, int maxSize, int constraints)
    {
        this(title, text, maxSize, constraints, null);
    }

    public TextEntryBox(String title, String text, int maxSize, int constraints, Object userData)
    {
        // TextBox rejects initial text longer than its capacity, so the shown text is cut to
        // maxSize while the text field keeps the uncut value.
        super(title, StringUtil.truncate(text, maxSize), maxSize, constraints);
        this.title = title;
        this.text = text;
        this.maxSize = maxSize;
        this.constraints = constraints;
        this.userData = userData;
        okCommand = new MenuCommand("OK", Command.OK, 0);
        smileysCommand = new MenuCommand("Smileys", Command.SCREEN, 1);
        phrasesCommand = new MenuCommand("Common Phrases", Command.SCREEN, 2);
        copyCommand = new MenuCommand("Copy", Command.SCREEN, 3);
        pasteCommand = new MenuCommand("Paste", Command.SCREEN, 4);
        clearCommand = new MenuCommand("Clear", Command.SCREEN, 5);
        backCommand = new MenuCommand("Back", Command.SCREEN, 6);
        addCommand(okCommand);
        addCommand(backCommand);
        // no copying out of password fields
        if ((constraints & TextField.PASSWORD) == 0)
            addCommand(copyCommand);
        if (!StringUtil.isEmpty(clipboard))
            addCommand(pasteCommand);
        addCommand(clearCommand);
        setCommandListener(this);
    }

    public final TextEntryBox setExtrasEnabled(boolean enabled)
    {
        extrasEnabled = enabled;
        if (enabled)
        {
            addCommand(smileysCommand);
            if (ChatPhrase.hasPhrases())
                addCommand(phrasesCommand);
        }
        else
        {
            removeCommand(smileysCommand);
            removeCommand(phrasesCommand);
        }
        return this;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            // When the previous screen is found, it stays unlocked while the display is restored
            // and the listener runs, then is locked again. listener must be set before OK is
            // pressed.
            ItemScreen screen = StreamUtil.findScreen(previousDisplayable);
            if (screen != null)
                screen.setLocked(false);
            restoreDisplay();
            listener.onTextSubmitted(getString(), userData);
            if ((listener instanceof PostComposer))
                ((PostComposer) listener).finish();
            listener = null;
            if (screen != null)
                screen.setLocked(true);
            return;
        }
        if (command == backCommand)
        {
            restoreDisplay();
            return;
        }
        if (command == copyCommand)
        {
            // Copying an empty box leaves the clipboard unchanged.
            if (StringUtil.isEmpty(getString()))
                return;
            clipboard = StringUtil.nullToEmpty(getString());
            if (!StringUtil.isEmpty(clipboard))
                addCommand(pasteCommand);
            return;
        }
        if (command == pasteCommand)
        {
            // Only the room left is filled: with maxSize 10 and 7 characters present, the
            // clipboard text is cut to 3 characters and inserted at the caret.
            if (size() < getMaxSize())
                insertText(StringUtil.truncate(StringUtil.nullToEmpty(clipboard), getMaxSize() - size()), getCaretPosition());
            return;
        }
        if (command == clearCommand)
        {
            setString("");
            return;
        }
        if (command == smileysCommand)
        {
            // The caret is saved before the picker covers the box so onResult can insert where the
            // user was typing.
            savedCaretPos = getCaretPosition();
            Smiley.showPicker(this);
            return;
        }
        if (command == phrasesCommand)
        {
            savedCaretPos = getCaretPosition();
            ChatPhrase.showPhrases(this);
            return;
        }
    }

    /**
     * Rebuilds the whole string and sets it. Any out-of-range position, including the -1 sentinel,
     * appends: for "abcd" and "X", position 2 gives "abXcd", while 4 or -1 give "abcdX". setString
     * throws when the result exceeds the box capacity.
     */
    private void insertText(String insertion, int position)
    {
        String current = StringUtil.nullToEmpty(getString());
        if ((position < 0) || (position >= current.length()))
            position = current.length();
        StringBuffer buffer;
        String tail;
        if (position == current.length())
        {
            buffer = new StringBuffer().append(current);
            tail = insertion;
        }
        else
        {
            buffer = new StringBuffer().append(current.substring(0, position)).append(insertion);
            tail = current.substring(position);
        }
        setString(buffer.append(tail).toString());
    }

    public final void onResult(Vector items)
    {
        // Only the first returned item is used, cast to Smiley.
        if (items.isEmpty())
            return;
        Smiley smiley = (Smiley) items.elementAt(0);
        try
        {
            insertText(smiley.code, savedCaretPos);
            savedCaretPos = -1;
        }
        catch (Exception e)
        {
            // If inserting at the saved caret fails, the text is appended with TextBox.insert
            // instead, and each failure is logged.
            MORANGE.logMessage(new StringBuffer().append("TTB1: ").append(e).toString());
            try
            {
                insert(smiley.code, size());
            }
            catch (Exception appendError)
            {
                MORANGE.logMessage(new StringBuffer().append("TTB2: ").append(appendError).toString());
            }
        }
    }

    /**
     * Empty text removes the ticker; the first non-empty text creates one, and later texts update
     * it in place.
     */
    public final synchronized void setTickerText(String text)
    {
        if (StringUtil.isEmpty(text))
        {
            ticker = null;
            super.setTicker(null);
            return;
        }
        if (ticker == null)
        {
            ticker = new Ticker(text);
            super.setTicker(ticker);
            return;
        }
        ticker.setString(text);
    }

    public final void setListener(ViewListener listener)
    {
        this.listener = listener;
        // With a platform bridge the box is not made current here, and previousDisplayable is left
        // unchanged.
        if (MORANGE.platformBridge != null)
            return;
        showAsCurrent();
    }

    /**
     * Showing again while already current keeps the earlier previous displayable. When the
     * previous one is the Config canvas, the active Config screen is stored instead, so
     * restoreDisplay can reopen that screen.
     */
    private void showAsCurrent()
    {
        Displayable current;
        current = MORANGE.instance.display.getCurrent();
        if (current == this)
            return;
        previousDisplayable = current;
        if (previousDisplayable == Config.instance.displayable)
            previousDisplayable = Config.instance.activeScreen;
        MORANGE.instance.display.setCurrent(this);
    }

    private void restoreDisplay()
    {
        super.setTicker(null);
        ticker = null;
        // A Config screen is reopened and the canvas made current; a Displayable is restored
        // directly; anything else, null included, falls back to the Config canvas.
        if ((previousDisplayable instanceof Config))
        {
            Config.instance.show((Config) previousDisplayable, 0);
            MORANGE.instance.display.setCurrent(Config.instance.displayable);
            if (MORANGE.platformBridge != null)
            {
            }
        }
        else
        {
            Display display;
            Object next;
            if ((previousDisplayable instanceof Displayable))
            {
                display = MORANGE.instance.display;
                next = previousDisplayable;
            }
            else
            {
                display = MORANGE.instance.display;
                next = Config.instance.displayable;
            }
            display.setCurrent((Displayable) next);
        }
        // Cleared so the next showAsCurrent records a fresh previous displayable.
        previousDisplayable = null;
    }
}
