/* Stand-in for JSR-120 (WMA): MicroEmulator 2.0.4's ConnectorImpl opens "<scheme>://..." through the class
 * org.microemu.cldc.<scheme>.Connection (a ClosedConnection); this one serves "sms://". */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
	public javax.microedition.io.Connection open(String name) throws IOException {
		return new SmsConnection(name);
	}
}
