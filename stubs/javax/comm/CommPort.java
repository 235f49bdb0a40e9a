/*
 * A replacement of the Java Communications API (javax.comm): an open port, handing on to
 * jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommPort
{
	final CommPortIdentifier identifier;
	final com.fazecast.jSerialComm.SerialPort port;

	CommPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort port)
	{
		this.identifier = identifier;
		this.port = port;
	}

	public InputStream getInputStream() throws IOException
	{
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return port.getOutputStream();
	}

	public String getName()
	{
		return identifier.getName();
	}

	public void close()
	{
		port.closePort();
		identifier.release();
	}
}
