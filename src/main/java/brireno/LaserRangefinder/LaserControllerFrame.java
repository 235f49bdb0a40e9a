/*
 * Builds the control window for the rangefinder driver: a scrolling message area above a row of
 * Run Debug, Run, Stop and Calibrate buttons. The constructor only stores the driver;
 * initComponents must be called afterwards to lay out the window and attach the listeners. Each
 * button handler sets the driver's threshold or mode and toggles the other buttons, so Run Debug
 * and Run stay disabled until Stop is pressed. postMessage lets outside code append lines to the
 * message area.
 */
package brireno.LaserRangefinder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LaserControllerFrame extends JFrame
{
	static final int MAX_LINES=500;
	
	private LaserDriver laserDriver;

	/**
	 * The message area sits inside a JScrollPane, so appended text scrolls rather than resizing
	 * the window.
	 */
	JTextArea messageArea=new JTextArea();
	JButton runDebugButton=new JButton();
	JButton runButton=new JButton();
	JButton stopButton=new JButton();
	JButton calibrateButton=new JButton();
	JPanel buttonPanel=new JPanel();
	private boolean mShown=false;

	public LaserControllerFrame(LaserDriver ld)
	{
		laserDriver = ld;
	}
	
	/**
	 * Must run before the frame is shown; the constructor creates no layout or listeners. Stop
	 * starts disabled because nothing is running yet.
	 */
	public void initComponents ()  throws Exception
	{
		messageArea.setVisible(true);

		runDebugButton.setVisible(true);
		runDebugButton.setText("Run Debug");

		runButton.setVisible(true);
		runButton.setText("Run");

		stopButton.setVisible(true);
		stopButton.setEnabled(false);
		stopButton.setText("Stop");

		calibrateButton.setVisible(true);
		calibrateButton.setText("Calibrate");

		buttonPanel.setVisible(true);
		// The grid is declared with three columns, but four buttons are added; GridLayout keeps
		// the row count of one and adds a column to fit them.
		buttonPanel.setLayout(new GridLayout(1,3,0,0));

		setLocation(new Point(0, 0));
		setSize(new Dimension(356, 450));
		getContentPane().setLayout(new BorderLayout(0,0));
		setTitle("Laser RangeFinder Driver");
		buttonPanel.add(runDebugButton);
		buttonPanel.add(runButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(calibrateButton);
		getContentPane().add(new JScrollPane(messageArea),BorderLayout.CENTER);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);

		runDebugButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				runDebugButtonActionPerformed(e);
			}
		});

		runButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				runButtonActionPerformed(e);
			}
		});

		stopButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stopButtonActionPerformed(e);
			}
		});

		calibrateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				calibrateButtonActionPerformed(e);
			}
		});

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				thisWindowClosing(e);
			}
		});
	}

	/**
	 * Shifts every direct child down by the top inset once, the first time the native peer is
	 * created; mShown stops repeated addNotify calls from shifting them again.
	 */
	public void addNotify()
	{
		super.addNotify();
		if (mShown)
			return;

		// adjust components according to insets

		Insets insets=getInsets();
		Component components[]=getComponents();
		for (int i=0;i < components.length;i++)
		{
			Point location=components[i].getLocation();
			location.move(location.x,location.y + insets.top);
			components[i].setLocation(location);
		}

		mShown = true;
	}

	/**
	 * Only hides the frame; it is not disposed and the process keeps running.
	 */
	void thisWindowClosing(WindowEvent e)
	{
		setVisible(false);
	}

	/**
	 * Text is appended as given, so callers supply their own line breaks.
	 */
	public void postMessage(String s)
	{
		messageArea.append(s);
	}

	// UI Controls
	public void runDebugButtonActionPerformed(ActionEvent e)
	{
		runDebugButton.setEnabled(false);
		runButton.setEnabled(false);
		stopButton.setEnabled(true);
		
		// set the rangefinder threshold to a high number for filtering out 
		// unwanted points during the run operation
		laserDriver.setThreshold(150);
		
		laserDriver.runDebug();
	}

	public void runButtonActionPerformed(ActionEvent e)
	{
		runDebugButton.setEnabled(false);
		runButton.setEnabled(false);
		stopButton.setEnabled(true);
		
		// set the rangefinder threshold to a high number for filtering out 
		// unwanted points during the run operation
		laserDriver.setThreshold(150);
		
		laserDriver.runStandard();
	}

	public void stopButtonActionPerformed(ActionEvent e)
	{
		runDebugButton.setEnabled(true);
		runButton.setEnabled(true);
		stopButton.setEnabled(false);	
		
		laserDriver.stop();
	}

	/**
	 * Calibration does not change button states, so it can be started while a run mode is active.
	 */
	public void calibrateButtonActionPerformed(ActionEvent e)
	{
		laserDriver.setThreshold(150);
		laserDriver.calibrateLaser();
	}

}
