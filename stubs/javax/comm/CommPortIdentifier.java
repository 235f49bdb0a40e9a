/*
 * A replacement of the Java Communications API (javax.comm), which no registry serves:
 * only the members that LaserDriver calls, handing the serial work on to jSerialComm.
 * The ports offered are jSerialComm's, or exactly the device paths listed, separated by ':',
 * in the system property javax.comm.ports (a pty such as a socat link is accepted).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;

	// one identifier per name, so that ownership outlives a single enumeration
	private static final Map<String, CommPortIdentifier> identifiers = new HashMap<>();

	private final String name;
	private boolean owned = false;

	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	public static synchronized Enumeration getPortIdentifiers()
	{
		Vector<CommPortIdentifier> ports = new Vector<>();
		String list = System.getProperty("javax.comm.ports");
		if (list == null)
		{
			for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
				ports.add(identifiers.computeIfAbsent(p.getSystemPortPath(), CommPortIdentifier::new));
		}
		else
		{
			for (String path : list.split(":"))
				if (!path.isEmpty())
					ports.add(identifiers.computeIfAbsent(path, CommPortIdentifier::new));
		}
		return ports.elements();
	}

	public int getPortType()
	{
		return PORT_SERIAL;
	}

	public String getName()
	{
		return name;
	}

	public synchronized boolean isCurrentlyOwned()
	{
		return owned;
	}

	/**
	 * Opens the port for real. Throws PortInUseException when this program owns it already or
	 * it can't be opened.
	 */
	public synchronized CommPort open(String appName, int timeout) throws PortInUseException
	{
		if (owned)
			throw new PortInUseException();
		com.fazecast.jSerialComm.SerialPort port;
		try
		{
			port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		} catch (RuntimeException e)
		{
			throw new PortInUseException();
		}
		if (!port.openPort())
			throw new PortInUseException();
		owned = true;
		return new SerialPort(this, port);
	}

	synchronized void release()
	{
		owned = false;
	}
}
