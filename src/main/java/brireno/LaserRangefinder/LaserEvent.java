/*
 * Carries a hand position from the rangefinder as a mouse-style event, adding a hand number and a
 * HAND_* event type.
 */
package brireno.LaserRangefinder;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class LaserEvent extends MouseEvent
{
	public static final int HAND_CLICKED = 3001;
	public static final int HAND_PRESSED = 3002;
	public static final int HAND_RELEASED = 3003;
	public static final int HAND_DRAGGED = 3004;

	private int hand, type;

	/**
	 * Constructor
	 */
	public LaserEvent(int h, int eventType, long when, int x, int y)
	{
		// Every event is built as a button-1 MOUSE_DRAGGED with click count 1 and a fresh Frame as
		// source; the real kind is kept in type.
		super(new Frame(), MouseEvent.MOUSE_DRAGGED, when,
			InputEvent.BUTTON1_MASK,
			x, y, 1,false);

		hand = h;
		type = eventType;
	}

	public int getHand()
	{
		return hand;
	}

	/**
	 * Returns the HAND_* code passed in, not getID, which is always MOUSE_DRAGGED.
	 */
	public int getType()
	{
		return type;
	}

	public String toString()
	{
		return "[LaserEvent x=" + super.getX() +
					" y=" + super.getY() +
					" hand=" + getHand() +
					" type=" + getType() +
					"]";
	}
}
