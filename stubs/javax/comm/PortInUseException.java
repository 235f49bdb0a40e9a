/*
 * A replacement of the Java Communications API (javax.comm): the port is owned already or
 * can't be opened.
 */
package javax.comm;

public class PortInUseException extends Exception
{
}
