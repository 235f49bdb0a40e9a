/*
 * Runs a demo window that draws a coloured dot for each of up to four hands tracked by the
 * rangefinder. The constructor creates the driver, registers the inner panel for hand events,
 * builds the window and starts a thread that repaints it every 66 ms. handDragged stores each
 * hand's latest position in shared arrays, and paint reads those arrays to draw. Positions arrive
 * on a 0 to 1000 scale and are stretched to the panel's current size at paint time.
 */
package brireno.LaserRangefinder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SampleApplication extends JFrame
{
	DisplayPanel displayPanel;
	private RenderingHints hints;
	LaserDriver laserDriver = null;
	private boolean mShown=false;
	
	/**
	 * Static nested class, so it keeps its own reference to the outer window to reach the
	 * rendering hints.
	 */
	private static class DisplayPanel extends JPanel implements LaserListener, LaserMotionListener
	{
		private final SampleApplication app;
		
		int[] x, y;
		Color[] colors;
		Ellipse2D circle;
		
		//////////////// DRAWING ROUTINES ///////////////////////////////////////////////////////////////
		
		public void handPressed(LaserEvent e)
		{
		}
		public void handReleased(LaserEvent e)
		{	
		}
		public void handClicked(LaserEvent e)
		{
		}
		public void handDragged(LaserEvent e)
		{// remember the position of this hand
			// Hand numbers are 1-based and the arrays hold four slots, so hands 1 to 4 map to
			// indexes 0 to 3; any other hand number throws ArrayIndexOutOfBoundsException.
			x[(e.getHand() - 1)] = e.getX();
			y[(e.getHand() - 1)] = e.getY();
		}
		
    	public void paint(Graphics g)
		{
			super.paint(g);	
			
			// Each hand is a circle shrinking by 2 pixels per index: hand 1 is 20 pixels wide,
			// hand 4 is 14.
			for (int i = 0; i < 4; i++)
			{
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHints(app.hints);
	
				g2.setColor(colors[i]);
				// The scaled point is the circle's top-left corner, not its centre; on a
				// 400-pixel-wide panel x = 500 gives 400 * 0.5 = 200.
				circle.setFrame(getWidth() * (x[i] / 1000.0f), getHeight() * (y[i] / 1000.0f), 20.0f - (2 * i), 20.0f - (2 * i));
				g2.fill(circle);	
			}
		}
    	
		DisplayPanel(SampleApplication app)
		{
			this.app = app;
	    	x = new int[4];
			y = new int[4];
			// Hand 1 is black, 2 red, 3 green and 4 blue; untouched hands stay at position 0,0.
			colors = new Color[]{Color.black, Color.red, Color.green, Color.blue};
	    	circle = new Ellipse2D.Float(0, 0, 20, 20);
		}
	}	
	
	public static void main(String[] args)
	{
	    new SampleApplication();
	}

	/**
	 * We use a secondary thread to drive the animation timing
	 */
	class AnimationTimer implements Runnable
	{		
	    int sleepTime = 33;  // sleep time in ms
		boolean running = true;
		
	    public AnimationTimer(int millis)
	    {
			sleepTime = millis;
	    }
	
	    /**
	     * The loop runs for the life of the process, as running is never cleared here;
	     * thisWindowClosing ends it through System.exit.
	     */
	    public void run()
	    {
	    	while (running)
	    	{
	    		repaint();
		    	try
		    	{
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {}
	    	}
	    }
	}
	
	
	//////////////// CONSTRUCTOR ///////////////////////////////////////////////////////////////

    public SampleApplication() 
	{
    	displayPanel = new DisplayPanel(this);
    	
        try {
            // The panel must exist before this point because it is registered for both press and
            // motion events right away.
            laserDriver = new LaserDriver(true, true);
            laserDriver.setThreshold(75);	// set threshold for reading valid data points
            laserDriver.addLaserListener(displayPanel);
            laserDriver.addLaserMotionListener(displayPanel);
        } catch (RangefinderNotConnectedException ex) {
            System.out.println(ex);
            // Without a rangefinder the demo cannot run, so it prints the error and exits with
            // status 0.
            System.exit(0);
        }
    	
		// turn on our anti-aliasing hints
		hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);									// Rendering hints     
        hints.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);     
        hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON); 
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);     
		hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		
		try
		{
			// A failure while building the window is printed, and construction goes on to start
			// the timer and show the frame.
			initComponents();
		} catch (Exception ex)
		{
			System.out.println(ex);
		}
		
		// start our animation thread
		AnimationTimer animationTimer = new AnimationTimer(33 * 2);
		new Thread(animationTimer).start();

		setVisible(true);
	}
	
	public void initComponents() throws Exception 
	{
		setSize(new Dimension(400, 400));
		setLocation(new Point(400, 0));
		getContentPane().setLayout(new BorderLayout(0,0));
		setTitle("Scanning Laser RangeFinder Test Application");		
		getContentPane().add(displayPanel,BorderLayout.CENTER);
				
		setBackground(Color.white);
		addWindowListener(new WindowAdapter() 
		{		
			public void windowClosing(WindowEvent e) 
			{
				thisWindowClosing(e);
			}
		});
		displayPanel.setVisible(true);	
	}
	
	/**
	 * Same one-time inset shift as the controller frame, guarded by mShown so it is applied once.
	 */
	public void addNotify()
	{
		super.addNotify();
		if (mShown)
			return;

		// adjust components according to insets
		Insets insets = getInsets();
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point location = components[i].getLocation();
			location.move(location.x,location.y + insets.top);
			components[i].setLocation(location);
		} 
		mShown = true;
	}
	
	void thisWindowClosing(WindowEvent e) 
	{
		setVisible(false);
		dispose();		 
		// Exits the whole process, which also stops the animation thread and the driver.
		System.exit(0);
	}
	
}
