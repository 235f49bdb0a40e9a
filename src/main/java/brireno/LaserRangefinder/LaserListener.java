/*
 * Receives hand press, release and click events from the rangefinder.
 */
package brireno.LaserRangefinder;

import java.util.EventListener;

public interface LaserListener extends EventListener
{
	void handPressed(LaserEvent e);
	void handReleased(LaserEvent e);
	void handClicked(LaserEvent e);
}
