/*
 * Builds and dismantles a binary tree of listeners. addInternal wraps two non-null listeners in a
 * node whose a and b may themselves be nodes, and each event method calls a and then b.
 * removeInternal walks the tree by reference and rebuilds only the nodes above the removed
 * listener. A node built through one add overload holds only that interface's listeners, so
 * dispatching the other interface's event on it would fail its casts.
 */
package brireno.LaserRangefinder;

import java.util.EventListener;

/**
 * Chains laser listeners the way AWTEventMulticaster chains AWT listeners: add(null, l) gives l,
 * and adding a second listener gives one multicaster that passes every event on to both.
 */
public class LaserEventMulticaster implements LaserListener, LaserMotionListener
{
	/**
	 * Never null when built through addInternal, which returns the other argument instead of
	 * wrapping a null.
	 */
	protected final EventListener a, b;

	protected LaserEventMulticaster(EventListener a, EventListener b)
	{
		this.a = a;
		this.b = b;
	}

	public void handPressed(LaserEvent e)
	{
		((LaserListener) a).handPressed(e);
		((LaserListener) b).handPressed(e);
	}

	public void handReleased(LaserEvent e)
	{
		((LaserListener) a).handReleased(e);
		((LaserListener) b).handReleased(e);
	}

	public void handClicked(LaserEvent e)
	{
		((LaserListener) a).handClicked(e);
		((LaserListener) b).handClicked(e);
	}

	public void handDragged(LaserEvent e)
	{
		((LaserMotionListener) a).handDragged(e);
		((LaserMotionListener) b).handDragged(e);
	}

	public static LaserListener add(LaserListener a, LaserListener b)
	{
		return (LaserListener) addInternal(a, b);
	}

	public static LaserListener remove(LaserListener l, LaserListener oldl)
	{
		return (LaserListener) removeInternal(l, oldl);
	}

	public static LaserMotionListener add(LaserMotionListener a, LaserMotionListener b)
	{
		return (LaserMotionListener) addInternal(a, b);
	}

	public static LaserMotionListener remove(LaserMotionListener l, LaserMotionListener oldl)
	{
		return (LaserMotionListener) removeInternal(l, oldl);
	}

	protected static EventListener addInternal(EventListener a, EventListener b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		return new LaserEventMulticaster(a, b);
	}

	/**
	 * Takes oldl out of the chain l and leaves the other listeners.
	 */
	protected static EventListener removeInternal(EventListener l, EventListener oldl)
	{
		// Matching is by reference, not equals, and a null chain stays null.
		if (l == oldl || l == null)
			return null;
		if (l instanceof LaserEventMulticaster)
		{
			LaserEventMulticaster m = (LaserEventMulticaster) l;
			// A direct child matches, so its sibling replaces this node and the tree loses one
			// level.
			if (oldl == m.a)
				return m.b;
			if (oldl == m.b)
				return m.a;
			// Otherwise both subtrees are searched; if neither changes, oldl was absent and this
			// node is returned as it is.
			EventListener a2 = removeInternal(m.a, oldl);
			EventListener b2 = removeInternal(m.b, oldl);
			if (a2 == m.a && b2 == m.b)
				return m;
			return addInternal(a2, b2);
		}
		// A single listener that is not oldl is kept.
		return l;
	}
}
