package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** IM accounts on the Friends tab: the list, add, edit, sign in, sign out, delete. */
public class ImAccountTest {
	static void waitForText(final String text) throws Exception {
		Phone.waitFor(text, new Phone.Check() { public boolean ok() { return Phone.pageText().contains(text); } });
	}

	/** Fills in the server's account form (the fields in order) and submits it, then goes back to the Friends tab. */
	static void submit(String[] values, String result) throws Exception {
		waitForText("field:");
		for (int i = 0; i < values.length; i++) {
			Phone.choose("field:");
			Phone.type(values[i]);
			Phone.key(Phone.DOWN);
		}
		Phone.choose("unnamed.ActionElement");
		waitForText(result);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(FriendsForm.class);
	}

	/** Up to the account row, fire: its menu. */
	static void openAccount() throws Exception {
		for (int i = 0; i < 30 && !Phone.focusRowText().startsWith("Add Account"); i++) {
			Phone.key(Phone.UP);
		}
		Phone.chooseRow("alice@gmail.com");
	}

	static void account(String action, String state) throws Exception {
		openAccount();
		Phone.menuChoose(action);
		FriendsListTest.waitForRow("alice@gmail.com | " + state);
	}

	@Test
	public void managesImAccounts() throws Exception {
		FriendsListTest.openFriends();
		Phone.chooseRow("Google Talk");
		submit(new String[] { "alice@gmail.com", "secret" }, "Google Talk account alice@gmail.com saved.");
		FriendsListTest.waitForRow("alice@gmail.com | Offline");
		assertTrue(Phone.data().contains("im\talice\t2\talice@gmail.com\tsecret\talice\n"));
		// an account without a picture shows its network's icon
		ChatAccount row = AccountsScreen.getInstance().findAccount((byte) 2, "alice@gmail.com");
		assertSame("the Google Talk icon", ChatAccount.getIcon((byte) 2, !row.isActive()), row.getIcon());

		account("Sign In", "Online");
		Phone.screenshot("target/im-accounts.png");
		account("Sign Out", "Offline");

		openAccount();
		Phone.menuChoose("Edit");
		waitForText("field:alice");
		Phone.choose("field:alice");
		Phone.type("Alice G");
		Phone.choose("unnamed.ActionElement");
		waitForText("Google Talk account alice@gmail.com saved.");
		assertTrue(Phone.data().contains("im\talice\t2\talice@gmail.com\tsecret\tAlice G\n"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(FriendsForm.class);

		openAccount();
		Phone.menuChoose("Delete");
		Phone.waitFor("the account gone", new Phone.Check() { public boolean ok() { return !Phone.rowsText().contains("alice@gmail.com"); } });
		Phone.waitFor("the account gone from the data", new Phone.Check() { public boolean ok() throws Exception { return !Phone.data().contains("im\talice"); } });
		assertFalse(Phone.rowsText().contains("alice@gmail.com"));
	}
}
