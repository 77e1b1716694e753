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
    private int savedCaretPos = -1;
    private Ticker ticker;
    public static String clipboard = null;

    public TextEntryBox(String paramString1, String paramString2, int paramInt)
    {
        this(paramString1, paramString2, paramInt, TextField.ANY);
    }

    public TextEntryBox(String paramString1, String paramString2, int paramInt1, int paramInt2)
    {
        this(paramString1, paramString2, paramInt1, paramInt2, (Object) null);
    }

    public TextEntryBox(String paramString1, String paramString2, int paramInt1, int paramInt2, Object paramObject)
    {
        super(paramString1, StringUtil.truncate(paramString2, paramInt1), paramInt1, paramInt2);
        title = paramString1;
        text = paramString2;
        maxSize = paramInt1;
        constraints = paramInt2;
        userData = paramObject;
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
        if ((paramInt2 & 65536) == 0)
            addCommand(copyCommand);
        if (!StringUtil.isEmpty(clipboard))
            addCommand(pasteCommand);
        addCommand(clearCommand);
        setCommandListener(this);
    }

    public final TextEntryBox setExtrasEnabled(boolean paramBoolean)
    {
        extrasEnabled = paramBoolean;
        if (paramBoolean)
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

    public final void commandAction(Command paramCommand, Displayable paramDisplayable)
    {
        if (paramCommand == okCommand)
        {
            ItemScreen localBaseScreen = StreamUtil.findScreen(previousDisplayable);
            if (localBaseScreen != null)
                localBaseScreen.setLocked(false);
            restoreDisplay();
            listener.onTextSubmitted(getString(), userData);
            if ((listener instanceof PostComposer))
                ((PostComposer) listener).finish();
            listener = null;
            if (localBaseScreen != null)
                localBaseScreen.setLocked(true);
            return;
        }
        if (paramCommand == backCommand)
        {
            restoreDisplay();
            return;
        }
        if (paramCommand == copyCommand)
        {
            if (StringUtil.isEmpty(getString()))
                return;
            clipboard = StringUtil.nullToEmpty(getString());
            if (!StringUtil.isEmpty(clipboard))
                addCommand(pasteCommand);
            return;
        }
        if (paramCommand == pasteCommand)
        {
            if (size() < getMaxSize())
                insertText(StringUtil.truncate(StringUtil.nullToEmpty(clipboard), getMaxSize() - size()), getCaretPosition());
            return;
        }
        if (paramCommand == clearCommand)
        {
            setString("");
            return;
        }
        if (paramCommand == smileysCommand)
        {
            savedCaretPos = getCaretPosition();
            Smiley.showPicker(this);
            return;
        }
        if (paramCommand == phrasesCommand)
        {
            savedCaretPos = getCaretPosition();
            ChatPhrase.showPhrases(this);
            return;
        }
    }

    private void insertText(String paramString, int paramInt)
    {
        String str1 = StringUtil.nullToEmpty(getString());
        if ((paramInt < 0) || (paramInt >= str1.length()))
            paramInt = str1.length();
        StringBuffer localStringBuffer;
        String str2;
        if (paramInt == str1.length())
        {
            localStringBuffer = new StringBuffer().append(str1);
            str2 = paramString;
        }
        else
        {
            localStringBuffer = new StringBuffer().append(str1.substring(0, paramInt)).append(paramString);
            str2 = str1.substring(paramInt);
        }
        setString(localStringBuffer.append(str2).toString());
    }

    public final void onResult(Vector paramVector)
    {
        if (paramVector.isEmpty())
            return;
        Smiley localSmiley = (Smiley) paramVector.elementAt(0);
        try
        {
            insertText(localSmiley.code, savedCaretPos);
            savedCaretPos = -1;
        }
        catch (Exception localException1)
        {
            MORANGE.logMessage(new StringBuffer().append("TTB1: ").append(localException1).toString());
            try
            {
                insert(localSmiley.code, size());
            }
            catch (Exception localException2)
            {
                MORANGE.logMessage(new StringBuffer().append("TTB2: ").append(localException2).toString());
            }
        }
    }

    public final synchronized void setTickerText(String paramString)
    {
        if (StringUtil.isEmpty(paramString))
        {
            ticker = null;
            super.setTicker(null);
            return;
        }
        if (ticker == null)
        {
            ticker = new Ticker(paramString);
            super.setTicker(ticker);
            return;
        }
        ticker.setString(paramString);
    }

    public final void setListener(ViewListener paramViewListener)
    {
        listener = paramViewListener;
        if (MORANGE.platformBridge != null)
            return;
        showAsCurrent();
    }

    private void showAsCurrent()
    {
        Displayable localDisplayable;
        localDisplayable = MORANGE.instance.display.getCurrent();
        if (localDisplayable == this)
            return;
        previousDisplayable = localDisplayable;
        if (previousDisplayable == Config.instance.displayable)
            previousDisplayable = Config.instance.activeScreen;
        MORANGE.instance.display.setCurrent(this);
    }

    private void restoreDisplay()
    {
        super.setTicker(null);
        ticker = null;
        if ((previousDisplayable instanceof Config))
        {
            Config.instance.show((Config) previousDisplayable, 0);
            MORANGE.instance.display.setCurrent((Displayable) Config.instance.displayable);
            if (MORANGE.platformBridge != null)
            {
            }
        }
        else
        {
            Display localDisplay;
            Object localObject;
            if ((previousDisplayable instanceof Displayable))
            {
                localDisplay = MORANGE.instance.display;
                localObject = previousDisplayable;
            }
            else
            {
                localDisplay = MORANGE.instance.display;
                localObject = (Displayable) Config.instance.displayable;
            }
            localDisplay.setCurrent((Displayable) localObject);
        }
        previousDisplayable = null;
    }
}
