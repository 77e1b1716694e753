/*
 * Receives a file offered by a chat contact and shows it as an item with actions and a progress
 * bar in the chat screen. On Accept, Resume or startTransfer, run works on its own thread: it
 * finds a save location, opens an output stream, then asks for one chunk at a time and waits on
 * lock until peerStatus and chunk are filled in and lock is notified. The commands vector is
 * rebuilt at each change of state and offered by pause. The save URL is kept in FileStore under a
 * key built from "FTR_" plus transferId, so an unfinished receive can resume, and it is deleted on
 * completion or cancel.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class IncomingFileTransfer implements DataCallback, CommandListener, Runnable, Updatable {
		public ChatEntry app;
		public String transferId, fileName;
		public int fileSize;
		private ListItem2 form;
		private ProgressBarItem progressBar;
		private Element actionsItem;
		private boolean resumable = false;
		/**
		 * Shared by all instances; commandAction tells them apart by reference, not by label.
		 */
		private static MenuCommand RESUME = new MenuCommand("Resume", 1, 1), DISMISS = new MenuCommand("Dismiss", 1, 1), OPEN = new MenuCommand("Open", 1, 1), ACCEPT = new MenuCommand("Accept", 1,1), REJECT = new MenuCommand("Reject", 1,2), STOP = new MenuCommand("Stop", 1, 1), BACK = new MenuCommand("Back", 1, 1000);
		/**
		 * The current menu, rewritten by both the UI thread and the worker, so every rewrite holds
		 * its monitor.
		 */
		private Vector commands = new Vector();
		/**
		 * Two-slot out-parameter: slot 0 is the Connection, and slot 1 is the existing length as
		 * an Integer after fetchFileInfo, or the URL string after resolveName and requestSave; it
		 * is also the monitor run waits on after requestSave.
		 */
		private Object result[] = new Object[2];
		private String resolvedUrl;
		/**
		 * Loop flag for run, cleared by wakeWaiter and by every failure status.
		 */
		private boolean running = false;
		public Object lock = new Object();
		/**
		 * Status of the reply to the last chunk request: 1 and 3 mean write the chunk; -1 marks a
		 * local cancel; 2, 4, 5, 6 and any other value end the loop with a message.
		 */
		public byte peerStatus = 0;
		public byte chunk[] = null;

		public IncomingFileTransfer(ChatEntry app, String transferId, String fileName, int fileSize, byte iconData[], boolean resumable) {
			this.resumable = resumable;
			this.app = app;
			this.transferId = transferId;
			this.fileName = fileName;
			this.fileSize = fileSize;

			form = new ListItem2(app.getOrOpenChat().itemScreen);
			form.setCallback(this);
			form.setTitleColor(0xCC00);
			form.showSeparator = false;

			Vector v = new Vector();
			form.setChildren(v);

			actionsItem = new ActionElement(app.getOrOpenChat().itemScreen, Localizer.getString("Actions"));
			v.addElement(actionsItem);

			progressBar = new ProgressBarItem(app.getOrOpenChat().itemScreen);
			progressBar.setAnimated(false);
			v.addElement(progressBar);

			synchronized(commands) {
				commands.removeAllElements();
				// A resumable offer already has a stored save URL, so it offers Resume and Stop
				// instead of Accept and Reject.
				if (resumable) {
					commands.addElement(RESUME);
					commands.addElement(STOP);
				} else {
					commands.addElement(ACCEPT);
					commands.addElement(REJECT);
				}
				commands.addElement(BACK);
			}

			String desc = fileName + " (" + StreamUtil.formatSize(fileSize) + " " + Localizer.getString("KB") + ")";
			form.setTitle((resumable ? Localizer.getString("Unfinished receiving") : Localizer.getString("Incoming file")) + ": "	+ desc);

			form.setRightSideText(TimeUtils.formatHourMinute(System.currentTimeMillis()));
			form.setUrl("url");
			form.setIntProperty("xMargin", 0);
			form.addAttributes(256);
			form.setImage(Resources.load(Resources.FILE));

			// The generic file icon stays unless the offer carried non-empty icon data.
			if (iconData != null && iconData.length > 0) {
				form.setImage(StreamUtil.scaleImage(ImageDecoder
						.decode(iconData), ChatAccount.getIconSize()));
			}

			app.getOrOpenChat().itemScreen.addItem(form);
			app.getOrOpenChat().setBusy(true);
			app.getOrOpenChat().onFileOffer(app.getJid(), form.getTitle(), true);

			postStatus((byte) 101);
		}

		/**
		 * Puts a TransferMessage with the item's current title and the given type into the chat;
		 * type 101 is posted on arrival and 100 when receiving starts or ends.
		 */
		private void postStatus(byte type) {
			TransferMessage message = new TransferMessage(app.getOrOpenChat()
					.getSession(), form.getTitle(), null,
					(byte) 1, System.currentTimeMillis());
			message.type = type;
			app.getOrOpenChat().showMessage(message);
		}

		public final void pause() {
			app.getOrOpenChat().itemScreen.showAlert(fileName, this, commands, 0);
		}

		/**
		 * Turns a name into the FileStore key, always used here with "FTR_" plus transferId.
		 */
		private static String storeKeyFor(String n) {
			return new NameEncoder().encode(n);
		}

		/**
		 * Afterwards the transfer is no longer listed and cannot be resumed, since the stored save
		 * URL is gone; nullToEmpty keeps the removal key non-null.
		 */
		private void cleanupTempFile() {
			ChatSession.getInstance().transfers.remove(StringUtil.nullToEmpty(transferId));
			FileStore.open(storeKeyFor("FTR_" + transferId)).delete();
		}

		/**
		 * When done is true, the item is removed and added back so it is placed afresh on the
		 * screen, and a type 100 message is posted.
		 */
		private void updateStatus(String text, boolean done, boolean enableActions) {
			form.markLayoutDirty();
			actionsItem.setEnabled(enableActions, false);
			form.setFullText(text);
			app.getOrOpenChat().itemScreen.onDone();

			if (done) {
				app.getOrOpenChat().itemScreen.removeItem(form);
				app.getOrOpenChat().itemScreen.addItem(form);
				postStatus((byte) 100);
			}
		}

		/**
		 * Sends a type 2 message holding transferId and the code: 1 when a fresh offer is
		 * accepted, 2 when it is rejected.
		 */
		private void sendControl(byte code) {
			Vector v = new Vector();
			v.addElement(transferId);
			v.addElement(new Byte(code));
			ChatSession.send((byte) 2, v, null);
		}

		public final void cancel() {
			cancelWithReason(Localizer.getString("Cancelled"));
			ChatSession.getInstance().unregister(transferId);
		}

		public final boolean isReady() {
			return progressBar.isDone();
		}

		/**
		 * Accept and Resume both start run on a new thread; Reject only tells the peer and leaves
		 * the offer dismissable.
		 */
		public final void commandAction(Command c, Displayable d) {
			if (c == DISMISS) {
				app.getOrOpenChat().itemScreen.removeItem(form);
			} else if (c == OPEN) {
				try {
					PlatformRequest.openUrl(resolvedUrl);
				} catch (Exception e) {
					MORANGE.logMessage("FTRO: " + resolvedUrl + " " + e);
				}
			} else if (c == ACCEPT) {
				new Thread(this).start();
			} else if (c == REJECT) {
				synchronized(commands) {
					commands.removeAllElements();
					commands.addElement(DISMISS);
					commands.addElement(BACK);
				}
				updateStatus(Localizer.getString("Cancelled"), false, true);
				sendControl((byte) 2);
			} else if (c == STOP) {
				// Unregistering first keeps later replies from reaching this transfer while it is
				// torn down.
				ChatSession.getInstance().unregister(transferId);
				cancelWithReason(Localizer.getString("Cancelled"));
				updateStatus(Localizer.getString("Cancelled"), false, true);

				synchronized(commands) {
					commands.removeAllElements();
					commands.addElement(DISMISS);
					commands.addElement(BACK);
				}
			} else if (c == RESUME) {
				new Thread(this).start();
			}
		}

		public final void connectionDropped() {
			// as a cancel does, so the woken worker stops without reporting a failure of its own
			peerStatus = -1;
			wakeWaiter();
			abortWith(-7, Localizer.getString("Connection dropped"));
		}

		/**
		 * Sets running false and notifies lock, which ends the worker's wait for a chunk.
		 */
		private void wakeWaiter() {
			synchronized(lock) {
				running = false;
				lock.notifyAll();
			}
		}

		/**
		 * The peerStatus of -1 makes the woken worker take the silent case of its switch; the
		 * stored URL is deleted, so the file cannot be resumed.
		 */
		public final void cancelWithReason(String reason) {
			peerStatus = -1;
			wakeWaiter();
			cleanupTempFile();
			form.secondaryImage = null;
			updateStatus(reason, false, false);
		}

		/**
		 * Upload-side callbacks do nothing for an incoming file; nextChunk returns null and
		 * sendChunk returns 0.
		 */
		public final void onFilePicked(FileEntry entry) {
		}

		public final byte[] nextChunk(int offset, int length, Object lock,
				int[] total) {
			return null;
		}

		public final void onUploadFilePicked(FileEntry entry) {
		}

		public final void onTransferDone(String url, String name, byte status) {
		}

		public final byte sendChunk(String key, String uploadId, String name, int size, int offset, byte[] data, Object lock) {
			return 0;
		}

		/**
		 * With an empty reason the code stands in the text, so abortWith(-2, null) shows the
		 * failure message followed by "(-2)".
		 */
		private void abortWith(int code, String reason) {
			synchronized(commands) {
				commands.removeAllElements();
				commands.addElement(DISMISS);
				commands.addElement(BACK);
			}
			form.secondaryImage = Resources.load(Resources.FAILED);
			updateStatus(Localizer.getString("Receiving failed") + ". (" + (StringUtil.isEmpty(reason) ? "" + code	: reason) + ")", true, false);
		}

		public final void run() {
			int position = 0;
			running = true;
			Connection connection = null;

			// A stored URL means a started receive: fetchFileInfo supplies its connection and the
			// length already written, which becomes the resume position.
			resolvedUrl = StringUtil.decodeUtf8(FileStore.read(storeKeyFor("FTR_" + transferId)));

			if (!StringUtil.isEmpty(resolvedUrl)) {
				FileConnectionSupport.getConnection().fetchFileInfo(resolvedUrl, result);

				// If the stored location can no longer be opened, the receive falls back to a
				// fresh location and starts at 0.
				if (result[0] == null) {
					resolvedUrl = null;
					result[0] = result[1] = null;
				} else {
					connection = (Connection)result[0];
					position = ((Integer)result[1]).intValue();
				}
			}

			if (StringUtil.isEmpty(resolvedUrl)) {
				FileConnectionSupport.getConnection().resolveName(fileName, result);
				// When no location can be resolved from the name, the user is asked, and this
				// thread waits on result until it is notified.
				if (result[0] == null || result[1] == null) {
					synchronized(result) {
						FileConnectionSupport.getConnection().requestSave(this, fileName, fileSize, result);
						try {
							result.wait();
						} catch (Exception e) {
						}
					}
				}

				connection = (Connection)result[0];
				resolvedUrl = (String)result[1];
			}

			// With no connection, for example when no save location was chosen, the thread ends
			// without changing the item.
			if (connection == null) {
				return;
			}

			synchronized(commands) {
				commands.removeAllElements();
				commands.addElement(STOP);
				commands.addElement(BACK);
			}

			form.setTitle(Localizer.getString("Incoming file") + ": " + fileName);
			updateStatus("", false, false);

			// Only a StreamConnection can be written to, so anything else fails with code -1.
			if (!(connection instanceof StreamConnection)) {
				MORANGE.logMessage("FTRR1: " + resolvedUrl + " " + transferId + " " + connection);
				abortWith(-1, null);
				try {
					if (connection != null) {
						connection.close();
					}
					return;
				} catch (Exception e3) {
					return;
				}
			}

			StreamConnection streamConnection = (StreamConnection)connection;
			DataOutputStream dos = null;
			try {
				// a resumed file is written on from what it already holds
				dos = position > 0 ? new DataOutputStream(((FileConnection) connection).openOutputStream(position)) : streamConnection.openDataOutputStream();
			} catch (Exception e) {
				MORANGE.logMessage("FTRR2: " + resolvedUrl + " " + transferId + " " + e);
				abortWith(-2, null);
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (Exception e1) {}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e1) {}
				return;
			}

			System.gc();
			// A tenth of the free heap after collection. For example, 150000 bytes free gives
			// chunks of 15000, 500000 free is capped at 20000, and a file of 8000 bytes caps it at
			// 8000.
			int freeMemory = (int)(Runtime.getRuntime().freeMemory() / 10L);

			if (freeMemory == 0) {
				abortWith(-3, Localizer.getString("Memory not enough."));
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (Exception e) {}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {}
				return;
			}

			int chunkSize = freeMemory > 20000 ? 20000 : freeMemory;
			if (chunkSize > fileSize) {
				chunkSize = fileSize;
			}
			// For a 50000-byte file resumed at 30000, 20000 bytes are left to request.
			int remainingSize = fileSize - position;

			// Layout changes are made with the screen unlocked and it is locked again afterwards,
			// here and in the loop.
			app.getOrOpenChat().itemScreen.setLocked(false);
			ProgressUpdater.updateProgress(progressBar, Localizer.getString("Receiving"), position, fileSize);

			form.setTitle(Localizer.getString("Incoming file") + ": " + fileName);
			postStatus((byte) 100);
			// Multiplying by 100L keeps the product a long, so large positions do not overflow an
			// int.
			progressBar.setProgress(StreamUtil.percentOf(position * 100L, fileSize));
			progressBar.setAnimated(true);
			form.markLayoutDirty();
			app.getOrOpenChat().itemScreen.setLocked(true);

			// The save URL is stored before any chunk is requested, so a receive that stops midway
			// can resume.
			FileStore.write(storeKeyFor("FTR_" + transferId), StringUtil.encodeUtf8(resolvedUrl));
			ChatSession.getInstance().transfers.put(transferId, this);

			// A resumed transfer was accepted earlier, so only a fresh one sends the accept code.
			if (!resumable) {
				sendControl((byte) 1);
			}

			form.secondaryImage = Resources.load(Resources.RECEIVING);

			while (running && remainingSize > 0) {
				// The last request shrinks to what is left: 5000 remaining with chunks of 20000
				// asks for 5000.
				if (remainingSize < chunkSize) {
					chunkSize = remainingSize;
				}

				// The request carries the account id, transferId, the byte offset and the length
				// wanted.
				Vector msg = new Vector();
				msg.addElement(new Integer(app.getId()));
				msg.addElement(transferId);
				msg.addElement(new Integer(position));
				msg.addElement(new Integer(chunkSize));

				// request the next chunk and wait until the reply sets peerStatus and chunk
				synchronized(lock) {
					// Sending inside the lock means a reply cannot notify before wait has released
					// it, so the wakeup cannot be lost.
					peerStatus = 0;
					chunk = null;
					ChatSession.send((byte) 4, msg, this);
					try {
						lock.wait();
					} catch (Exception e) {
					}
				}

				// For -1, running was already cleared by wakeWaiter, so the check below leaves the
				// loop without a further message.
				switch (peerStatus) {
				case -1:
				case 1:
				case 3:
				break;

				case 2: {
					updateStatus(Localizer.getString("Cancelled by peer"), true, false);
					running = false;
				}
				break;

				case 4: {
					abortWith(-5, null);
					running = false;
				}
				break;

				case 5: {
					abortWith(-6, null);
					running = false;
				}
				break;

				case 6: {
					abortWith(-7, Localizer.getString("Timed out"));
					running = false;
				}
				break;

				default: {
					MORANGE.logMessage("FTRR3: " + peerStatus);
					abortWith(-8, null);
					running = false;
				}
				}

				if (!running) {
					break;
				}

				try {
					dos.write(chunk);
				} catch (Exception e) {
					MORANGE.logMessage("FTRR4: " + resolvedUrl + " " + transferId + " " + e);
					abortWith(-9, null);
					break;
				}

				// The position advances by the bytes actually received, which may differ from the
				// length asked for.
				position += chunk.length;
				remainingSize -= chunk.length;
				chunk = null;
				app.getOrOpenChat().itemScreen.setLocked(false);
				form.markLayoutDirty();
				ProgressUpdater.updateProgress(progressBar, Localizer.getString("Receiving"), position, fileSize);
				progressBar.setProgress(StreamUtil.percentOf(position * 100L, fileSize));
				app.getOrOpenChat().itemScreen.setLocked(true);
			}

			app.getOrOpenChat().itemScreen.setLocked(false);
			form.markLayoutDirty();
			progressBar.setAnimated(false);
			app.getOrOpenChat().itemScreen.setLocked(true);

			// Only a complete file is marked done and has its stored URL deleted; an interrupted
			// one keeps it for a later Resume unless a cancel removed it.
			if (position == fileSize) {
				form.secondaryImage = Resources.load(Resources.DONE);
				updateStatus(Localizer.getString("Receiving completed"), true, true);
				cleanupTempFile();
			}

			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {}

			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {}

			// Open is offered only when every byte arrived.
			synchronized(commands) {
				commands.removeAllElements();
				if (position == fileSize) {
					commands.addElement(OPEN);
				}
				commands.addElement(DISMISS);
				commands.addElement(BACK);
			}
		}

		/**
		 * Starts the same worker that Accept starts, without waiting for the user.
		 */
		public final void startTransfer() {
			new Thread(this).start();
		}
	}
