package brireno.LaserRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The driver as another program uses it, on a pty with the test as the rangefinder.
 */
public class LaserDriverTest
{
	PtyPair pty;
	LaserDriver driver;

	/** Records every event it gets as its toString. */
	static class Recorder implements LaserListener, LaserMotionListener
	{
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		public void handPressed(LaserEvent e) { events.add(e.toString()); }
		public void handReleased(LaserEvent e) { events.add(e.toString()); }
		public void handClicked(LaserEvent e) { events.add(e.toString()); }
		public void handDragged(LaserEvent e) { events.add(e.toString()); }

		String next() throws InterruptedException
		{
			return events.poll(3, TimeUnit.SECONDS);
		}
	}

	static String event(int x, int y, int hand, int type)
	{
		return "[LaserEvent x=" + x + " y=" + y + " hand=" + hand + " type=" + type + "]";
	}

	@Before
	public void openDriver() throws Exception
	{
		pty = new PtyPair();
		pty.writePfit();
		driver = new LaserDriver(false, false);
		assertEquals("AA", pty.read(2));
	}

	@After
	public void closeDriver()
	{
		driver.close();
		pty.close();
	}

	@Test
	public void handIsPressedDraggedReleasedAndClickedWherePfitPutsIt() throws Exception
	{
		Recorder a = new Recorder(), b = new Recorder(), m1 = new Recorder(), m2 = new Recorder();
		driver.addLaserListener(a);
		driver.addLaserListener(b);
		driver.addLaserMotionListener(m1);
		driver.addLaserMotionListener(m2);
		driver.removeLaserMotionListener(m2);
		driver.runStandard();

		pty.send(PtyPair.packet(PtyPair.frame(50)));
		assertEquals(event(50, 419, 1, LaserEvent.HAND_PRESSED), a.next());
		assertEquals(event(50, 419, 1, LaserEvent.HAND_PRESSED), b.next());
		driver.removeLaserListener(b);

		// the last two readings are averaged: theta 2000 and 2800 give x 70
		pty.send(PtyPair.packet(PtyPair.frame(90)));
		assertEquals(event(70, 419, 1, LaserEvent.HAND_DRAGGED), m1.next());

		pty.send(PtyPair.packet(""));
		assertEquals(event(70, 419, 1, LaserEvent.HAND_RELEASED), a.next());
		assertEquals(event(70, 419, 1, LaserEvent.HAND_CLICKED), a.next());
		assertNull(b.events.poll(200, TimeUnit.MILLISECONDS));
		assertTrue(m2.events.isEmpty());

		// 32-bit sums past 16 bits: atan2(-1000000, -100000) gives y 329
		pty.send(PtyPair.packet("0 0 2800 2800 2800 -1000000 -100000"));
		assertEquals(event(90, 329, 1, LaserEvent.HAND_PRESSED), a.next());
	}

	@Test
	public void controlMethodsPutTheirCommandsOnTheLine() throws Exception
	{
		driver.runStandard();
		assertEquals("R", pty.read(1));
		driver.setThreshold(300);	// not sent while streaming
		driver.runDebug();
		assertEquals("DR", pty.read(2));
		driver.stop();
		assertEquals("A", pty.read(1));
		driver.setThreshold(300);
		assertEquals("T\u0001\u002c", pty.read(3));
		driver.setWait(258);
		assertEquals("W\u0001\u0002", pty.read(3));
		driver.close();
		assertEquals("ARA", pty.read(3));
		driver = new LaserDriver(false, false);	// the port is free again
		pty.read(2);
	}

	@Test
	public void noFreePortMeansRangefinderNotConnected() throws Exception
	{
		try
		{
			new LaserDriver(false, false);	// the one port is owned by driver
			fail();
		} catch (RangefinderNotConnectedException e)
		{
			assertEquals("Couldn't find a free serial port", e.getMessage());
		}
		System.setProperty("javax.comm.ports", "");
		try
		{
			new LaserDriver(false, false);
			fail();
		} catch (RangefinderNotConnectedException e) {}
	}

	@Test
	public void badHeaderIsResynchronisedAndBadPeakCountDropped() throws Exception
	{
		Recorder a = new Recorder();
		driver.addLaserListener(a);
		driver.addLaserMotionListener(a);
		driver.runStandard();

		byte[] packet = PtyPair.packet(PtyPair.frame(50));
		pty.send(new byte[] {1, 2, 3});
		pty.send(packet);
		assertEquals(event(50, 419, 1, LaserEvent.HAND_PRESSED), a.next());

		byte[] badCount = PtyPair.packet(PtyPair.frame(500, 500, 500, 500));
		badCount[4] = 5;
		pty.send(badCount);
		pty.send(PtyPair.packet(""));
		assertEquals(event(50, 419, 1, LaserEvent.HAND_RELEASED), a.next());
	}

	@Test
	public void handTrackingCorrectionRunsOnlyWhenOn() throws Exception
	{
		Recorder a = new Recorder();
		driver.addLaserMotionListener(a);
		driver.runStandard();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			for (boolean on : new boolean[] {false, true})
			{
				driver.setHandTrackingCorrection(on);
				// hand 1 moves from 100 to 900 and hand 2 from 700 to 100: averaged, hand 1 is
				// nearer where hand 2 was than where it was itself
				pty.send(PtyPair.packet(PtyPair.frame(100, 700)));
				pty.send(PtyPair.packet(PtyPair.frame(900, 100)));
				a.next();
				a.next();
				assertEquals(on, printed.toString().contains("Found closer signal: 0: 1"));
				pty.send(PtyPair.packet(""));
			}
		} finally
		{
			System.setOut(out);
		}
	}

	@Test
	public void calibrationAveragesSamplesAndFitsPfit() throws Exception
	{
		int[] grid = {10, 250, 500, 750, 990};
		for (int n = 0; n < 25; n++)
		{
			int x = grid[n % 5], y = grid[n / 5];
			double a = 0.1 + 0.002 * y;
			String peak = " " + Math.round(100000 * Math.sin(a)) + " " + Math.round(100000 * Math.cos(a));
			int theta = 1000 + 20 * x;
			driver.beginCollectingData();
			pty.send(PtyPair.packet("0 0 0 " + theta + " " + theta + peak));
			pty.send(PtyPair.packet("0 0 0 " + theta + " " + theta + peak));
			// outside one variance, so left out of the average
			pty.send(PtyPair.packet("0 0 0 " + (theta + 400) + " " + (theta + 400) + peak));
			for (int i = 0; i < 100 && driver.getNumberCalibrationPoints() < 3; i++)
				Thread.sleep(20);
			assertEquals(3, driver.getNumberCalibrationPoints());
			driver.endCollectingData();
			driver.recordDataPoint(n, x, y);
		}
		driver.writeCalibrationDataToFile();
		driver.computeCalibrationCoefficients();

		assertEquals(25, Files.readAllLines(new File(pty.dir, "lasercal.dat").toPath()).size());
		assertEquals(32, Files.readAllLines(new File(pty.dir, "pfit").toPath()).size());
		for (int n = 0; n < 25; n++)
		{
			assertEquals(grid[n % 5], driver.predictedX[n], 0.5);
			assertEquals(grid[n / 5], driver.predictedY[n], 0.5);
		}
		assertFalse(driver.calibrating);
	}

	@Test
	public void singularFitKeepsThePriorPfit() throws Exception
	{
		File pfit = new File(pty.dir, "pfit");
		String prior = Files.readString(pfit.toPath());
		// the same reading at every point, with theta 0, leaves nothing to fit
		driver.beginCollectingData();
		pty.send(PtyPair.packet("0 0 0 0 0 500 -200"));
		for (int i = 0; i < 100 && driver.getNumberCalibrationPoints() < 1; i++)
			Thread.sleep(20);
		driver.endCollectingData();
		for (int n = 0; n < 25; n++)
			driver.recordDataPoint(n, 40 * n, 1000 - 40 * n);
		driver.computeCalibrationCoefficients();

		assertEquals(prior, Files.readString(pfit.toPath()));
		assertNull(driver.predictedX);
		assertEquals(0.05, driver.coefficients[2], 0);
	}
}
