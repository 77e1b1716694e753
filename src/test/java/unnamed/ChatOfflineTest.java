package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/** Text written while the phone is offline (the network went away) is kept and sent after the next login. */
public class ChatOfflineTest {
	static volatile boolean up = true;
	static final Vector sockets = new Vector();

	@Test
	public void sendsTextWrittenOfflineAfterTheNextLogin() throws Exception {
		final ServerSocket network = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket phone = network.accept();
						if (!up) {
							phone.close();
							continue;
						}
						Socket server = new Socket("127.0.0.1", Phone.port);
						sockets.addElement(phone);
						sockets.addElement(server);
						pump(phone.getInputStream(), server.getOutputStream());
						pump(server.getInputStream(), phone.getOutputStream());
					}
				} catch (Exception e) {
					// test over
				}
			}
		};
		t.setDaemon(true);
		t.start();
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123", "SvrI: socket://127.0.0.1:" + network.getLocalPort() });
		Phone.waitForPage(FeedScreen.class);
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		Phone.key(Phone.RIGHT);
		Phone.waitFor("bob online", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("bob | Online"); } });
		Phone.chooseRow("bob");
		Phone.waitForPage(ChatWindow.class);

		up = false;
		for (int i = 0; i < sockets.size(); i++) {
			((Socket) sockets.elementAt(i)).close();
		}
		Phone.waitFor("the network failure", new Phone.Check() { public boolean ok() { return Phone.alertText().startsWith("Unable to connect to server."); } });
		Phone.key(Phone.FIRE);
		up = true;
		Phone.menu("Send");
		ChatTest.subPick("Common Phrases");
		Phone.waitForPage(PickerForm.class);
		ChatTest.focusEntry("On my way.");
		Phone.key(Phone.FIRE);
		assertEquals("On my way.", ChatTest.action(bob, 0)[2]);
		Phone.screenshot("target/chat-offline.png");
		assertEquals(1, Phone.app().manager.loginState);
	}

	static void pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread() {
			public void run() {
				byte[] b = new byte[4096];
				try {
					for (int n; (n = in.read(b)) > 0;) {
						out.write(b, 0, n);
						out.flush();
					}
				} catch (Exception e) {
					// closed
				}
				try {
					out.close();
				} catch (Exception e) {
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
