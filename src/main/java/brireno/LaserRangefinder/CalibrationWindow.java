package brireno.LaserRangefinder;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;


/**
 * A simple window that displays a calibration screen 
 */
public class CalibrationWindow extends JPanel 
{
	// window and graphics objects
	Frame w;
	private RenderingHints hints;
        private LaserDriver laserDriver;

	// variables for rendering text
	static final Font titleFont = new Font("Helvetica", Font.BOLD, 36);
	static final Font instructionFont = new Font("Helvetica", Font.PLAIN, 18);
	private String infoText = null;
	

	// dealing with the logic and sequence of calibration points:

	Ellipse2D calibrationCircle = new Ellipse2D.Float(0, 0, 20, 20);
	Rectangle2D predictedRectangle = new Rectangle2D.Float(0, 0, 20, 20);
	/**
	 * Index of the point being calibrated, or -1 when none is active. paint draws no highlight at
	 * -1, and the next space press starts at point 0.
	 */
	int calibrationPointIndex = -1;
	
	// the sequence of calibration points to visit
	int[] calibrationPointX = new int [LaserDriver.NUMBER_OF_CALIBRATION_POINTS];	// x screen coord (in pixels)
 	int[] calibrationPointY = new int [LaserDriver.NUMBER_OF_CALIBRATION_POINTS]; // y screen coord (in pixels)
	
	/**
	 * These are the same points as fractions of the panel size times 1000, so the driver sees a
	 * 1000 x 1000 grid whatever the screen resolution.
	 */
	int[] scaledCalibrationPointX = new int [LaserDriver.NUMBER_OF_CALIBRATION_POINTS];	// x screen coord (values between 0 and 1000)
 	int[] scaledCalibrationPointY = new int [LaserDriver.NUMBER_OF_CALIBRATION_POINTS];	// y screen coord (values between 0 and 1000)
		
	int[] calculatedPointX = new int [LaserDriver.NUMBER_OF_CALIBRATION_POINTS];
	int[] calculatedPointY = new int [LaserDriver.NUMBER_OF_CALIBRATION_POINTS];
	

	/**
	 * True between the space press that starts a point and the one that finishes it. Escape and r
	 * also clear it, after ending data collection.
	 */
	private boolean calibrating = false;
	
	private AnimationTimer animationTimer;
	
	/**
	 * We use a secondary thread to drive the animation timing
	 */
	class AnimationTimer implements Runnable
	{		
	    int sleepTime = 33;  // sleep time in ms
		volatile boolean running = true;
		
	    public AnimationTimer(int millis)
	    {
			sleepTime = millis;
	    }
	
	    /**
	     * Repaints the panel every sleepTime milliseconds. The constructor passes 66, which is
	     * about 15 frames per second.
	     */
	    public void run()
	    {
	    	// Interrupts are swallowed, so the loop ends only when running is cleared, which
	    	// escape does when it closes the window.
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
	
    /** 
     * Constructor initializes the graphics and text once
     */
    public CalibrationWindow(LaserDriver ld) 
	{
    	laserDriver = ld;
    	
		// turn on our anti-aliasing hints
		hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);									// Rendering hints     
        hints.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);     
        hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON); 
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);     
		hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		
		setBackground(Color.black);		// background color is set to black
		
		// A Frame of its own takes focus, which an owned Window without a showing owner can't.
		w = new Frame();
		w.setUndecorated(true);
		// Keys are handled on release. The requestFocus call below is what routes key events to
		// this window.
		w.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				thisKeyReleased(e);
			}
		});
		
        w.setLayout(new BorderLayout());
        w.add(this, BorderLayout.CENTER);
        w.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        w.setLocation(new Point(0, 0));

        // The window must be sized and shown before setupCalibrationPoints runs, because that
        // method reads this panel's width and height to place the grid.
        w.setVisible(true);	
        
        // make sure we receive key events to monitor the input
		w.requestFocus();
			
		// sets up the array of screen coordinates of the calibration points
		setupCalibrationPoints();
		
		// start our animation thread
		animationTimer = new AnimationTimer(33 * 2);
		Thread paintThread = new Thread(animationTimer);
		paintThread.start();
	}

	/**
	 * Fills a 5 x 5 grid stored row by row, with index = column + 5 * row. So x repeats every 5
	 * entries and y changes every 5; index 7 is column 2, row 1.
	 */
	private void setupCalibrationPoints()
	{
		// initialize the grid of points to visit
		int INSET =15;
		int w = getWidth();
		int h = getHeight();
		// Points span the screen minus a 15 px margin on each side. For a width of 1280, insetX is
		// 1250 and the columns land at 15, 327, 640, 952 and 1265 (integer division).
		int insetX = (w - 2 * INSET);
		int x1 = INSET;
		int x2 = INSET + insetX / 4;
		int x3 = INSET + insetX / 2;
		int x4 = INSET + 3 * insetX / 4;
		int x5 = INSET + insetX;
		for (int i = 0; i < 5; i++)
		{
			calibrationPointX[i * 5] = x1;
			calibrationPointX[1 + i * 5] = x2;
			calibrationPointX[2 + i * 5] = x3;
			calibrationPointX[3 + i * 5] = x4;
			calibrationPointX[4 + i * 5] = x5;
		}
		
		int insetY = (h - 2 * INSET);
		int y1 = INSET;
		int y2 = INSET + insetY / 4;
		int y3 = INSET + insetY / 2;
		int y4 = INSET + 3 * insetY / 4;
		int y5 = INSET + insetY;
		for (int i = 0; i < 5; i++)
		{
			calibrationPointY[i] = y1;
			calibrationPointY[i + 5] = y2;
			calibrationPointY[i + 10] = y3;
			calibrationPointY[i + 15] = y4;
			calibrationPointY[i + 20] = y5;
		}
		
		for (int i = 0; i < LaserDriver.NUMBER_OF_CALIBRATION_POINTS; i++)
		{
			// The float cast keeps the division from truncating to 0. For example, 640 on a 1280
			// px wide panel becomes 500.
			scaledCalibrationPointX[i] = (int) ((float) calibrationPointX[i] / w * 1000);
			scaledCalibrationPointY[i] = (int) ((float) calibrationPointY[i] / h * 1000);
		}
	}
	
	public void initComponents() throws Exception 
	{
	}

	void thisWindowClosing(WindowEvent e) 
	{
		 w.setVisible(false);
		 w.dispose();
	}

	/**
	 * drawString takes the baseline, so shifting down by a quarter of the string height roughly
	 * centres the text vertically on centerY.
	 */
	protected void paintCenteredText(Graphics2D g2, String s, float centerX, float centerY)
	{
		FontRenderContext frc = g2.getFontRenderContext();

		// get the actual pixel width and height of the string
		Rectangle2D bounds = g2.getFont().getStringBounds(s, frc);
		
		float width = (float) bounds.getWidth();
		float height = (float) bounds.getHeight();
			
		g2.drawString(s, centerX - 0.5f * width, 
						centerY + 0.25f * height);
	}
	
    public void paint(Graphics g) 
	{
    	super.paint(g);

		float centerX = getWidth() * 0.5f;
		float centerY = getHeight() * 0.5f;
		
		Graphics2D g2 = (Graphics2D) g;		
		g2.setRenderingHints(hints);
		
		/////////////////// draw instructions text ////////////////////////////////////
		g2.setColor(Color.getHSBColor(0.5f, 0.3f, 0.8f));
		g2.setFont(titleFont);
		paintCenteredText(g2, "Scanning Laser Rangefinder Calibration Screen", centerX, centerY - 100);
						
		g2.setFont(instructionFont);
		paintCenteredText(g2, "Press <esc> to cancel calibration", centerX, centerY - 60);
		paintCenteredText(g2, "Press <space> to cycle through calibration points", centerX, centerY - 41);
		paintCenteredText(g2, "Press <r> to restart calibration", centerX, centerY - 22);
		
		paintCenteredText(g2, "To calibrate a point, place your hand in the center of the circle on the screen", centerX, centerY + 50);
		
		if (infoText != null)
			paintCenteredText(g2, infoText, centerX, centerY + 80);
		
		////////////////// draw the calibration points ////////////////////////////////////
		g2.setColor(Color.getHSBColor(0, 0, 0.8f));
		for (int i = 0; i < calibrationPointX.length; i++)
		{
			// Offsetting by 10 centres the 20 px circle on the point.
			calibrationCircle.setFrame(calibrationPointX[i] - 10.0f, calibrationPointY[i] - 10.0f, 20, 20);
			g2.fill(calibrationCircle);
		}
		
		////////////////// draw the grid of predicted calibration points ////////////////////////////////////
		int width = getWidth();
		int height = getHeight();
		
		g2.setColor(Color.yellow);
		// Predicted points use the same 0 to 1000 units as the scaled calibration points, so 0.001
		// times the panel size maps them back to pixels. Nothing is drawn until the driver has
		// both arrays.
		if ((laserDriver.predictedX != null) && (laserDriver.predictedY != null))
		{
			for (int i = 0; i < laserDriver.predictedX.length; i++)
			{				
				int x = (int) (width * (laserDriver.predictedX[i] * 0.001f));
				int y = (int) (height  * (laserDriver.predictedY[i] * 0.001f));
				g2.drawLine(x - 3, y, x + 3, y);
				g2.drawLine(x, y - 3, x, y + 3);
			}
			
			
			// draw horizontal lines connecting the calculated points
			for (int i = 0; i < laserDriver.predictedX.length; i+= 5)
			{
				// Joins each run of 5 consecutive points into one grid row. This indexing needs
				// the arrays to hold whole rows, so their length must be a multiple of 5.
				for (int j = 0; j < 4; j++)
				{	
					int x1 = (int) (width * (laserDriver.predictedX[i + j] * 0.001f));
					int y1 = (int) (height  * (laserDriver.predictedY[i + j] * 0.001f));
					int x2 = (int) (width * (laserDriver.predictedX[i + j + 1] * 0.001f));
					int y2 = (int) (height  * (laserDriver.predictedY[i + j + 1] * 0.001f));					
					g2.drawLine(x1, y1, x2, y2);	
				}
			}
		}
		
		g2.setColor(Color.getHSBColor(0.5f, 0.3f, 0.8f));

		////////////////// draw highlighed calibration point ////////////////////////////////////
		if (calibrationPointIndex >= 0)
		{
			if (calibrating)
			{
				// The colour shows how many samples the driver holds: red below 30, orange-yellow
				// (hue 0.12) below 70, otherwise green (hue 0.3). The fill uses saturation 0.3 and
				// the outline 0.7.
				int numPoints = laserDriver.getNumberCalibrationPoints();
				paintCenteredText(g2, "Calibration points: " + numPoints, centerX, centerY + 99);
					
				// The thick stroke stays set on g2 for the outline drawn below.
				g2.setStroke(new BasicStroke(5.0f));
				
				// draw highlighted point
				calibrationCircle.setFrame(calibrationPointX[calibrationPointIndex] - 10.0f, 
						calibrationPointY[calibrationPointIndex] - 10.0f, 20, 20);
				
				// fill in the circle with more brightness if there are lots of data points
				if (numPoints < 30)
					g2.setColor(Color.getHSBColor(0.0f, 0.3f, 1.0f));
				else
				if (numPoints < 70)
					g2.setColor(Color.getHSBColor(0.12f, 0.3f, 1.0f));
				else
					g2.setColor(Color.getHSBColor(30  / 100.0f, 0.3f, 1.0f));
				g2.fill(calibrationCircle);	
					
					
				if (numPoints < 30)
					g2.setColor(Color.getHSBColor(0.0f, 0.7f, 1.0f));
				else
				if (numPoints < 70)
					g2.setColor(Color.getHSBColor(0.12f, 0.7f, 1.0f));
				else
					g2.setColor(Color.getHSBColor(30  / 100.0f, 0.7f, 1.0f));
				g2.draw(calibrationCircle);				
			}
		}
	}
	
	void thisKeyReleased(KeyEvent e) 
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_ESCAPE :		// close the calibration window
			{
				if (calibrating == true)
				{
					// stop the calibration of this calibration point
					calibrating = false;
					// Data collection is ended before the window is disposed, so the driver is not
					// left collecting for a point that will never be recorded.
					laserDriver.endCollectingData();
				}
				animationTimer.running = false;
				w.setVisible(false);
				w.dispose();
				break;
			}
			case KeyEvent.VK_R :			// restart the calibration
			{
				if (calibrating == true)
				{
					// stop the calibration of this calibration point
					calibrating = false;
					laserDriver.endCollectingData();
				}
				// Going back to -1 makes the next space press start again at point 0.
				calibrationPointIndex = -1;
				break;
			}
			case KeyEvent.VK_SPACE :		// move to next calibration point and begin calibrating it
			{
				// Space presses alternate. The first advances to the next point and starts
				// collecting; the second stops collecting and records the point.
				if (calibrating == false)
				{
					calibrating = true;
				
					// go to the next calibration point, and calibrate it until the user presses the
					// calibrate key again
					
					calibrationPointIndex++;
					// After the last of the 25 points, the sequence wraps to 0.
					if (calibrationPointIndex > LaserDriver.NUMBER_OF_CALIBRATION_POINTS - 1)
						calibrationPointIndex = 0;
					
					infoText = "Calibrating point: " + calibrationPointX[calibrationPointIndex] +
								", " + calibrationPointY[calibrationPointIndex];
				
					// begin collecting data
					laserDriver.beginCollectingData();
						
					repaint();
				}
				else
				{
					infoText = "Done calibrating point: " + calibrationPointX[calibrationPointIndex] +
							", " + calibrationPointY[calibrationPointIndex];
					
					// stop collecting data
					calibrating = false;
					laserDriver.endCollectingData();
					
					// add the calibration point to the list of calibration points
						
					// use the scaled calibration points... pretending as if we are operating on 
					// a 1000 x 1000 grid
					laserDriver.recordDataPoint(calibrationPointIndex,
									scaledCalibrationPointX[calibrationPointIndex],
									scaledCalibrationPointY[calibrationPointIndex]);
								         	
		         	
					// are we done?
					if (calibrationPointIndex >= LaserDriver.NUMBER_OF_CALIBRATION_POINTS - 1)
					{
						// Reached once the last point (24) is recorded. The data is written to
						// file first, then the calibration coefficients are computed.
						infoText = "Saving calibration data to file";		// print a message to the user
						
						// Reset first, so the grid shows no highlighted point and the next space
						// press starts over at point 0.
						calibrationPointIndex = -1;       	// stop calibration, don't go to the next point
                                                laserDriver.writeCalibrationDataToFile();
					
						laserDriver.computeCalibrationCoefficients();
						
						infoText = "Done saving calibration data to file";	// print message as done saving
					}
					
					repaint();
				}
				break;
			}
		}
	}
}
