package brireno.LaserRangefinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rangefinder.RangefinderStandIn;

/**
 * A socat pty pair in a new temporary folder, which becomes user.dir: the driver's end is named
 * by javax.comm.ports, and the test plays the rangefinder on the other end.
 */
class PtyPair
{
	final File dir;
	final String driverEnd;
	private final Process socat;
	private final OutputStream device;
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<>();

	PtyPair() throws Exception
	{
		dir = Files.createTempDirectory("laser").toFile();
		driverEnd = dir + "/driver";
		File deviceEnd = new File(dir, "device");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + driverEnd, "pty,raw,echo=0,link=" + deviceEnd).start();
		for (int i = 0; i < 100 && !(deviceEnd.exists() && new File(driverEnd).exists()); i++)
			Thread.sleep(50);
		device = new FileOutputStream(deviceEnd);
		InputStream in = new FileInputStream(deviceEnd);
		Thread reader = new Thread(() -> {
			try
			{
				for (int c; (c = in.read()) != -1;)
					received.add(c);
			} catch (IOException e) {}
		});
		reader.setDaemon(true);
		reader.start();
		System.setProperty("javax.comm.ports", driverEnd);
		System.setProperty("user.dir", dir.getPath());
	}

	/**
	 * Writes a pfit whose x is -50 + 0.05 theta and whose y is 2000 + 1000 r.
	 */
	void writePfit() throws IOException
	{
		double[] c = new double[32];
		c[0] = -50;
		c[2] = 0.05;
		c[16] = 2000;
		c[17] = 1000;
		StringBuilder s = new StringBuilder();
		for (double v : c)
			s.append(v).append('\n');
		Files.writeString(new File(dir, "pfit").toPath(), s);
	}

	/**
	 * One peak per x: theta = 20 (x + 50), iSum -100000 and qSum -1000, so the pfit above gives
	 * y = 2000 + 1000 atan2(-100000, -1000) = 419.
	 */
	static String frame(int... xs)
	{
		StringBuilder s = new StringBuilder();
		for (int x : xs)
		{
			int theta = 20 * (x + 50);
			s.append(s.length() == 0 ? "" : ";").append("0 0 " + theta + " " + theta + " " + theta + " -100000 -1000");
		}
		return s.toString();
	}

	static byte[] packet(String frame)
	{
		return RangefinderStandIn.packet(RangefinderStandIn.parseFrame(frame));
	}

	void send(byte[] bytes) throws IOException
	{
		device.write(bytes);
		device.flush();
	}

	/**
	 * The next n bytes the driver wrote, as chars 0-255; a byte missing after 3 s ends it early.
	 */
	String read(int n) throws InterruptedException
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			Integer c = received.poll(3, TimeUnit.SECONDS);
			if (c == null)
				break;
			s.append((char) c.intValue());
		}
		return s.toString();
	}

	void close()
	{
		socat.destroy();
	}
}
