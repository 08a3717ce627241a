/*
 * Checks that CommandLineInterfaceFactory creates the given class through its public
 * (TelnetConnection, Host) constructor with the very objects passed to connect, and that a class
 * whose such constructor is not public is refused with NoSuchMethodException when the factory is
 * made.
 */
package com.vellanix.telnetj;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommandLineInterfaceFactoryTest {

	public static class SomeCli {
		static TelnetConnection telnet;
		static Host host;

		public SomeCli(TelnetConnection telnet, Host host) {
			SomeCli.telnet = telnet;
			SomeCli.host = host;
		}
	}

	public static class HiddenCli {
		HiddenCli(TelnetConnection telnet, Host host) {
		}
	}

	@Test
	public void connectBuildsTheInterfaceThroughItsPublicConstructor() throws Exception {
		TelnetConnection telnet = new TelnetConnection();
		Host host = new Host();
		InterfaceFactory factory = new CommandLineInterfaceFactory(SomeCli.class);
		factory.connect(telnet, host);
		assertSame(telnet, SomeCli.telnet);
		assertSame(host, SomeCli.host);

		assertThrows(NoSuchMethodException.class, () -> new CommandLineInterfaceFactory(HiddenCli.class));
	}
}
