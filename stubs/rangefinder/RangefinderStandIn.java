/*
 * A stand-in for the scanning laser rangefinder, a device that is not rebuilt here. It sits on
 * one end of a socat pty pair while LaserDriver opens the other end (named by javax.comm.ports).
 *
 *   java -cp <jar> rangefinder.RangefinderStandIn <pty path>
 *
 * Commands from the driver: A stops streaming, R streams 77-byte packets, D then R streams the
 * frames as text lines, T and W each take two bytes (high, low) and, while stopped, are answered
 * with a text line. The hands come from standard input, one line a frame: up to four peaks
 * separated by ';', each seven integers "i q t tStart tEnd iSum qSum"; an empty line is a frame
 * with no peak. The latest frame stands until the next line comes, and is sent every 30 ms.
 */
package rangefinder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class RangefinderStandIn
{
	private final OutputStream out;
	private volatile String frameLine = "";
	private volatile int[][] frame = new int[0][];
	private volatile boolean streaming = false;
	private volatile boolean debug = false;

	RangefinderStandIn(OutputStream out)
	{
		this.out = out;
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		RangefinderStandIn device = new RangefinderStandIn(new FileOutputStream(args[0]));
		InputStream in = new FileInputStream(args[0]);
		Thread commands = new Thread(() -> device.readCommands(in));
		commands.start();
		Thread stream = new Thread(device::stream);
		stream.setDaemon(true);
		stream.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null)
		{
			device.frame = parseFrame(line);
			device.frameLine = line;
		}
		commands.join();
	}

	void readCommands(InputStream in)
	{
		try
		{
			int c, last = 0;
			while ((c = in.read()) != -1)
			{
				if (c == 'A')
					streaming = false;
				else if (c == 'R')
				{
					debug = last == 'D';
					streaming = true;
				}
				else if (c == 'T' || c == 'W')
				{
					int value = in.read() << 8 | in.read();
					if (!streaming)
						send(((c == 'T' ? "threshold " : "wait ") + value + "\n").getBytes());
				}
				last = c;
			}
		} catch (IOException e)
		{
			System.err.println(e);
		}
	}

	void stream()
	{
		while (true)
		{
			if (streaming)
				send(debug ? ("frame: " + frameLine + "\n").getBytes() : packet(frame));
			try
			{
				Thread.sleep(30);
			} catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private synchronized void send(byte[] bytes)
	{
		try
		{
			out.write(bytes);
			out.flush();
		} catch (IOException e)
		{
			System.err.println(e);
		}
	}

	/**
	 * One frame line as up to four peaks of seven integers each.
	 */
	public static int[][] parseFrame(String line)
	{
		if (line.isBlank())
			return new int[0][];
		String[] peaks = line.split(";");
		int[][] frame = new int[Math.min(peaks.length, 4)][7];
		for (int p = 0; p < frame.length; p++)
		{
			String[] fields = peaks[p].trim().split("\\s+");
			for (int k = 0; k < 7; k++)
				frame[p][k] = Integer.parseInt(fields[k]);
		}
		return frame;
	}

	/**
	 * The 77-byte packet: header 0x0b 0x1b 0x30 0xbb, the peak count, then four 18-byte records
	 * (i, q, t, tStart, tEnd as 16 bits, iSum, qSum as 32 bits, big-endian), unused ones zero.
	 */
	public static byte[] packet(int[][] peaks)
	{
		ByteBuffer b = ByteBuffer.allocate(77);
		b.put(new byte[] {0x0b, 0x1b, 0x30, (byte) 0xbb, (byte) peaks.length});
		for (int[] p : peaks)
		{
			for (int k = 0; k < 5; k++)
				b.putShort((short) p[k]);
			b.putInt(p[5]).putInt(p[6]);
		}
		return b.array();
	}
}
