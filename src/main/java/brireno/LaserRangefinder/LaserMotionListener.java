/*
 * Receives hand movement events, kept apart from the press listener.
 */
package brireno.LaserRangefinder;

import java.util.EventListener;

public interface LaserMotionListener extends EventListener
{
	void handDragged(LaserEvent e);
}
