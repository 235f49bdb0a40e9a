/*
 * Drives the whole program through its windows. start makes a PtyPair with the pfit file and arms
 * a thread that clicks OK in the port dialog once it shows. It then builds SampleApplication and
 * picks the visible LaserControllerFrame as control. PtyPair.read returns bytes in the order the
 * driver wrote them, so each test first reads the five opening bytes before checking later
 * commands. await and answerPortDialog poll because the Swing work runs on other threads.
 */
package brireno.LaserRangefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The program as its user runs it: the port dialog answered, the buttons clicked and the keys
 * pressed under Xvfb, with the test as the rangefinder.
 */
public class SampleApplicationTest
{
	PtyPair pty;
	SampleApplication app;
	LaserControllerFrame control;

	/** Clicks the button with this text in the port dialog once it shows. */
	static void answerPortDialog(String button)
	{
		// Polls 200 times at 50 ms, about 10 s, and then gives up without clicking.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++)
			{
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog
							&& "Scanning Laser Rangefinder Port Selection".equals(((JDialog) w).getTitle()))
					{
						// The click runs on the event dispatch thread, and returning stops the
						// polling after the first matching dialog.
						SwingUtilities.invokeLater(find(w, button)::doClick);
						return;
					}
				pause(50);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Depth first in component order, so the first button with this exact text wins, and null
	 * means none. The recursion is needed because a dialog's buttons sit inside nested containers.
	 */
	static AbstractButton find(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			AbstractButton inside = child instanceof Container ? find((Container) child, text) : null;
			if (inside != null)
				return inside;
		}
		return null;
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}

	static void await(BooleanSupplier condition)
	{
		// Waits up to 150 × 20 ms, about 3 s, then checks once more so a timeout fails as an
		// assertion.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			pause(20);
		assertTrue(condition.getAsBoolean());
	}

	static void click(AbstractButton b) throws Exception
	{
		// invokeAndWait lets the click and its listeners finish on the event thread before the
		// test reads button states or the port.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	void start() throws Exception
	{
		pty = new PtyPair();
		pty.writePfit();
		answerPortDialog("OK");
		app = new SampleApplication();
		// Frame.getFrames can still list windows from earlier tests, but disposed ones are not
		// visible, so only this run's controller is kept.
		for (Frame f : Frame.getFrames())
			if (f instanceof LaserControllerFrame && f.isVisible())
				control = (LaserControllerFrame) f;
	}

	@After
	public void close()
	{
		// app stays null when start was not called, as in the tests that build the driver or a
		// process themselves.
		if (app != null)
		{
			app.laserDriver.close();
			app.dispose();
			control.dispose();
		}
		if (pty != null)
			pty.close();
	}

	@Test
	public void startOpensTheChosenPortAndBothWindows() throws Exception
	{
		start();
		// stop twice, then threshold 75
		assertEquals("AAT\0K", pty.read(5));
		assertEquals("Laser RangeFinder Driver", control.getTitle());
		assertTrue(control.messageArea.getText().contains("opening serial port: " + pty.driverEnd));
		assertTrue(app.isVisible());
		assertEquals("Scanning Laser RangeFinder Test Application", app.getTitle());
	}

	@Test
	public void runDrawsTheHandsCircleWhereItIs() throws Exception
	{
		start();
		pty.read(5);
		click(control.runButton);
		// Run sends threshold 150 (0x00, 0x96) before R.
		assertEquals("T\0\u0096R", pty.read(4));
		pty.send(PtyPair.packet(PtyPair.frame(300)));
		// With pfit x = -50 + 0.05 theta, the thetas 7000 and 15000 average to 11000, which gives
		// x = 500.
		pty.send(PtyPair.packet(PtyPair.frame(700)));
		// hand 1 is dragged to the average, (500, 419), and its black circle drawn there
		Component panel = app.getContentPane().getComponent(0);
		Robot robot = new Robot();
		await(() -> {
			Point p = panel.getLocationOnScreen();
			// Maps the 0–1000 coordinates onto the panel, so x 500 is half its width and y 419 is
			// height × 419 / 1000, then samples a pixel 10 px right of and below that point.
			return Color.black.equals(robot.getPixelColor(p.x + panel.getWidth() / 2 + 10, p.y + panel.getHeight() * 419 / 1000 + 10));
		});
	}

	@Test
	public void runDebugShowsWhatTheDeviceSendsAsText() throws Exception
	{
		start();
		pty.read(5);
		click(control.runDebugButton);
		// Debug run sends the threshold, then D, then R.
		assertEquals("T\0\u0096DR", pty.read(5));
		pty.send("frame: 1 2 3\n".getBytes());
		await(() -> control.messageArea.getText().contains("frame: 1 2 3"));
	}

	@Test
	public void stopSendsAAndSwapsTheButtons() throws Exception
	{
		start();
		pty.read(5);
		click(control.runButton);
		assertFalse(control.runButton.isEnabled());
		click(control.stopButton);
		assertEquals("T\0\u0096RA", pty.read(5));
		assertTrue(control.runButton.isEnabled() && control.runDebugButton.isEnabled());
		assertFalse(control.stopButton.isEnabled());
		// Once stopped, the device answers with text lines, which the controller shows in its
		// message area.
		pty.send("threshold 150\n".getBytes());
		await(() -> control.messageArea.getText().contains("threshold 150"));
	}

	@Test
	public void calibrateOpensTheWindowThatItsKeysDrive() throws Exception
	{
		start();
		pty.read(5);
		click(control.calibrateButton);
		// Opening calibration sends only the threshold. The first space then starts streaming with
		// R, and the second stops it with A and records the point.
		assertEquals("T\0\u0096", pty.read(3));
		CalibrationWindow found = null;
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getComponentCount() > 0 && f.getComponent(0) instanceof CalibrationWindow)
				found = (CalibrationWindow) f.getComponent(0);
		CalibrationWindow calibration = found;
		Frame w = calibration.w;
		await(w::isFocused);
		assertEquals(java.awt.Toolkit.getDefaultToolkit().getScreenSize(), w.getSize());

		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
		assertEquals("R", pty.read(1));
		assertEquals(0, calibration.calibrationPointIndex);
		pty.send(PtyPair.packet("0 0 0 3000 3000 500 -200"));
		// One reading whose tStart and tEnd are 3000, so 3000 is expected in
		// calibrationData[0][1].
		await(() -> app.laserDriver.getNumberCalibrationPoints() == 1);
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
		assertEquals("A", pty.read(1));
		double[] target = {calibration.scaledCalibrationPointX[0], calibration.scaledCalibrationPointY[0]};
		// The target is stored off the key thread, so the test waits for it before comparing.
		await(() -> app.laserDriver.targetData[0][0] == target[0]);
		assertArrayEquals(target, app.laserDriver.targetData[0], 0);
		assertEquals(3000.0, app.laserDriver.calibrationData[0][1], 0);

		robot.keyPress(KeyEvent.VK_R);
		robot.keyRelease(KeyEvent.VK_R);
		// R resets the point index to -1.
		await(() -> calibration.calibrationPointIndex == -1);
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		await(() -> !w.isVisible());
		// its repaint thread ends with it
		await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().equals(CalibrationWindow.AnimationTimer.class.getName()))));
	}

	@Test
	public void closingTheControlWindowHidesItAndClosingTheApplicationEndsIt() throws Exception
	{
		start();
		control.dispatchEvent(new WindowEvent(control, WindowEvent.WINDOW_CLOSING));
		assertFalse(control.isVisible());
		assertTrue(app.isVisible());
		// System.exit becomes a SecurityException carrying its status, while checkPermission lets
		// every other action through.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p) {}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING));
			fail();
		} catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		} finally
		{
			// Removing the manager in finally keeps later tests able to exit and to set
			// properties.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void withNoRangefinderTheProgramSaysSoAndExitsZero() throws Exception
	{
		// Runs in a separate JVM because the program exits. An empty javax.comm.ports offers no
		// port, and the test expects the message printed and a zero exit status.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djavax.comm.ports=",
				"brireno.LaserRangefinder.SampleApplication").redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(output, output.contains("RangefinderNotConnectedException: Couldn't find a free serial port"));
	}

	@Test
	public void cancellingThePortDialogMeansNoRangefinder() throws Exception
	{
		pty = new PtyPair();
		answerPortDialog("Cancel");
		try
		{
			// With dialogs on, Cancel in the port dialog ends in RangefinderNotConnectedException
			// rather than an open port.
			new LaserDriver(true, true);
			fail();
		} catch (RangefinderNotConnectedException e) {}
	}
}
