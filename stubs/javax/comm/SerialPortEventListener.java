/*
 * A replacement of the Java Communications API (javax.comm): receives serial port events.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
	void serialEvent(SerialPortEvent e);
}
