package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The event feed (moeventfeed:ShowMain): the posts, post a status update (seen by a friend), Like and
 * Unlike, comment, open an item, Refresh and View More. The friend is bob, a protocol peer.
 */
public class FeedTest {
	/** The feed rows as "author | text | counters", one a line. */
	static String rows() throws Exception {
		return rows(true);
	}

	/** The list rows of the page (feed entries only, or all) as "title | line 1 | line 2", one a line. */
	static String rows(boolean feed) throws Exception {
		StringBuffer b = new StringBuffer();
		java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < items.size(); i++) {
			Object e = items.elementAt(i);
			if (e instanceof ListItem2 && (!feed || ((ListItem2) e).getPayload() instanceof CacheEntry)) {
				b.append(((ListItem2) e).getTitle()).append(" | ").append(block(e, "firstLineBlock")).append(" | ").append(block(e, "secondLineBlock")).append('\n');
			}
		}
		return b.toString();
	}

	/** Waits until every feed row shows its avatar: a row the feed adds or replaces takes the image its url names. */
	static void waitForAvatars() throws Exception {
		Phone.waitFor("every feed row's avatar", new Phone.Check() {
			public boolean ok() {
				java.util.Vector items = ((ItemScreen) Phone.page()).items;
				for (int i = 0; i < items.size(); i++) {
					Object e = items.elementAt(i);
					if (e instanceof ListItem2 && ((ListItem2) e).getPayload() instanceof CacheEntry && ((ListItem2) e).getImage() == Resources.BLANK) {
						return false;
					}
				}
				return true;
			}
		});
	}

	static String block(Object row, String name) throws Exception {
		java.lang.reflect.Field f = ListItem2.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((TextItem) f.get(row)).text;
	}

	static void waitForRow(final String row) throws Exception {
		Phone.waitFor("the feed row " + row, new Phone.Check() { public boolean ok() throws Exception { return rows().indexOf(row) >= 0; } });
	}

	/** Focuses the feed row whose text contains text and fires it: the menu of its commands opens. */
	static void chooseRow(String text) throws Exception {
		Phone.key(Phone.UP);
		for (int i = 0; i < 40 && !(Phone.page() instanceof FeedScreen && focusRow().indexOf(text) >= 0); i++) {
			Phone.key(Phone.DOWN);
		}
		assertTrue("no feed row " + text + " in\n" + rows(), focusRow().indexOf(text) >= 0);
		Phone.key(Phone.FIRE);
	}

	static String focusRow() throws Exception {
		Element e = ((ItemScreen) Phone.page()).getFocusedItem();
		return e instanceof ListItem2 && e.getPayload() instanceof CacheEntry ? ((ListItem2) e).getTitle() + " | " + block(e, "firstLineBlock") : "";
	}

	/** The peer asks for the feed (FEED 5, 20 entries) and returns the answer's bytes as text. */
	static String peerFeed(Phone.Peer peer) throws Exception {
		peer.send("feed", 30, 5, new Integer(20));
		DataInputStream in = (DataInputStream) peer.waitFor(30, 5)[1];
		byte[] rest = new byte[in.available()];
		in.readFully(rest);
		return new String(rest, "UTF-8");
	}

	@Test
	public void usesTheFeed() throws Exception {
		// 25 older posts of bob: the feed shows the 20 newest posts, View More the rest
		Phone.extraData = new String[25];
		for (int i = 1; i <= 25; i++) {
			Phone.extraData[i - 1] = "post\t" + (100 + i) + "\tbob\t" + (1600000000000L + i * 60000L) + "\t-\t-\tOld note " + i;
		}
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		HomeTest.waitForTabs();
		waitForRow("bob | Trying out the new phone client. | 0 likes, 0 comments");
		waitForRow("alice | Hello from Quillmoor! | 1 likes, 1 comments");
		assertEquals(20, count());
		assertTrue(rows().indexOf("Old note 8 |") >= 0 && rows().indexOf("Old note 7 |") < 0);
		Phone.choose("View More");
		Phone.waitFor("the older posts", new Phone.Check() { public boolean ok() throws Exception { return count() == 27; } });
		waitForRow("bob | Old note 1 |");
		Phone.screenshot("target/feed-more.png");
		for (int i = 0; i < 40; i++) {
			Phone.key(Phone.UP);
		}
		Phone.Peer bob = new Phone.Peer("bob", "bob123");

		// post a status update: it shows in alice's feed and reaches her friend bob
		Phone.choose("field:");
		Phone.type("Out for a walk");
		waitForRow("alice | Out for a walk | 0 likes, 0 comments");
		waitForAvatars();
		assertTrue(Phone.data().indexOf("\talice\t") > 0 && Phone.data().indexOf("-\t-\tOut for a walk") > 0);
		bob.waitFor(30, 21);
		assertTrue(peerFeed(bob).indexOf("Out for a walk") >= 0);
		Phone.screenshot("target/feed-posted.png");

		// Like, then Unlike bob's post
		chooseRow("bob | Trying out");
		Phone.menuChoose("Like");
		waitForRow("bob | Trying out the new phone client. | 1 likes, 0 comments");
		assertTrue(Phone.data().indexOf("post\t2\tbob\t1700003600000\talice\t") >= 0);
		chooseRow("bob | Trying out");
		Phone.menuChoose("Unlike");
		waitForRow("bob | Trying out the new phone client. | 0 likes, 0 comments");
		assertTrue(Phone.data().indexOf("post\t2\tbob\t1700003600000\t-\t") >= 0);

		// comment on it
		chooseRow("bob | Trying out");
		Phone.menuChoose("Comment");
		Phone.waitFor("the comment box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		((TextEntryBox) Phone.current()).setString("Enjoy it!");
		Phone.command("OK");
		waitForRow("bob | Trying out the new phone client. | 0 likes, 1 comments");
		assertTrue(Phone.data().indexOf("comment\t2\talice\t") > 0 && Phone.data().indexOf("\tEnjoy it!") > 0);

		// open the item: its page with the comment
		chooseRow("bob | Trying out");
		Phone.menuChoose("View");
		Phone.waitFor("the post's page", new Phone.Check() { public boolean ok() throws Exception { return rows(false).indexOf("alice | Enjoy it!") >= 0; } });
		assertEquals("Post", Phone.page().title);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(FeedScreen.class);

		// bob unlikes alice's first post: alice's feed shows it after Refresh
		bob.send("like", 29, 1, "moeventfeed:Like?id=1", new Byte((byte) 0));
		bob.waitFor(29, 1);
		Phone.menu("Refresh");
		waitForRow("alice | Hello from Quillmoor! | 0 likes, 1 comments");

		// the picture square > Choose Picture with a picture file over a packet's 65535 bytes: posted scaled down to fit.
		// Fire is held on Use File while the picture is scaled: no repeat piles up behind it, so one post is made
		java.io.File root = Phone.useFiles();
		java.awt.image.BufferedImage big = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.util.Random noise = new java.util.Random(1);
		for (int i = 0; i < 1600 * 1200; i++) {
			big.setRGB(i % 1600, i / 1600, noise.nextInt());
		}
		javax.imageio.ImageIO.write(big, "png", new java.io.File(root, "c/big.png"));
		for (int i = 0; i < 40; i++) {
			Phone.key(Phone.UP);
		}
		Phone.choose("FieldItem");
		Phone.menuChoose("Choose Picture");
		Phone.waitFor("big.png", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("big.png"); } });
		Phone.chooseRow("big.png");
		Phone.waitFor("the preview", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("Size: "); } });
		Phone.focusRow("Use File");
		Phone.hold(Phone.FIRE, "Use File taken", new Phone.Check() { public boolean ok() throws Exception { return Phone.keysTaken(Config.instance.getQueue()); } });
		Phone.waitFor("the picture post", new Phone.Check() { public boolean ok() throws Exception { return pictures() == 1; } });
		String image = Phone.data().replaceAll("(?s).*\talice\t\\d+\t-\t(post\\d+\\.png)\t.*", "$1");
		java.io.File posted = new java.io.File(Phone.dir, "data.txt.uploads/" + image);
		java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(posted);
		assertTrue(posted.length() + " bytes " + picture.getWidth() + "x" + picture.getHeight(), posted.length() <= 65535 && picture.getWidth() > 100 && picture.getHeight() == picture.getWidth() * 3 / 4);
		Phone.waitForPage(FeedScreen.class);
		assertTrue(Phone.current() instanceof javax.microedition.lcdui.Canvas);

		// the picture square > Take Picture > Capture posts the camera's 640x480 picture: the posting banner shows it
		// within the screen, and the feed each picture at the size it asks (48x48)
		for (int i = 0; i < 40; i++) {
			Phone.key(Phone.UP);
		}
		Phone.choose("FieldItem");
		Phone.menuChoose("Take Picture");
		Phone.waitFor("the viewfinder", new Phone.Check() { public boolean ok() { return "Camera".equals(Phone.current().getTitle()); } });
		final java.lang.reflect.Field banner = StatusBar.class.getDeclaredField("statusIcon");
		banner.setAccessible(true);
		final Object before = banner.get(StatusBar.INSTANCE);
		Phone.command("Capture");
		Phone.waitFor("the posting banner", new Phone.Check() { public boolean ok() throws Exception { return banner.get(StatusBar.INSTANCE) != null && banner.get(StatusBar.INSTANCE) != before; } });
		assertTrue(((javax.microedition.lcdui.Image) banner.get(StatusBar.INSTANCE)).getWidth() <= Config.width);
		Phone.waitFor("the camera post", new Phone.Check() { public boolean ok() throws Exception { return pictures() == 2; } });
		Phone.waitForPage(FeedScreen.class);
		Phone.waitFor("two pictures in the feed", new Phone.Check() {
			public boolean ok() {
				int n = 0;
				java.util.Vector items = ((ItemScreen) Phone.page()).items;
				for (int i = 0; i < items.size(); i++) {
					ListItem2 row = items.elementAt(i) instanceof ListItem2 ? (ListItem2) items.elementAt(i) : null;
					if (row != null && row.rightImageUrl != null && row.rightImageUrl.startsWith("upload/") && row.rightImage != null) {
						assertTrue(row.rightImage.getWidth() + "x" + row.rightImage.getHeight(), row.rightImage.getWidth() <= 48 && row.rightImage.getHeight() <= 48);
						n++;
					}
				}
				return n == 2;
			}
		});
		Phone.waitFor("each picture row's text left of its picture", new Phone.Check() {
			public boolean ok() throws Exception {
				java.util.Vector items = ((ItemScreen) Phone.page()).items;
				for (int i = 0; i < items.size(); i++) {
					ListItem2 row = items.elementAt(i) instanceof ListItem2 ? (ListItem2) items.elementAt(i) : null;
					if (row != null && row.rightImage != null && !textLeftOfPicture(row)) {
						return false;
					}
				}
				return true;
			}
		});
		Phone.screenshot("target/feed-pictures.png");

		// the feed's menu from the server (FEED 3): Post a Status opens its page
		Phone.menu("Post a Status");
		PageTest.waitForTitle("Post a Status");

		bob.close();
	}

	/** Whether every line of the row's text ends left of its picture (drawn 48 px wide, 4 px from the right edge). */
	static boolean textLeftOfPicture(ListItem2 row) throws Exception {
		java.lang.reflect.Field f = ListItem2.class.getDeclaredField("items");
		f.setAccessible(true);
		java.util.Vector parts = (java.util.Vector) f.get(row);
		int textX = 4 + Math.max(row.imageWidth, row.getImage().getWidth()) + 4;
		for (int i = 0; i < parts.size(); i++) {
			java.util.Vector lines = parts.elementAt(i) instanceof TextItem && ((TextItem) parts.elementAt(i)).hasContent() ? ((TextItem) parts.elementAt(i)).lines : null;
			for (int j = 0; lines != null && j < lines.size(); j++) {
				TextRenderer line = (TextRenderer) lines.elementAt(j);
				if (textX + line.x + line.width > row.width - 4 - 48) {
					return false;
				}
			}
		}
		return true;
	}

	/** The picture posts of alice in the server's data. */
	static int pictures() throws Exception {
		return Phone.data().split("\talice\t\\d+\t-\tpost\\d+\\.png\t", -1).length - 1;
	}

	static int count() throws Exception {
		String r = rows();
		int n = 0;
		for (int i = r.indexOf('\n'); i >= 0; i = r.indexOf('\n', i + 1)) {
			n++;
		}
		return n;
	}
}
