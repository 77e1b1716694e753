/*
 * Offers a fixed list of common chat phrases for picking in a PickerForm, which reports the choice
 * to the given callback. The phrases are read line by line from a bundled text resource when the
 * class loads.
 */
package unnamed;

import java.util.Vector;

public final class ChatPhrase extends Smiley 
{
	private static Vector phrases = null;

	static 
	{
		phrases = StreamUtil.readLines("/chatCommonPhrases.txt");
	}
	
	public static boolean hasPhrases() 
	{
		if (phrases == null || phrases.isEmpty())
		{
			return false;
		}
		return true;
	}

	/**
	 * Call only when hasPhrases() is true; if phrases is null, the loop throws.
	 */
	public static void showPhrases(final ResultCallback callback) 
	{
        final Vector items = new Vector();

        for (int i = 0; i < phrases.size(); ++i) 
        {
            items.addElement(new ChatPhrase((String) phrases.elementAt(i)));
        }
        
        final PickerForm pickerForm; 

        pickerForm = new PickerForm(callback,
                Localizer.getString("Select a Phrase"), 
                items, 
                false,
                false, 
                -1, 
                false, 
                false);

        pickerForm.show();
	}

	private ChatPhrase(final String phrase) 
	{
		super(phrase, Resources.placeholderImage);
	}
}
