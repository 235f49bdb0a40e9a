/*
 * An IOException thrown when the rangefinder cannot be reached.
 */
package brireno.LaserRangefinder;

import java.io.IOException;

public class RangefinderNotConnectedException extends IOException
{
    public RangefinderNotConnectedException()
    {
	super();
    }
    public RangefinderNotConnectedException(String s)
    {
	super(s);
    }
}
