/*
 * Builds and drives a single add-friend screen with three parts: an input for a friend's PIN and
 * an Add button, the user's own PIN shown as a copyable line with a hint, and a Find People
 * button. getInstance creates the screen on first use. The constructor adds the items in display
 * order and then calls refreshPin, which can be called again later to re-read the own PIN.
 * handleItemCommand sends each activated item to copying, adding a friend or a URL command.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AddFriendScreen extends ItemScreen 
{
    private PostComposer composer;
    private ListItem2 addButton;
    private SeparatorItem separator;
    private TextItem hintText;
    private TextItem pinInput;
    private ListItem2 findButton;
    
	// Singleton
	private static AddFriendScreen instance;
	
	private AddFriendScreen() 
	{
		super(Localizer.getString("Add Friend"), null, false);
		
		// The constructor stores itself here, and getInstance returns this field rather than the
		// result of new.
		AddFriendScreen.instance = this;
		
		setLocked(false);
		
        addItem(new TextField(this, "", -1, true, (byte) 1).setReadOnly(true));
        
        composer = new PostComposer(this, null, null, null, -1, 200, 0, false, -1);
        composer.setTitle(Localizer.getString("Enter Your Friend's PIN"));
        addItem(composer);

        addButton = new ListItem2(this);
        addButton.setTitle(Localizer.getString("Add Friend"));
        addButton.addAttributes(2);
        addButton.setStyle("U");
        addItem(addButton);

        separator = addSeparator();
        separator.setVisible(false);

        hintText = addText(Localizer.getString("Ask your friends to add you by your PIN:"), 0);
        hintText.setVisible(false);
        
        // Starts empty and hidden; refreshPin fills it with the own PIN and shows it only when
        // that PIN is non-empty.
        pinInput = addText("", 18);
        pinInput.setStyle("U");
        pinInput.setVisible(false);
		pinInput.setFlags(512);

        addItem(new TextField(this, "", -1, true, (byte) 2).setReadOnly(true));
        
        findButton = new ListItem2(this);
        findButton.setTitle(Localizer.getString("Find People"));
        findButton.addAttributes(2);
        findButton.setStyle("U");
        addItem(findButton);
		
		// Called while the screen is still unlocked; refreshPin unlocks and relocks by itself, so
		// the screen ends locked either way.
		refreshPin();
		
		setLocked(true);
	}

	/**
	 * Synchronized, so two threads calling at the same moment cannot both build a screen.
	 */
	public static synchronized AddFriendScreen getInstance()
	{
		if (AddFriendScreen.instance == null)
		{
			new AddFriendScreen();
		}
		return AddFriendScreen.instance;
	}

	public final void refreshPin() 
	{
	    setLocked(false);
	    
        // With no own entry yet, pin stays null and the whole own-PIN group stays hidden.
        final ChatEntry self = FriendManager.getInstance().self;
        
        final String pin = self == null ? null : self.contact.getStr((byte) 4);
        
        final boolean noPin = StringUtil.isEmpty(pin);
        
        pinInput.setText(pin);
  
        // The separator, hint and PIN line are shown or hidden together. For example, an empty PIN
        // hides all three, while the Add and Find items stay visible.
        separator.setVisible(!noPin);
        
        pinInput.setVisible(!noPin);
        hintText.setVisible(!noPin);

        setLocked(true);
	}

	public final void onBack()
	{
		super.backToParent();
	}
	
    public final boolean handleItemCommand(final Element item) 
    {
        if (item == pinInput) 
        {
            final MenuCommand copyCommand = new MenuCommand(0, "Copy", 1, 1, null);
            final MenuCommand cancelCommand = new MenuCommand(0, "Cancel", 1, 3, null);

            final Vector commands = new Vector();

            commands.addElement(copyCommand);
            commands.addElement(cancelCommand);

            // The text is captured when the menu opens, so Copy puts that text on the clipboard
            // even if refreshPin changes the item in the meantime.
            final String text = pinInput.text;
            showMenu(
            		"", new CommandListener() {
						final private MenuCommand copy;
						final private String savedText;
						final private MenuCommand cancel;
						{
                    		this.copy = copyCommand;
                           this.savedText = text;
                           this.cancel = cancelCommand;
						}
						
						// Only Copy acts; Cancel and any other command do nothing here.
						public final void commandAction(Command command, Displayable unused) {
						    if (command == copy)
                            {
                                TextEntryBox.clipboard = savedText;
                            }
                        }
                    }, commands, 0);

            return true;
        }

        if (item == addButton)
        {
        	final String pin = composer.getText();

        	// An empty input sends nothing, yet the click still counts as handled.
        	if (!StringUtil.isEmpty(pin))
        	{
        		FriendManager.getInstance().addFriend(pin);
        	}

            return true;

        }

        if (item == findButton)
        {
        	ItemScreen.dispatchUrlCommand("moapp:mochat:" + "SearchForFriends");
            return true;
        }
        
        // Items other than these three are left to the caller.
        return false;
    }
}
