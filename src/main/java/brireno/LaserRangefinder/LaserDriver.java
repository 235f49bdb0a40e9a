/*
 * Drives a scanning laser rangefinder over a serial port and turns its readings into hand events.
 * The constructor opens and configures a port, loads fit coefficients from the pfit file, and
 * wires up a LaserWriter for commands and a LaserReader that receives serialEvent callbacks. In
 * packet mode, incoming bytes are assembled into 77-byte packets and decoded into up to four
 * LaserSignal peaks, each with a phase r and a time theta. These are mapped to x/y through a
 * 32-coefficient polynomial, averaged over the last four readings, and passed to listeners as
 * press, release, click and drag events. In calibration mode, the strongest peak of each packet is
 * stored instead; the stored readings are averaged with outlier rejection and least-squares fitted
 * to refresh the coefficients. The control methods set the readingLaserPackets and debug flags,
 * and serialEvent reads those flags to decide how to treat incoming bytes.
 */
package brireno.LaserRangefinder;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JOptionPane;

public class LaserDriver{

	// constants
	static final int majorVersion = 1;
	static final int minorVersion = 0;
	static final int subminorVersion = 1;
	static final boolean beta = false;
	static final boolean alpha = false;
	static final String versionString = "Laser RangeFinder Driver version " + majorVersion + "." + minorVersion + "." + subminorVersion + "\n"
							+ "Copyright 2000, Example Research Institute\n"
							+ "Example Sensing Group and Example Interaction Group\n"
							+ "Written by Alex Rowan <arowan@lab.example>\n"
							+ "           Sam Whitfield <swhitfield@lab.example>\n"
							+ "           Pat Kerrigan <pkerrigan@lab.example>\n";
						
	/**
	 * Capacity of calibrationSignals; once this many samples are stored, decodeLaserPacket drops
	 * further calibration samples.
	 */
	static final int MAX_CALIBRATION_POINTS = 1000;
	/**
	 * Number of grid points that recordDataPoint fills and computeCalibrationCoefficients fits; 25
	 * rows against 16 unknowns per axis make the fit an overdetermined least-squares problem.
	 */
	static final int NUMBER_OF_CALIBRATION_POINTS = 25;
	/**
	 * Times 16, this gives the 32 slots of coefficients: the first 16 serve the x polynomial and
	 * the next 16 the y polynomial.
	 */
	static final int NUMBER_OF_SENSORS = 2;

	/**
	 * A new LaserSignal starts as HAND_1; elsewhere slot i is given the number i + 1, so these
	 * values line up with slots 0 to 3.
	 */
	public static final int HAND_1 = 1;
	public static final int HAND_2 = 2;
	public static final int HAND_3 = 3;
	public static final int HAND_4 = 4;
	
	// variables
	static CommPortIdentifier portId;
	/**
	 * Static, so portList and portId are shared by every driver instance and are overwritten each
	 * time chooseSerialPort runs.
	 */
	static Enumeration portList;
	/**
	 * Set by the LaserReader constructor and read in serialEvent.
	 */
	InputStream inputStream;
	SerialPort serialPort;
	/**
	 * Runs LaserReader.run, which only sleeps; data actually arrives through serialEvent
	 * callbacks, not on this thread.
	 */
	Thread readThread;
	private LaserWriter laserWriter;
	private LaserReader laserReader;
	private LaserControllerFrame frame = null;
	private boolean debug = false;
	/**
	 * When true, serialEvent treats incoming bytes as packets; when false, it posts them as text.
	 * runDebug and runStandard set it, stop clears it, and setThreshold and setWait only send
	 * while it is false.
	 */
	private boolean readingLaserPackets = false;
	private boolean handTrackingCorrection = true;
	/**
	 * Partial packet of up to 77 bytes, with currentPacketIndex as its fill count. Null means a
	 * fresh buffer is allocated on the next bytes; runDebug and runStandard set it to null so
	 * stale bytes are not joined to new ones.
	 */
	byte[] currentPacket = null;
	/**
	 * The last packet that passed the header and peak-count checks.
	 */
	byte[] fullPacket = null;
	int currentPacketIndex = 0;
	/**
	 * Peak count taken from byte 4 of the last accepted packet, from 0 to 4; the slots below it
	 * hold current readings.
	 */
	int numberOfPeaks = 0;
	/**
	 * The four slots are created lazily by decodeLaserPacket, whose two loops together cover
	 * indices 0 to 3, so all four exist after the first accepted packet.
	 */
	LaserSignal[] laserSignals = new LaserSignal[4];

	boolean calibrating = false;
	/**
	 * Counts the samples copied into calibrationSignals since beginCollectingData; it also serves
	 * as the sample count for findDataAverage.
	 */
	int calibrationSignalIndex = 0;
	LaserSignal[] calibrationSignals = new LaserSignal[MAX_CALIBRATION_POINTS];
	
	/**
	 * Outlier-filtered means computed by findDataAverage; recordDataPoint turns them into one
	 * calibration point.
	 */
	double goodAverageISum = 0;
	double goodAverageQSum = 0;
	double goodAverageTime = 0;
	
	/**
	 * Row n holds the measured {r, theta} for point n; the matching row of targetData holds the
	 * {x, y} that point should map to.
	 */
	double calibrationData[][] = new double[NUMBER_OF_CALIBRATION_POINTS][2];
	double targetData[][] = new double[NUMBER_OF_CALIBRATION_POINTS][2];
	
	/**
	 * Indices 0 to 15 are the x polynomial and 16 to 31 the y polynomial, in the term order used
	 * by computeXYCoordinates. A fit replaces the whole array.
	 */
	double[] coefficients = new double[16 * NUMBER_OF_SENSORS];
	/**
	 * Fitted x and y at the 25 calibration inputs, set after a successful fit so they can be
	 * compared with targetData; null until then.
	 */
	double[] predictedX = null;
	double[] predictedY = null;
	
	/**
	 * Each holds whatever LaserEventMulticaster returned for the registered listeners; null means
	 * none, and dispatch then skips that kind of event.
	 */
	LaserListener laserListener = null;
	LaserMotionListener laserMotionListener = null;

	/**
	 * Scratch values that dispatchLaserEvents rewrites for each slot.
	 */
	int x, y, dx, dy, hand;	


	/**********************************************************************
	 * Representation of a signal from the laser rangefinder
	 *********************************************************************/
	private class LaserSignal{
	
		/**
		 * Decoded fields: i and q are sign-extended 16-bit values, t, tStart and tEnd are unsigned
		 * 16-bit values, and iSum and qSum are 32-bit values, all read big-endian from one 18-byte
		 * record.
		 */
		int i,q,t,tStart,tEnd,iSum,qSum;
		/**
		 * filled means the slot had a peak in the current packet, and lastFilled means it had one
		 * in the previous packet; the pair decides press, release and drag.
		 */
		boolean filled, lastFilled;
		/**
		 * r is the atan2 phase shifted into the range (-5π/2, -π/2]; theta is the midpoint of
		 * tStart and tEnd.
		 */
		double r, theta;
		/**
		 * Ring buffers of the last four mapped positions; x and y are the mean of the first
		 * numberOfMirrors entries.
		 */
		double[] mirrorX;
		double[] mirrorY;
		/**
		 * mirrorIndex is the next slot to write and wraps from 3 back to 0; numberOfMirrors rises
		 * to at most 4 and resets to 0 when the peak disappears.
		 */
		int mirrorIndex, numberOfMirrors;
		/**
		 * lastX and lastY hold the previous averaged position, used for hand tracking. oldX and
		 * oldY hold the position when motion last passed the 10-unit threshold in
		 * dispatchLaserEvents.
		 */
		double x, y, lastX, lastY, oldX, oldY;
		int hand;
		
		/** 
		 ** Constructor
	 	 **/
		LaserSignal(){
			i = 0;
			q = 0;
			t = 0;
			tStart = 0;
			tEnd = 0;
			iSum = 0;
			qSum = 0;
			filled = false;
			lastFilled = false;
			r = 0;
			theta = 0;
			// Four entries, matching the wrap at mirrorIndex > 3 and the cap of 4 on
			// numberOfMirrors.
			mirrorX = new double[4];
			mirrorY = new double[4];
			mirrorIndex = 0;
			numberOfMirrors = 0;
			x = 0;
			y = 0;
			lastX = 0;
			lastY = 0;
			oldX = 0;
			oldY = 0;
			hand = HAND_1;
		}
		
		/**
		 ** returns a string representation of this reading
		 **/
		public String toString(){
			return "i=" + i + " q=" + q + " t=" + t + 
							  " tStart=" + tStart + " tEnd=" + tEnd + 
							  " iSum=" + iSum + " qSum=" + qSum + 
							  " r=" + r + " theta=" + theta + " x=" + x + 
							  " mirrorIndex=" + mirrorIndex + 
							  " numberOfMirrors=" + numberOfMirrors + 
							  " y=" + y;
		}
		
	}// end LaserSignal private class
	
	
	
	/************************************************************************
	 * Reads input from serial port
	 ***********************************************************************/
	
	private class LaserReader implements Runnable, SerialPortEventListener{
	
		SerialPort serialPort;
		
		/*-------------------------------------------------------
		 * returns a new LaserReader attached to the given port
		 *------------------------------------------------------*/
		public LaserReader(SerialPort port){		
			// Besides keeping the port, this sets the enclosing driver's inputStream, which
			// serialEvent reads from.
			serialPort = port;
			try{
				inputStream = serialPort.getInputStream();
			}catch(IOException e){}
			 
			try{
				serialPort.addEventListener(this);
			}catch (TooManyListenersException e){}
			
			// Without this javax.comm call, DATA_AVAILABLE events would not be delivered, and
			// nothing would be read.
			serialPort.notifyOnDataAvailable(true);
		}
		
		/*------------------------------------------------------------
		 * sleeps for a while; incoming data is handled by serialEvent
		 *-----------------------------------------------------------*/
		public void run(){
			try{
				// The thread ends after 25 seconds; reading continues afterwards because it is
				// driven by serialEvent.
				Thread.sleep(25000);
			}catch (InterruptedException e){}
		}
		
		/*-------------------------------------------------
		 * this is called whenever data on serial port ready
		 *------------------------------------------------*/
		public void serialEvent(SerialPortEvent event){
			// Only DATA_AVAILABLE is acted on; every other event type is ignored.
			switch(event.getEventType()){
				case SerialPortEvent.BI:
				case SerialPortEvent.OE:
				case SerialPortEvent.FE:
				case SerialPortEvent.PE:
				case SerialPortEvent.CD:
				case SerialPortEvent.CTS:
				case SerialPortEvent.DSR:
				case SerialPortEvent.RI:
				case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
					break;
				case SerialPortEvent.DATA_AVAILABLE:
					if(readingLaserPackets){
						try{
							// A buffer the size of one packet, though a read may return fewer
							// bytes or bytes that span two packets; processLaserPacket stitches
							// them together.
							byte[] readBuffer = new byte[77];
							int numBytes = 0;
							// Reads until the stream reports nothing available, handing each chunk
							// on with its actual byte count.
							while ( inputStream.available() > 0 ){
								numBytes = inputStream.read( readBuffer );
								if(debug){
									// In debug mode the raw bytes are only shown as text and are
									// never decoded.
									postMessage(new String(readBuffer, 0, numBytes));
								}else{
									processLaserPacket(readBuffer,numBytes);
								}
							}
						}catch(IOException e){}
					}else{
						try{
							// Not streaming packets, so bytes from the device are shown to the
							// frame as text, in chunks of up to 128 bytes.
							byte[] readBuffer = new byte[128];
							int numBytes = 0;
							while ( inputStream.available() > 0 ){
								numBytes = inputStream.read( readBuffer );
								postMessage(new String(readBuffer, 0, numBytes));
							}
						}catch(IOException e){}
					}
				break;
			}
		}
	}//end LaserReader private inner class
	
	/**************************************************
	 ** Sends data to serial port
 	 *************************************************/
	private class LaserWriter{
		SerialPort serialPort;
		OutputStream outputStream;
		
		/*-------------------------------------------------------
		 * returns a new LaserWriter attached to the given port
		 *------------------------------------------------------*/
		public LaserWriter(SerialPort port){
			// Sends the same "A" command that stop sends as soon as the writer exists, then pauses
			// 10 ms.
			serialPort = port;
			try{
				outputStream = serialPort.getOutputStream();
			}catch(IOException e){}
			//need to do this
			send("A");
			try{
				Thread.sleep(10);
			}catch (InterruptedException e){}
		}
		
		/*------------------------------------------------
		 * send a string of bytes to the serial port
		 *-----------------------------------------------*/
		public void send(String s){
			try {
				postMessage("writing to serial port: " + s + "\n");
				// getBytes uses the platform's default charset; the ASCII command letters become
				// one byte each.
				outputStream.write(s.getBytes());
			} catch (IOException e) {}
		}
		
		/*-----------------------------------------------
		 * send a single byte to the serial port
		 *----------------------------------------------*/
		public void send(char s){
			try {
				postMessage("writing to serial port: " + s + "\n");
				// The cast keeps only the low 8 bits of the char; setThreshold and setWait pass
				// values already split into bytes.
				outputStream.write((byte)s);
			} catch (IOException e) {}
		}		
		
	}// end LaserWriter private inner class

	/**
	 ** Creates a new LaserDriver on a free or user-chosen serial port
	 **/
	public LaserDriver(boolean showFrame, boolean choosePort) throws RangefinderNotConnectedException{
		System.out.println(versionString);
		serialPort = chooseSerialPort(choosePort);
		if(serialPort != null){
			if(showFrame){
				try{
					// The frame is created before the first postMessage; without a frame, messages
					// are dropped.
					frame = new LaserControllerFrame(this);
					frame.initComponents();
					frame.setVisible(true);
				}catch(java.lang.Exception e){e.printStackTrace();}
			}
			postMessage("opening serial port: " + serialPort.getName() + "\n");
	
			try {
			  // 38400 baud, 8 data bits, 1 stop bit, no parity.
			  serialPort.setSerialPortParams(38400,
									   SerialPort.DATABITS_8,
									   SerialPort.STOPBITS_1,
									   SerialPort.PARITY_NONE);
			} catch ( UnsupportedCommOperationException e ) {}
			// Coefficients are loaded before the reader is attached, so computeXYCoordinates has
			// them by the time the first packet arrives.
			loadCoefficientsFromFile();
			laserWriter = new LaserWriter(serialPort);
			laserReader = new LaserReader(serialPort);
			readThread = new Thread(laserReader);
			readThread.start();
			try{
				Thread.sleep(30);
			}catch (InterruptedException ex){System.err.println(ex);}
			// The constructor ends with readingLaserPackets false; callers must call runStandard
			// or runDebug before any packets are decoded or events sent.
			stop();
		}else{
			throw new RangefinderNotConnectedException("Couldn't find a free serial port");
		}
	}
	
	/*---------------------------------------------
	** PRIVATE CHOOSESERIALPORT METHOD
	**---------------------------------------------*/
	/**
	 ** selects a serial port to use
	 **   may display a dialog box to give the user a choice
	 ** @param: showDialog: whether to show a chooser dialog or not
	 ** @return: the selected serial port
	 **/
	private SerialPort chooseSerialPort(boolean showDialog){
		// Dialog path: list the serial ports not currently owned, let the user pick one by name,
		// and open that one only. A PortInUseException on it gives null rather than trying another
		// port.
		if(showDialog){
			Vector availablePorts = new Vector();
			portList = CommPortIdentifier.getPortIdentifiers();
			while(portList.hasMoreElements()){
				portId = (CommPortIdentifier)portList.nextElement();
				if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
					if(!portId.isCurrentlyOwned()){
						availablePorts.addElement(portId);
					}
				}
			}
			if(availablePorts.size() == 0){
				return null;
			}
			CommPortIdentifier[] portsArray = (CommPortIdentifier[])availablePorts.toArray(new CommPortIdentifier[0]);
			Object[] possibleValues = new Object[portsArray.length];
			for(int i=0; i < portsArray.length; i++){
				possibleValues[i] = portsArray[i].getName();
			}
			Object selectedValue = JOptionPane.showInputDialog(null,
							"Choose the serial port that is connected\n to the Scanning Laser Rangefinder",
							"Scanning Laser Rangefinder Port Selection",
							JOptionPane.INFORMATION_MESSAGE, null,
							possibleValues, possibleValues[0]);
			if(selectedValue == null){
				return null;
			}
			for(int i=0; i < portsArray.length; i++){
				if(selectedValue.toString().equals(portsArray[i].getName())){
					try{
						// Open with this owner name and a 2000 ms timeout.
						return (SerialPort)(portsArray[i].open("ScanningLaserRangefinderDriver",2000));
					}catch(PortInUseException e){}
				}
			}
			return null;
		}else{
			// Without a dialog, the first unowned serial port that opens is returned; ports that
			// throw PortInUseException are skipped.
			portList = CommPortIdentifier.getPortIdentifiers();
			while(portList.hasMoreElements()){
				portId = (CommPortIdentifier)portList.nextElement();
				if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
					if(!portId.isCurrentlyOwned()){
						 try {
							 return (SerialPort)portId.open("ScanningLaserRangefinderDriver",2000);
						 } catch ( PortInUseException e ) {
						 	// if the port is in use, we will go to the next one
						 }
					}
				}
			}
			return null;
		}
	}// end PRIVATE CHOOSESERIALPORT METHOD


	/*--------------------------------------------
	 * loads pre-computed coefficient list off disk
	 *-------------------------------------------*/
	private void loadCoefficientsFromFile(){
		try{
			// The file pfit in user.dir holds one value per line, 32 lines, in the order
			// writeCoefficientsToFile uses. A line that does not parse, or is missing, becomes 0. If
			// the file is missing, all coefficients stay 0.
			String pfitFilename = System.getProperty("user.dir") + System.getProperty("file.separator") + "pfit";
			BufferedReader in = new BufferedReader(new FileReader(pfitFilename));
			try{
				for(int i = 0; i < (16 * NUMBER_OF_SENSORS); i++){
					try{
						// readLine returns null past the last line, and Double.parseDouble(null)
						// throws NullPointerException, which is how the missing lines end up as 0.
						coefficients[i] = Double.parseDouble(in.readLine());
					}catch (NumberFormatException | NullPointerException e){
						coefficients[i] = 0;
					}
				}
			}finally{
				// The finally block closes the reader even when a read throws.
				in.close();
			}
		}catch (FileNotFoundException e){
			System.err.println("couldn't find file");
		}catch (EOFException e){
			System.err.println("file was incomplete");
		}catch (IOException ex){
			System.err.println(ex);
		}
	}//end loadCoefficientsFromFile method
	
	/** 
	 ** writes coeffieicnts to  a file
	 **   into user.dir (system property) as pfit
	 **/
	private void writeCoefficientsToFile(){
		try{
			// Overwrites pfit with 32 lines that loadCoefficientsFromFile reads back in the same
			// order; String.valueOf of a double parses back to the same value.
			String pfitFilename = System.getProperty("user.dir")+ System.getProperty("file.separator") + "pfit";
			BufferedWriter out = new BufferedWriter(new FileWriter(pfitFilename));
			// Loops 32 times, which matches the length of the array that
			// computeCalibrationCoefficients builds (16 + 16).
			for(int i = 0; i < (16 * NUMBER_OF_SENSORS); i++){
				out.write(String.valueOf(coefficients[i]));
				out.newLine();
				out.flush();
			}
			out.close();
		}catch (FileNotFoundException e){
			System.err.println("couldn't find file");
		} catch (EOFException e){
			System.err.println("file was incomplete");
		} catch (IOException ex){
			System.err.println(ex);
		}
	}//end writeCoefficientsToFile method

	
	/*---------------------------------------------------------------------
	** computeXYCoordinates method
	** computes XWp values from R, Theta using calibration coefficients
	**--------------------------------------------------------------------*/
	private void computeXYCoordinates(){
		// Only slots below numberOfPeaks are updated; emptied slots keep their last x and y, which
		// dispatchLaserEvents then reports on release.
		for(int i=0; i<numberOfPeaks; i++){
			double r, t;
			double rsq,rcb,tsq,tcb;
			r = laserSignals[i].r;
			t = laserSignals[i].theta;
			rsq = r*r;
			rcb = rsq*r;
			tsq = t*t;
			tcb = t*t*t;
			// The 16 terms are 1, r, t, r², r³, t², t³, rt, r²t, rt², rt³, r³t, r²t², r³t², r²t³
			// and r³t³. This is the column order of f in computeCalibrationCoefficients, with r as
			// xw and theta as yw.
			laserSignals[i].mirrorX[laserSignals[i].mirrorIndex] = coefficients[0]
									+coefficients[1]*r
									+coefficients[2]*t
									+coefficients[3]*rsq
									+coefficients[4]*rcb
									+coefficients[5]*tsq
									+coefficients[6]*tcb
									+coefficients[7]*r*t
									+coefficients[8]*rsq*t
									+coefficients[9]*r*tsq
									+coefficients[10]*r*tcb
									+coefficients[11]*rcb*t 
									+coefficients[12]*rsq*tsq
									+coefficients[13]*rcb*tsq 
									+coefficients[14]*rsq*tcb
									+coefficients[15]*rcb*tcb;
			laserSignals[i].mirrorY[laserSignals[i].mirrorIndex] = coefficients[16]
									+coefficients[17]*r
									+coefficients[18]*t
									+coefficients[19]*rsq
									+coefficients[20]*rcb
									+coefficients[21]*tsq
									+coefficients[22]*tcb
									+coefficients[23]*r*t
									+coefficients[24]*rsq*t
									+coefficients[25]*r*tsq
									+coefficients[26]*r*tcb
									+coefficients[27]*rcb*t 
									+coefficients[28]*rsq*tsq
									+coefficients[29]*rcb*tsq 
									+coefficients[30]*rsq*tcb
									+coefficients[31]*rcb*tcb;
			// The previous average is saved before it is overwritten; correctHandTracking compares
			// against it.
			laserSignals[i].lastX = laserSignals[i].x;
			laserSignals[i].lastY = laserSignals[i].y;
			laserSignals[i].x = 0;
			laserSignals[i].y = 0;
			// numberOfMirrors was raised in decodeLaserPacket before this runs, so it is at least
			// 1 and the division is defined. Example: readings 100, 110 and 120 after a fresh
			// press give x = 100, then 105, then 110.
			for(int j=0; j<laserSignals[i].numberOfMirrors; j++){
				laserSignals[i].x += laserSignals[i].mirrorX[j];
				laserSignals[i].y += laserSignals[i].mirrorY[j];
			}
			laserSignals[i].x /= laserSignals[i].numberOfMirrors;
			laserSignals[i].y /= laserSignals[i].numberOfMirrors;
			laserSignals[i].mirrorIndex++;
			// Wraps the ring after slot 3; together with the cap on numberOfMirrors, this keeps
			// the average over the last four readings.
			if(laserSignals[i].mirrorIndex >3){
				laserSignals[i].mirrorIndex = 0;
			}
		}
	}//end computeXYCoordinates method	

	public void setHandTrackingCorrection(boolean b){
		// Checked in decodeLaserPacket, so a change takes effect with the next decoded packet.
		handTrackingCorrection = b;
	}
	
	/**
	 * Euclidean distance between (x1, y1) and (x2, y2).
	 */
	private double cartesianDistance(double x1, double y1, double x2, double y2){
	
		return Math.sqrt(((x2-x1)*(x2-x1))+((y2-y1)*(y2-y1)));
	}
	
	private void correctHandTracking(){
		// With no peaks, every slot goes back to hand number slot + 1.
		if(numberOfPeaks == 0){
			for(int i=0; i<laserSignals.length; i++){
				laserSignals[i].hand = i + 1;
			}
			return;
		}
		// For each slot that was present last packet, compare its distance to its own previous
		// position with its distance to each other present slot's previous position. The first
		// closer one swaps the two hand numbers and ends the method, so at most one swap happens
		// per packet. Example: slot 0 at (100,100) with last (300,300), and slot 1 last at
		// (110,100): 10 < 283, so they swap.
		for(int i=0; i<laserSignals.length; i++){
			if(laserSignals[i].lastFilled){
				double currentDistance = cartesianDistance(laserSignals[i].x,laserSignals[i].y,laserSignals[i].lastX,laserSignals[i].lastY);
				for(int j=0; j<laserSignals.length; j++){
					if(laserSignals[j].lastFilled && (i != j)){
						if(cartesianDistance(laserSignals[i].x,laserSignals[i].y,laserSignals[j].lastX,laserSignals[j].lastY)
							< currentDistance){
							System.out.println("Found closer signal: " + i + ": " + j);
							int oldhand = laserSignals[i].hand;
							laserSignals[i].hand = laserSignals[j].hand;
							laserSignals[j].hand = oldhand;
							return;
						}
					}
				}
			}
		}
	}


	/**---------------------------------------------
	 ** go through and make usable packets of data
	 ** which can be read by DecodeLaserPacket
	 */
	private void processLaserPacket(byte[] laserPacket,int numOfBytes){
		// A read that returned nothing adds nothing.
		if(numOfBytes == 0){ return; }
		if(currentPacket == null){
			currentPacket = new byte[77];
			currentPacketIndex = 0;
		}
		// Bytes are copied one at a time, so a chunk that completes a packet is decoded mid-loop,
		// and the rest of the chunk starts the next packet.
		for(int i=0; i<numOfBytes; i++){
			currentPacket[currentPacketIndex] = laserPacket[i];
			currentPacketIndex++;
			if(currentPacketIndex >= 77){
				// On true a fresh buffer is started here. On false, decodeLaserPacket has already
				// replaced currentPacket and currentPacketIndex with the bytes it carried over, so
				// appending continues after them.
				if(decodeLaserPacket(currentPacket)){
					currentPacket = new byte[77];
					currentPacketIndex = 0;
				}
			}
		}
	}



	/**
	 * PACKET DECODING METHOD
	 *   decodes the bytes from the serial port into the laser signals
	 */
	private  boolean decodeLaserPacket(byte[] packetToDecode){
		// The return value tells processLaserPacket whether to start a new buffer (true) or keep
		// the carried-over one that this method set up (false).
		if(packetToDecode.length != 77){
			System.err.println("packet has wrong length: " + packetToDecode.length);
			return true;
		}
		// Four fixed header bytes start a valid packet.
		if(	packetToDecode[0] == (byte)0x0b && 
			packetToDecode[1] == (byte)0x1b &&
			packetToDecode[2] == (byte)0x30 &&
			packetToDecode[3] == (byte)0xbb){
			// Byte 4 is read as a signed byte; only 0 to 4 is accepted, so the per-slot indexing
			// below stays within laserSignals.
			int peakCount = packetToDecode[4];
			if(peakCount < 0 || peakCount > laserSignals.length){
				System.err.println("packet has invalid peak count: " + peakCount);
				return true;
			}
			fullPacket = packetToDecode;
			numberOfPeaks = peakCount;
			// Slots above the count are marked absent, remember whether they were present before,
			// and have their averaging ring and hand number reset.
			for(int i=numberOfPeaks; i<4; i++){
				if(laserSignals[i] == null){ laserSignals[i] = new LaserSignal(); }
				laserSignals[i].lastFilled = laserSignals[i].filled;
				laserSignals[i].filled = false;
				laserSignals[i].numberOfMirrors = 0;
				laserSignals[i].mirrorIndex = 0;
				laserSignals[i].hand = i + 1;
			}
			// Peak j's 18-byte record starts at offset 5 + 18j; four peaks end exactly at byte 77.
			for(int j=0; j<numberOfPeaks; j++){
				if(laserSignals[j] == null){ laserSignals[j] = new LaserSignal(); }
				laserSignals[j].lastFilled = laserSignals[j].filled;
				laserSignals[j].filled = true;
				if(laserSignals[j].numberOfMirrors < 4){
					laserSignals[j].numberOfMirrors++;
				}
				int intensity = 0;
				// If the high bit is set, OR-ing with 0xffff0000 sign-extends the 16-bit value;
				// for example, bytes 0xFF 0xFE give -2.
				if((packetToDecode[5+(j*18)] & 0x80) == 0x80){
					intensity = (0xffff0000
						| (SignedToUnsigned(packetToDecode[5+(j*18)]) << 8)
						| SignedToUnsigned(packetToDecode[5+(j*18)+1]));
				}else{
					intensity = (SignedToUnsigned(packetToDecode[5+(j*18)]) << 8)
						| SignedToUnsigned(packetToDecode[5+(j*18)+1]);
				}
				laserSignals[j].i = intensity;
				int quadrature = 0;
				if((packetToDecode[5+(j*18)+2] & 0x80) == 0x80){
					quadrature = 0xffff0000
						| (SignedToUnsigned(packetToDecode[5+(j*18)+2]) << 8)
						| SignedToUnsigned(packetToDecode[5+(j*18)+3]);
				}else{
					quadrature = (SignedToUnsigned(packetToDecode[5+(j*18)+2]) << 8)
						| SignedToUnsigned(packetToDecode[5+(j*18)+3]);
				}
				laserSignals[j].q = quadrature;
				laserSignals[j].t = (SignedToUnsigned(packetToDecode[5+(j*18)+4]) << 8)
					| SignedToUnsigned(packetToDecode[5+(j*18)+5]);
				laserSignals[j].tStart = (SignedToUnsigned(packetToDecode[5+(j*18)+6]) << 8)
					| SignedToUnsigned(packetToDecode[5+(j*18)+7]);
				laserSignals[j].tEnd = (SignedToUnsigned(packetToDecode[5+(j*18)+8]) << 8)
					| SignedToUnsigned(packetToDecode[5+(j*18)+9]);
				// Four big-endian bytes form a 32-bit int, and the top byte's high bit becomes the
				// sign bit.
				laserSignals[j].iSum = (SignedToUnsigned(packetToDecode[5+(j*18)+10]) << 24)
					| (SignedToUnsigned(packetToDecode[5+(j*18)+11]) << 16)
					| (SignedToUnsigned(packetToDecode[5+(j*18)+12]) << 8)
					| SignedToUnsigned(packetToDecode[5+(j*18)+13]);
				laserSignals[j].qSum = (SignedToUnsigned(packetToDecode[5+(j*18)+14]) << 24)
					| (SignedToUnsigned(packetToDecode[5+(j*18)+15]) << 16)
					| (SignedToUnsigned(packetToDecode[5+(j*18)+16]) << 8)
					| SignedToUnsigned(packetToDecode[5+(j*18)+17]);
				// Example: tStart 1000 and tEnd 1200 give theta 1100.
				laserSignals[j].theta = 0.5*(laserSignals[j].tStart + laserSignals[j].tEnd);
				laserSignals[j].r = Math.atan2(laserSignals[j].iSum,laserSignals[j].qSum);
				// The two shifts move atan2's (-π, π] into (-5π/2, -π/2], one continuous 2π-wide
				// range. Example: 0.5 becomes about -5.78 and stays; -0.3 becomes -0.3 - 2π, about
				// -6.58.
				if(laserSignals[j].r > 0){ laserSignals[j].r -= Math.PI*2; }
				if(laserSignals[j].r > (-Math.PI/2)){ laserSignals[j].r -= Math.PI*2; }
			}
			// Calibration keeps only the peak with the largest |iSum| + |qSum| among those with t
			// ≤ 47000. If none qualifies, biggestIndex stays 0 and peak 0 is recorded.
			if(calibrating){
				int biggestValue = 0;
				int biggestIndex = 0;
				for(int i=0; i<numberOfPeaks; i++){
					if(laserSignals[i].t <= 47000){
						if((Math.abs(laserSignals[i].iSum)+Math.abs(laserSignals[i].qSum)) > biggestValue){
							biggestValue = Math.abs(laserSignals[i].iSum)+Math.abs(laserSignals[i].qSum);
							biggestIndex = i;
						}
					}
				}
				if((numberOfPeaks > 0) && (calibrationSignalIndex < MAX_CALIBRATION_POINTS)){
					if(laserSignals[biggestIndex].filled){
						// Only the raw fields are copied; findDataAverage and recordDataPoint work
						// out r and theta from the sums.
						calibrationSignals[calibrationSignalIndex] = new LaserSignal();
						calibrationSignals[calibrationSignalIndex].filled = true;
						calibrationSignals[calibrationSignalIndex].i = laserSignals[biggestIndex].i;
						calibrationSignals[calibrationSignalIndex].q = laserSignals[biggestIndex].q;
						calibrationSignals[calibrationSignalIndex].t = laserSignals[biggestIndex].t;
						calibrationSignals[calibrationSignalIndex].tStart = laserSignals[biggestIndex].tStart;
						calibrationSignals[calibrationSignalIndex].tEnd = laserSignals[biggestIndex].tEnd;
						calibrationSignals[calibrationSignalIndex].iSum = laserSignals[biggestIndex].iSum;
						calibrationSignals[calibrationSignalIndex].qSum = laserSignals[biggestIndex].qSum;
						calibrationSignalIndex++;
					}
				}
				// While calibrating, no positions are computed and no events are sent.
				return true;
			}else{
				// Order matters: correction needs the new x together with lastX, and dispatch
				// reads the filled flags and positions set by the two steps before it.
				computeXYCoordinates();
				if(handTrackingCorrection){ correctHandTracking(); }
				dispatchLaserEvents();
				return true;
			}
		}else{
			// The loop stops at the first 0x0b after index 0. Bytes from there on are carried
			// into the new buffer; for a 0x0b at index 70, that is 7 bytes.
			int nextHeader = 0;
			for(int i=1; i<packetToDecode.length; i++){
				if(packetToDecode[i] == (byte)0x0b){
					nextHeader = i;
					break;
				}
			}
			// The buffer is replaced here, on the false path, so processLaserPacket must not reset
			// it again.
			currentPacket = new byte[77];
			currentPacketIndex = 0;
			// If no 0x0b is found after index 0, the whole 77 bytes are discarded.
			if(nextHeader != 0){
				for(int i=nextHeader; i<packetToDecode.length; i++){
					currentPacket[currentPacketIndex] = packetToDecode[i];
					currentPacketIndex++;
				}
				return false;
			}
			return false;
		}
	}//end DecodePacket method
	
	private void dispatchLaserEvents(){
	
		LaserEvent laserEvent = null;
		// Every slot is visited, including emptied ones, so a release can be seen. Events carry
		// the hand number j + 1.
		for(int j=0; j < 4; j++){
			x = (int)laserSignals[j].x;
			y = (int)laserSignals[j].y;
			dx = Math.abs((int)laserSignals[j].oldX-x);
			dy = Math.abs((int)laserSignals[j].oldY-y);
			hand = j+1;
			// Events fire only when the truncated position lies within 0 to 1000 inclusive on both
			// axes.
			if((x<=1000)&&(x>=0)&&(y<=1000)&&(y>=0)){
				if(laserListener != null){
					// An absent-to-present change is a press; a present-to-absent change sends a
					// release followed by a click at the slot's last averaged position.
					if(!laserSignals[j].lastFilled && laserSignals[j].filled){
						// hand pressed
						laserEvent = new LaserEvent(hand, LaserEvent.HAND_PRESSED, System.currentTimeMillis(), x, y);
						laserListener.handPressed(laserEvent);
					}else if(laserSignals[j].lastFilled && !laserSignals[j].filled){
						// hand released, then clicked
						laserEvent = new LaserEvent(hand, LaserEvent.HAND_RELEASED, System.currentTimeMillis(), x, y);
						laserListener.handReleased(laserEvent);
						laserEvent = new LaserEvent(hand, LaserEvent.HAND_CLICKED, System.currentTimeMillis(), x, y);
						laserListener.handClicked(laserEvent);
					}
				}
				if(laserMotionListener != null){
					// Motion counts only once x or y moves more than 10 from the stored reference;
					// the reference then moves even if no drag is sent. Example: oldX 200 and x
					// 215 give dx 15, so the reference moves to 215.
					if(dx > 10 || dy > 10){
						laserSignals[j].oldX = laserSignals[j].x;
						laserSignals[j].oldY = laserSignals[j].y;
						if(laserSignals[j].lastFilled && laserSignals[j].filled){
							// hand dragged
							laserEvent = new LaserEvent(j+1, LaserEvent.HAND_DRAGGED, System.currentTimeMillis(), x, y);
							laserMotionListener.handDragged(laserEvent);
						}
					}
				}
			}
		}
	}	
	
	

	/*-------------------------------------------------
	 * PUBLIC CALIBRATION ROUTINES
	 *-------------------------------------------------*/
	 /**
	 ** opens up the calibration window
	 */
	public void calibrateLaser(){
		// Creates a CalibrationWindow bound to this driver.
		new CalibrationWindow(this);
	}
	
	/**
	 ** starts collecting calibration samples
	 */
	protected void beginCollectingData(){
		// Resetting the index means new samples overwrite the previous run. calibrating is set
		// before streaming starts, so the first packets are stored rather than dispatched.
		calibrationSignalIndex = 0;
		calibrating = true;
		runStandard();
	}
	
	/** This should be run by the calibration window
	 ** tells the laserdriver to stop adding points
	 **   to the data set
	 **/
	protected void endCollectingData(){
		// Streaming stops first, so no packet is decoded as events after calibrating is cleared;
		// the stored samples are then averaged.
		stop();
		calibrating = false;
		findDataAverage();
	}
	
	/** 
	 ** returns the number of calibration samples collected
	 **/
	public int getNumberCalibrationPoints(){
		return calibrationSignalIndex;
	}
	
	/** 
	 ** finds the average laser reading, ignoring samples outside one variance
	 **/
	private void findDataAverage(){
		postMessage("Computing Average...\n");
			
		// First pass: float means of qSum, iSum and the tStart/tEnd midpoint.
		float averageQSum = 0, averageISum = 0, averageTime = 0;
		for(int i=0; i<calibrationSignalIndex; i++){
			averageQSum += calibrationSignals[i].qSum;
			averageISum += calibrationSignals[i].iSum;
			averageTime += (float).5*(calibrationSignals[i].tEnd + calibrationSignals[i].tStart );
		}
		
		// With no samples this is 0/0 in float, which gives NaN rather than an exception.
		averageQSum /= calibrationSignalIndex;
		averageISum /= calibrationSignalIndex;
		averageTime /= calibrationSignalIndex;
		
		//calculate variances
		float qVariance = 0, iVariance =0, timeVariance = 0;
		for(int i=0; i <calibrationSignalIndex; i++){
			qVariance += (calibrationSignals[i].qSum - averageQSum) 
				* (calibrationSignals[i].qSum - averageQSum);
			iVariance += (calibrationSignals[i].iSum - averageISum)
				* (calibrationSignals[i].iSum - averageISum);
			timeVariance += ( (float).5*(calibrationSignals[i].tEnd + calibrationSignals[i].tStart) - averageTime) 
				* ( (float) .5*(calibrationSignals[i].tEnd + calibrationSignals[i].tStart) - averageTime);
		}
		
		// Population variance: the sum of squared deviations divided by the sample count.
		qVariance /= calibrationSignalIndex;
		iVariance /= calibrationSignalIndex;
		timeVariance /= calibrationSignalIndex;
		
		float newAverageQSum = 0;
		float newAverageISum = 0;
		float newAverageTime = 0;
		
		int numberOfNewData =0;
		// A sample is kept only if its squared deviation is within the variance on all three
		// measures, that is within one standard deviation. Example: qSums 10, 12, 14 and 40 have
		// mean 19 and variance 149; the squares 81, 49 and 25 pass, 441 fails.
		for(int i=0; i<calibrationSignalIndex; i++){
			if(( (calibrationSignals[i].qSum - averageQSum) * (calibrationSignals[i].qSum - averageQSum)) <= qVariance){
				if( ( (calibrationSignals[i].iSum - averageISum) * (calibrationSignals[i].iSum - averageISum)) <= iVariance){
					if(((float).5*(calibrationSignals[i].tEnd+calibrationSignals[i].tStart) - averageTime)
							* (((float).5*(calibrationSignals[i].tEnd+calibrationSignals[i].tStart) - averageTime)) <= timeVariance){
						newAverageQSum += calibrationSignals[i].qSum;
						newAverageISum += calibrationSignals[i].iSum;
						newAverageTime += (float).5*(calibrationSignals[i].tEnd + calibrationSignals[i].tStart );	
						numberOfNewData++;
					}
				}
			}
		}
		// If no sample passes, these become NaN.
		newAverageQSum /= numberOfNewData;
		newAverageISum /= numberOfNewData;
		newAverageTime /= numberOfNewData;
		
		postMessage("numberOfNewData: " + numberOfNewData +"\n");
		
		goodAverageQSum = newAverageQSum;
		goodAverageISum = newAverageISum;
		goodAverageTime = newAverageTime;
		
	}
	
	
	/**
	 * recordDataPoint -
	 *  uses the averageTime, averageISum and averageQSum to get polar data for a calibration point
	 *  
	 *  @param - n -  the index of the point to compute
	 *   should be 0-24
	 *  @param - x  - the X coordinate of the point
	 *  @params - y - the y coordinate of the point
	 */
	public void recordDataPoint(int n , float x, float y){
		//record data point
		calibrationData[n][0] = Math.atan2(goodAverageISum,goodAverageQSum);
		if(calibrationData[n][0] > 0){
			calibrationData[n][0] = calibrationData[n][0] - 2*Math.PI;
		}
		if(calibrationData[n][0] > (-Math.PI/2)){
			calibrationData[n][0] -= Math.PI*2.0;
		}
		calibrationData[n][1] = goodAverageTime;
		postMessage("averageISum: " + goodAverageISum+" averageQSum: " + goodAverageQSum +" averageTime: " +goodAverageTime +"\n");
		postMessage("translates to r: " + calibrationData[n][0] +" theta: " + calibrationData[n][1] + "\n" );
		postMessage("from " + calibrationSignalIndex +" samples\n");
		targetData[n][0] = x;
		targetData[n][1] = y;
	}
	
	void writeCalibrationDataToFile(){
	   //dump targetData[][] and calibrationData[][] to disk.
		try{
			// Overwrites lasercal.dat with 25 lines of "targetX targetY r theta", separated by
			// spaces.
			String calibrationDataFilename = System.getProperty("user.dir")+ System.getProperty("file.separator") + "lasercal.dat";
			BufferedWriter out = new BufferedWriter(new FileWriter(calibrationDataFilename, false));
			
			for (int i=0; i < NUMBER_OF_CALIBRATION_POINTS; i++){
				out.write( String.valueOf( targetData[i][0] ) + " " + targetData[i][1]+ " " + calibrationData[i][0] + " " + calibrationData[i][1] );
				out.newLine();
			}

			out.close();
		}catch (FileNotFoundException e){
			System.err.println("couldn't find file");
		} catch (EOFException e){
			System.err.println("file was incomplete");
		} catch (IOException ex){
			System.err.println(ex);
		}

    } // end of writecalibrationDataToFile

	
	void computeCalibrationCoefficients (){
		double x[] = new double[NUMBER_OF_CALIBRATION_POINTS];
		double y[] = new double[NUMBER_OF_CALIBRATION_POINTS];
		// All 25 rows are used, including any that recordDataPoint never filled; those hold zeros.
		for (int i = 0; i < NUMBER_OF_CALIBRATION_POINTS; i++) {
			x[i] = targetData[i][0];
			y[i] = targetData[i][1];
		}
		
		double xw[] = new double[NUMBER_OF_CALIBRATION_POINTS];
		double yw[] = new double[NUMBER_OF_CALIBRATION_POINTS];
		for (int i = 0; i < NUMBER_OF_CALIBRATION_POINTS; i++) {
			xw[i] = this.calibrationData[i][0];
			yw[i] = this.calibrationData[i][1];
		}
		
		// least-squares fit of the polynomial terms in (r, theta) to the target points
		double[][] f = new double[NUMBER_OF_CALIBRATION_POINTS][16];
		for(int i=0; i<NUMBER_OF_CALIBRATION_POINTS; i++){
			f[i][0] = 1;
			f[i][1] = xw[i];
			f[i][2] = yw[i];
			f[i][3] = xw[i]*xw[i];
			f[i][4] = xw[i]*xw[i]*xw[i];
			f[i][5] = yw[i]*yw[i];
			f[i][6] = yw[i]*yw[i]*yw[i];
			f[i][7] = xw[i]*yw[i];
			f[i][8] = xw[i]*xw[i]*yw[i];
			f[i][9] = xw[i]*yw[i]*yw[i];
			f[i][10] = xw[i]*yw[i]*yw[i]*yw[i];
			f[i][11] = xw[i]*xw[i]*xw[i]*yw[i];
			f[i][12] = xw[i]*xw[i]*yw[i]*yw[i];
			f[i][13] = xw[i]*xw[i]*xw[i]*yw[i]*yw[i];
			f[i][14] = xw[i]*xw[i]*yw[i]*yw[i]*yw[i];
			f[i][15] = xw[i]*xw[i]*xw[i]*yw[i]*yw[i]*yw[i];
		}
		
		double[] xwp = new double[16];
        double[] ywp = new double[16];
		
		double[][] fTranspose = VisualNumerics.math.DoubleMatrix.transpose(f);
		try{
			// Normal equations: (FᵀF)⁻¹Fᵀ multiplied by the target vector gives the least-squares
			// coefficients for each axis.
			double[][] invff = VisualNumerics.math.DoubleMatrix.multiply(
				VisualNumerics.math.DoubleMatrix.inverse(
						VisualNumerics.math.DoubleMatrix.multiply(
							fTranspose,
							f)),
	                fTranspose);

			xwp = VisualNumerics.math.DoubleMatrix.multiply(invff, x);
			ywp = VisualNumerics.math.DoubleMatrix.multiply(invff, y);
		}catch(VisualNumerics.math.MathException ex){
			// Nothing can be fitted: the coefficients, pfit and the predicted grid stay as they were.
			System.err.println(ex);
			return;
		}
		// x terms go first and y terms after, the layout computeXYCoordinates and pfit expect.
		coefficients = new double[xwp.length + ywp.length];
		for(int i=0; i<xwp.length; i++){
			coefficients[i] = xwp[i];
			System.out.println(i+":"+coefficients[i]);
		}
		for(int i=xwp.length; i<xwp.length + ywp.length; i++){
			coefficients[i] = ywp[i-xwp.length];
			System.out.println(i+":"+coefficients[i]);
		}
		// Saving to pfit lets the next constructor load this fit.
		writeCoefficientsToFile();
		// Fitted values at the calibration inputs, for comparison with the targets.
		predictedX = VisualNumerics.math.DoubleMatrix.multiply(f,xwp);
		predictedY = VisualNumerics.math.DoubleMatrix.multiply(f,ywp);
	}//end ComputeCalibrationCoefficients


	/*------------------------------------------
	 * SIGNEDTOUNSIGNED CONVERSION METHOD
	 *-----------------------------------------*/
	private int SignedToUnsigned(byte value){
		int unsigned = value;
		// Maps a byte to 0 to 255; for example (byte)0xF0, which is -16, becomes 240.
		if(unsigned < 0){ unsigned += 256; }
		return unsigned;
	}
	
	/**
	 ** adds an action listener to receive registration events from this component
	 **/
	public synchronized void addLaserListener(brireno.LaserRangefinder.LaserListener l){
		// The field is replaced by what LaserEventMulticaster returns, and dispatchLaserEvents
		// calls that one stored object.
		laserListener = brireno.LaserRangefinder.LaserEventMulticaster.add(laserListener, l);
	}
	
	/**
	 ** removes an action listener so it no longer receives events from this component
	 **/
	public synchronized void removeLaserListener(brireno.LaserRangefinder.LaserListener l) {
		laserListener = brireno.LaserRangefinder.LaserEventMulticaster.remove(laserListener, l);
	}

	/**
	 ** adds an action listener to receive hand motion events from this component
	 **/
	public synchronized void addLaserMotionListener(brireno.LaserRangefinder.LaserMotionListener l){
		laserMotionListener = brireno.LaserRangefinder.LaserEventMulticaster.add(laserMotionListener, l);
	}
	
	/**
	 ** removes an action listener so it no longer receives hand motion events from this component
	 **/
	public synchronized void removeLaserMotionListener(brireno.LaserRangefinder.LaserMotionListener l){
		laserMotionListener = brireno.LaserRangefinder.LaserEventMulticaster.remove(laserMotionListener, l);
	}

	private void postMessage(String s){
		if(frame != null){
			// Trimming and appending one newline makes each message end in exactly one newline.
			frame.postMessage(s.trim() + "\n");
		}
	}

	/*---------------------------------------------------
	** CONTROL METHODS
	**---------------------------------------------------*/
	public void runDebug(){
		// Clears any partial packet so bytes from before are not joined to new ones.
		currentPacket = null;
		readingLaserPackets = true;
		// debug makes serialEvent post packet bytes as text instead of decoding them.
		debug = true;
		laserWriter.send("DR");
		try{
			Thread.sleep(30);
		}catch (InterruptedException ex){ System.err.println(ex); }
	}

	public void runStandard(){
		currentPacket = null;
		readingLaserPackets = true;
		debug = false;
		// Unlike runDebug, this clears debug, so packets are decoded and events sent.
		laserWriter.send("R");
		try{
			Thread.sleep(30);
		}catch (InterruptedException ex){ System.err.println(ex); }
	}
  
	public void stop(){
		// Cleared before the command is sent, so any bytes arriving afterwards are shown as text
		// rather than decoded.
		readingLaserPackets = false;
		laserWriter.send("A");
		try{
			Thread.sleep(30);
		}catch (InterruptedException ex){ System.err.println(ex); }
	}

	public void setThreshold(int t){
			// Ignored while streaming. The value goes out as "T" followed by a high byte and a low
			// byte; for example, 1000 becomes 3 and 232.
			if(!readingLaserPackets){
				// split into high and low byte
				char tHigh = (char)(t/256);
				char tLow = (char)(t%256); 
				laserWriter.send("T");
				laserWriter.send(tHigh);
				laserWriter.send(tLow);
				try{
					Thread.sleep(10);
				}catch (InterruptedException ex){ System.err.println(ex); }
			}
	}

	public void setWait(int t){
		// Same framing as setThreshold, with "W": "W", high byte, low byte, and only while not
		// streaming.
		if(!readingLaserPackets){
			char tHigh = (char)(t/256);
			char tLow = (char)(t%256);
			laserWriter.send("W");
			laserWriter.send(tHigh);
			laserWriter.send(tLow);
			try{
				Thread.sleep(10);
			}catch (InterruptedException ex){ System.err.println(ex); }
		}
	}

  /*---------------------------------------------------
  ** CLEANUP METHOD
  **--------------------------------------------------*/
	public void close(){
		// The last command sent before the port closes is "A", the same one stop sends; after
		// close, the writer's stream can no longer be used.
		stop();
		runStandard();
		stop();
		serialPort.close();
	}
}// end LaserDriver class
