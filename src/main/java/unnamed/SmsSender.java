/*
 * SmsSender sends one message to a comma-separated list of numbers on its own thread and reports
 * the outcome. send parses a tab-separated query on behalf of a BrowserSession owner, while
 * configure only stores values for a Handler callback and a request id. With no recipients, the
 * contact picker is opened and onVector builds the list from mobile numbers. confirmSend then
 * either starts sending at once (noEdit) or opens a text box, whose submission appends the
 * signature and starts the thread. run sends to each number, waits for the last status message to
 * clear, then returns sent/unsent sets to the callback or loads one of the owner's follow-up URLs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class SmsSender implements Runnable, ViewListener, VectorCallback
{

	public BrowserSession owner;

	public String recipients;

	public String message;

	public boolean noEdit;

	public String signature;

	public String urlOnSuccess;

	public String urlOnFailure;

	public String urlAfter;

	public Handler callback;

	/**
	 * -1 means no pending callback request; run only answers when this is 0 or more.
	 */
	public int requestId;

	public SmsSender(BrowserSession owner)
	{
		this.requestId = -1;
		this.owner = owner;
	}

	public SmsSender()
	{
		this.requestId = -1;
	}

	public final void send(String qs)
	{
		Hashtable tags = new Hashtable();

		// The prefix is removed by length alone and not checked, so a query no longer than it is
		// dropped without effect.
		if (qs.length() <= "sendSMS?".length())
		{
			return;
		}
		StringUtil.parseKeyValues(qs.substring("sendSMS?".length()), tags, "\t");

		this.recipients = (String) tags.get("to");
		this.message = (String) tags.get("sms");
		this.noEdit = "1".equals(tags.get("noEdit"));
		this.signature = (String) tags.get("signature");
		this.urlOnSuccess = (String) tags.get("urlOnSuccess");
		this.urlOnFailure = (String) tags.get("urlOnFailure");
		this.urlAfter = (String) tags.get("urlAfter");

		pickContacts();
	}
	public final void configure(Handler callback, String recipients, String message,
			boolean noEdit, String signature, int requestId)
	{
		this.recipients = recipients;
		this.message = message;
		this.noEdit = noEdit;
		this.signature = signature;
		this.callback = callback;
		this.requestId = requestId;
	}
	private void pickContacts()
	{
		if (StringUtil.isEmpty(this.recipients))
		{
			ContactInterface picker = (ContactInterface) ServiceRegistry
					.get("ContactInterface");

			picker.pickContacts(this);
			return;
		}
		confirmSend();
	}
	private void confirmSend()
	{
		// Reached again after the picker, when none of the chosen contacts had a mobile number.
		if (StringUtil.isEmpty(this.recipients))
		{
			Config.instance.activeScreen.show(Localizer.getString("No recipients."), 1);
			return;
		}

		if (this.noEdit)
		{
			(new Thread(this)).start();
			return;
		}

		new TextEntryBox(Localizer.getString("Send SMS to") + " " + this.recipients,
				this.message, 1000, TextField.ANY, null).setListener(this);
	}
	public final void onVector(Vector items)
	{
		StringBuffer destBuffer = new StringBuffer();

		// Contacts without a mobile number are skipped, and the trailing comma is removed
		// afterwards.
		for (int i = 0; i < items.size(); i++)
		{
			Contact record = (Contact) items.elementAt(i);

			if (!StringUtil.isEmpty(record.getField(Contact.MOBILE)))
			{
				destBuffer.append(record.getField(Contact.MOBILE)).append(',');
			}
		}

		if (destBuffer.length() > 0)
		{
			destBuffer.deleteCharAt(destBuffer.length() - 1);
		}

		this.recipients = destBuffer.toString();
		confirmSend();
	}
	public final void onTextSubmitted(String text, Object modal)
	{
		// A null entry becomes an empty message, and a non-empty signature is joined to it with a
		// space.
		this.message = StringUtil.nullToEmpty(text);

		if (!StringUtil.isEmpty(this.signature))
		{
			this.message += " " + this.signature;
		}

		(new Thread(this)).start();
	}
	public final void run()
	{
		boolean success = false;
		Config progress = Config.instance.activeScreen;

		progress.setWaitMessage(Localizer.getString("Sending SMS to") + " "
				+ this.recipients);

		try
		{
			// Pauses 2 seconds before sending; an interruption just ends the pause early.
			Thread.sleep(2000L);
		}
		catch (Exception ex)
		{
		}

		StringBuffer sentBuf = new StringBuffer();
		StringBuffer unsentBuf = new StringBuffer();
		SelectionSet sentSet = new SelectionSet();
		SelectionSet unsentSet = new SelectionSet();
		PairMatcher messenger = SmsSupport.getMessenger();

		if (messenger != null)
		{
			LineTokenizer toks = new LineTokenizer(this.recipients, ",");

			while (toks.hasMoreElements())
			{
				String to = toks.nextToken();
				progress.setWaitMessage(Localizer.getString("Sending SMS to") + " " + to);
				// success keeps only the last recipient's result, and the URL branches below use
				// it. With numbers a and b, where a succeeds and b fails, urlOnFailure is the one
				// loaded.
				success = messenger.sendSms(to, this.message);

				if (success)
				{
					// When there is an owner, results go into comma-joined buffers for URL use;
					// otherwise, with a callback, they go into sets. The owner takes precedence.
					if (this.owner != null)
					{
						sentBuf.append(to).append(',');
					}
					else if (this.callback != null)
					{
						sentSet.add(to);
					}
				}
				else if (this.owner != null)
				{
					unsentBuf.append(to).append(',');
				}
				else if (this.callback != null)
				{
					unsentSet.add(to);
				}

				progress.dismiss();
				progress.show(Localizer.getString(success ? "SMS sent to"
						: "Could not send SMS to")
						+ " " + to + ".", 0);
			}
		}

		// Wait until the last status message has been shown
		while (progress.shownMessage != null)
		{
			try
			{
				Thread.sleep(200L);
			}
			catch (Exception ex)
			{
			}
		}

		// The callback answer takes priority over every URL, and the fields are reset afterwards
		// so a later run does not answer the same request again.
		if (this.callback != null && this.requestId >= 0)
		{
			SelectionSet result = new SelectionSet();

			result.put("sent", sentSet);
			result.put("unsent", unsentSet);

			this.callback.prepare();
			this.callback.response.id = this.requestId;
			this.callback.response.data[0] = result.toString();
			this.callback.run();

			this.callback = null;
			this.requestId = -1;
		}
		else if (!StringUtil.isEmpty(this.urlAfter))
		{
			// Trailing commas are removed before the lists are URL-encoded into the [SENT] and
			// [UNSENT] placeholders.
			if (sentBuf.length() > 0)
			{
				sentBuf.deleteCharAt(sentBuf.length() - 1);
			}

			if (unsentBuf.length() > 0)
			{
				unsentBuf.deleteCharAt(unsentBuf.length() - 1);
			}

			String sent = StringUtil.urlEncode(sentBuf.toString());
			String unsent = StringUtil.urlEncode(unsentBuf.toString());
			String urlAfterExpanded = StringUtil.replaceAll(StringUtil.replaceAll(
					this.urlAfter, "[SENT]", sent), "[UNSENT]", unsent);
			Page p = new Page();

			p.url = urlAfterExpanded;
			this.owner.processLines(this.owner.page, p, true);
		}
		else if (success && !StringUtil.isEmpty(this.urlOnSuccess))
		{
			Page p = new Page();

			p.url = this.urlOnSuccess;
			this.owner.processLines(this.owner.page, p, true);
		}
		else if (!success && !StringUtil.isEmpty(this.urlOnFailure))
		{
			Page p = new Page();

			p.url = this.urlOnFailure;
			this.owner.processLines(this.owner.page, p, true);
		}
	}
}
