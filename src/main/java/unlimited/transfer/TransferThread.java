/*
 * Copies one transfer's data on a worker thread and reports its progress to Observable listeners.
 * The constructor that is used sets the mode flags, and run picks one of four loops: byte stream
 * to byte stream, character reader to writer, byte stream into a RandomAccessFile, or a chunked
 * upload with one HTTP request per buffer. Each loop updates transferred, sessionBytes, speed and
 * percent, then calls publishProgress so observers can read the state through the getters. The
 * loops check finished after every read and stop once it is true, which setFinished can set. When
 * a loop ends or catches an IOException, it closes its streams, sets finished and publishes one
 * last time, with error, incomplete and errorMessage describing any failure.
 */
package unlimited.transfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Date;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

import unlimited.ftp.FtpSession3;

/**
 * Observers are notified with no argument, so they must pull the state through the getters below.
 */
public class TransferThread extends Observable implements Runnable
{
	/**
	 * Used only in HTTP mode; after the first chunk it is rewritten so later requests append.
	 */
	private java.net.URL url = null;
	private BufferedInputStream input = null;
	private BufferedOutputStream output = null;
	private RandomAccessFile file = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private String name = "";
	/**
	 * Serves both as the stop signal checked after each read and as the completion flag observers
	 * see.
	 */
	boolean finished = false;
	/**
	 * run tests randomAccess first, then binaryMode, then httpMode; binaryMode defaults to true,
	 * but every constructor except the first sets it false.
	 */
	boolean binaryMode = true;
	boolean httpMode = false;
	boolean randomAccess = false;
	/**
	 * Average KB/s since startTime, computed from sessionBytes.
	 */
	double speed = 0;
	int percent = 0;
	/**
	 * Divisor for percent; only writeBytes skips the percent update when it is not positive.
	 */
	long size = 0;
	/**
	 * Starts at the constructor's value, so a resumed transfer counts bytes already present, while
	 * sessionBytes counts only this run and drives speed.
	 */
	long transferred = 0;
	long sessionBytes = 0;
	/**
	 * incomplete is set together with error when a connection drop leaves transferred different
	 * from size.
	 */
	boolean error = false, incomplete = false;
	long startTime = 0;

	int bufferSize = 256;
	int charBufferSize = 256;
	/**
	 * Starting chunk size for HTTP mode; after each chunk it is replaced by a size derived from
	 * the measured speed.
	 */
	int httpBufferSize = 20480;

	/**
	 * Read only by uploadOverHttp, for getConnectionMode and isUnixLikeRoot.
	 */
	FtpSession3 session = null;

	/**
	 * Sent as the PS request header, as the text true or false.
	 */
	boolean secureForward = false;

	/**
	 * The next HTTP chunk is kps * 1024 * multiplier bytes, about multiplier seconds of data at
	 * the average speed.
	 */
	private int multiplier = 2;
	private String errorMessage;

	public void setSession(FtpSession3 session) { this.session = session; }
	public void setBufferSize(int value) { this.bufferSize = value; }
	public void setCharBufferSize(int value) { this.charBufferSize = value; }
	public void setHttpBufferSize(int value) { this.httpBufferSize = value; }
	public boolean isError() { return error; }
	public boolean isIncomplete() { return incomplete; }

	/**
	 * Binary mode: the thread closes both streams when the copy ends or fails.
	 */
	public TransferThread(String name, long size, long transferred, BufferedInputStream input, BufferedOutputStream output)
	{
		this.input = input;
		this.output = output;
		this.name = name;
		this.size = size;
		this.transferred = transferred;
		binaryMode = true;
	}

	/**
	 * Character mode: counts are in chars, so transferred and speed measure characters here.
	 */
	public TransferThread(String name, long size, long transferred, BufferedReader reader, BufferedWriter writer)
	{
		this.reader = reader;
		this.writer = writer;
		this.name = name;
		this.size = size;
		this.transferred = transferred;
		binaryMode = false;
	}

	/**
	 * Writes go to the file's current pointer; the thread never seeks, so the caller positions the
	 * file.
	 */
	public TransferThread(String name, long size, long transferred, BufferedInputStream input, RandomAccessFile file)
	{
		this.input = input;
		this.file = file;
		this.name = name;
		this.size = size;
		this.transferred = transferred;
		binaryMode = false;
		randomAccess = true;
	}

	/**
	 * Only input is kept, and httpMode is set so that run reaches uploadOverHttp.
	 */
	public TransferThread(String name, long size, long transferred, BufferedInputStream input, BufferedOutputStream output, java.net.URL url, boolean secureForward)
	{
		// just use one stream to transfer mode info
		this.input = input;
		this.name = name;
		this.size = size;
		this.transferred = transferred;
		binaryMode = false;
		httpMode = true;
		this.url = url;
		this.secureForward = secureForward;
	}

	public void run()
	{
		if(randomAccess == true)
		{
			writeRandomAccess();
		}
		else if(binaryMode == true)
		{
			writeBytes();
		}
		else if(httpMode == true)
		{
			uploadOverHttp();
		}
		else
		{
			writeChars();
		}
	}

	private void writeRandomAccess()
	{
		try
		{
			int length, readCount = 0;
			double kps = 0;
			byte [] buffer = new byte[bufferSize];
			// readCount is post-incremented, so the first read always publishes, then reads 3, 6,
			// 9 and so on until the interval adapts.
			int publishInterval = 3;
			startTime = new Date().getTime();
			while((length = input.read(buffer)) != -1)
			{
				// The check comes after the read, so a buffer already read when stopping is
				// dropped, not written.
				if(finished == true) break;
				file.write(buffer, 0, length);
				transferred += length;
				sessionBytes += length;
				// Progress is published every publishInterval-th read; after 30 reads the interval
				// follows the speed, e.g. 400 KB/s gives publishInterval = 400 / 4 + 1 = 101.
				if((readCount++ % publishInterval) == 0)
				{
					//update speed
					kps = ((sessionBytes / 1024D) / ((new Date().getTime() - startTime) / 1000D));
					speed = kps;
					// For example, 512 of 2048 bytes gives 25.
					percent = (int)Math.round((transferred / (double)size) * 100D);
					publishProgress();
					//after 30 loops, publish progress less often at higher speeds
					if(readCount > 30)
					{
						// Math.min caps the long result before the cast to int.
						publishInterval = (int)Math.min((Math.round(kps) / 4) + 1, Integer.MAX_VALUE);
					}
				}
			}
			input.close();
			file.close();
			finished = true;
			publishProgress();
		}
		catch(IOException e)
		{
			try
			{
				// A "Socket closed" message is treated as a deliberate close rather than an error,
				// but the streams are still closed and finished is published.
				if(e.getMessage().compareTo("Socket closed") != 0) error = true;
				input.close();
				file.close();
				finished = true;
				publishProgress();
			}
			catch(IOException ex)
			{
				if(ex.getMessage().compareTo("Socket closed") != 0) error = true;
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	private void writeChars()
	{
		try
		{
			int count, readCount = 0;
			double kps = 0;
			char [] buffer = new char[charBufferSize];
			int publishInterval = 3;
			startTime = new Date().getTime();
			while((count = reader.read(buffer)) != -1)
			{
				if(finished == true) break;
				writer.write(buffer, 0, count);
				transferred += count;
				sessionBytes += count;
				// Same adaptive publish schedule as writeRandomAccess: every third read at first,
				// then about kps / 4 + 1 reads apart.
				if((readCount++ % publishInterval) == 0)
				{
					//update speed
					kps = ((sessionBytes / 1024D) / ((new Date().getTime() - startTime) / 1000D));
					speed = kps;
					percent = (int)Math.round((transferred / (double)size) * 100D);
					publishProgress();
					//after 30 loops, publish progress less often at higher speeds
					if(readCount > 30)
					{
						publishInterval = (int)Math.min((Math.round(kps) / 4) + 1, Integer.MAX_VALUE);
					}
				}
			}
			reader.close();
			writer.flush();
			writer.close();
			finished = true;
			publishProgress();
		}
		catch(IOException e)
		{
			// Unlike the byte loops, any IOException here counts as an error.
			error = true;
			try
			{
				reader.close();
				writer.flush();
				writer.close();
				finished = true;
				publishProgress();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	// transfer method for binary data
	private void writeBytes()
	{
		try
		{
			int count, readCount = 0;
			double kps = 0;
			byte [] buffer = new byte[bufferSize];
			int publishInterval = 3;
			startTime = new Date().getTime();
			while((count = input.read(buffer)) != -1)
			{
				if(finished == true) break;
				output.write(buffer, 0, count);
				transferred += count;
				sessionBytes += count;
				if((readCount++ % publishInterval) == 0)
				{
					//update speed
					kps = ((sessionBytes / 1024D) / ((new Date().getTime() - startTime) / 1000D));
					speed = kps;
					// Guards the division when the total size is unknown or zero, leaving percent
					// unchanged.
					if(size > 0)
					{
						percent = (int)Math.round((transferred / (double)size) * 100D);
					}
					publishProgress();
					//after 30 loops, publish progress less often at higher speeds
					if(readCount > 30)
					{
						// For example, 40 KB/s gives 40 / 4 + 1 = 11, so progress is published on
						// every 11th read.
						publishInterval = (int)((Math.round(kps) / 4) + 1);
					}
					//just in case
					if(publishInterval <= 0) publishInterval = 1;
				}
			}
			input.close();
			output.flush();
			output.close();
			finished = true;
			publishProgress();
		}
		catch(java.net.SocketException e)
		{
			try
			{
				input.close();
				output.flush();
				output.close();
				// A dropped socket is an error only if the byte count falls short of size.
				if(transferred != size)
				{
					error = true;
					incomplete = true;
				}
				errorMessage = e.getMessage();
				finished = true;
				publishProgress();
			}
			catch(IOException ex)
			{
				if(ex.getMessage().compareTo("Socket closed") != 0) error = true;
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			// No streams are closed on this path; the failure is only reported.
			error = true;
			incomplete = true;
			errorMessage = e.getMessage();
			finished = true;
			publishProgress();
			e.printStackTrace();
		}
		catch(IOException e)
		{
			try
			{
				if(e.getMessage().compareTo("Socket closed") != 0) error = true;
				// A reset also marks the transfer incomplete when the byte count falls short of
				// size.
				if(e.getMessage().equals("Connection reset by peer"))
				{
					if(transferred != size)
					{
						error = true;
						incomplete = true;
					}
				}
				errorMessage = e.getMessage();
				input.close();
				output.flush();
				output.close();
				finished = true;
				publishProgress();
			}
			catch(IOException ex)
			{
				if(ex.getMessage().compareTo("Socket closed") != 0) error = true;
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	// uploads a file in chunks, one HTTP request per chunk
	private void uploadOverHttp()
	{
		java.net.URLConnection connection = null;
		System.out.println("started http upload thread");

		// request Microsoft VM permissions unless the session is in mode 2 or 3
		if(session.getConnectionMode() != 2 && session.getConnectionMode() != 3)
		{
			// PolicyEngine.assertPermission is called once per permission: network, file,
			// property, exec and UI.
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY);
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.UI);
		}

		try
		{
			int length;
			double kps = 0;
			byte [] buffer = new byte[httpBufferSize];
			startTime = new Date().getTime();

			String localIp = null;

			try
			{
				// The first address resolved for the local host name is MD5-hashed to hex. If any
				// step throws, localIp keeps its last value, and a null one is sent as the text
				// null in the IP header.
				localIp = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())[0].getHostAddress();

				unlimited.security.Digest md5 = new unlimited.security.Digest();
				byte [] b = new byte[16];
				md5.update(localIp.getBytes(), 0, localIp.length());
				localIp = unlimited.security.Digest.toHex(md5.digest());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			//check for gzip encoding
			boolean gzip = (url.toString().indexOf("gz=true") != -1);

			// Lets observers see the transfer start before any bytes are sent.
			publishProgress();

			// With nothing available from input, a single request with an empty body is sent, and
			// the server's reply is still read for limit or error.
			if(input.available() <= 0)
			{
				if(session.isUnixLikeRoot() == true)
				{
					try
					{
						// Builds the JDK's internal HttpURLConnection by reflection through its
						// (URL, String, int) constructor; on failure this branch falls back to
						// url.openConnection.
						Class c = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
						Class [] classList = { url.getClass(), url.getHost().getClass(), int.class };
						Object [] args = { url, url.getHost(), new Integer(url.getPort())};
						connection = (java.net.URLConnection)c.getConstructor(classList).newInstance(args);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						connection = url.openConnection();
					}
				}
				else
				{
					connection = url.openConnection();
				}
				// Each request carries the PS and IP headers and a multipart/form-data content
				// type.
				connection.setRequestProperty("PS", secureForward + "");
				connection.setRequestProperty("IP", localIp + "");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("Content-type", "multipart/form-data");
				DataOutputStream out = null;

				GZIPOutputStream gout = null;
				if(gzip == false)
				{
					out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
				}
				else
				{
					gout = new GZIPOutputStream(connection.getOutputStream());
					out = new DataOutputStream(new BufferedOutputStream(gout));
				}
				out.flush();
				if(gzip == true) gout.finish();
				out.close();

				DataInputStream result = new DataInputStream(connection.getInputStream());
				String s = "";
				// A reply line equal to limit stops the upload; a line starting with error also
				// sets error and keeps that line as errorMessage.
				while((s = result.readLine()) != null)
				{
					if(s.equals("limit")) finished = true;
					if(s.startsWith("error"))
					{
						finished = true;
						error = true;
						errorMessage = s;
					}
				}
				result.close();
				if(session.isUnixLikeRoot() == true) connection = null;
			}
			else
			{
				// Each read from input becomes one request whose body is that chunk, and the
				// buffer is resized between requests.
				while((length = input.read(buffer)) != -1)
				{
					if(finished == true) break;
					if(session.isUnixLikeRoot() == true)
					{
						try
						{
							Class c = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
							Class [] classList = { url.getClass(), url.getHost().getClass(), int.class };
							Object [] args = { url, url.getHost(), new Integer(url.getPort())};
							connection = (java.net.URLConnection)c.getConstructor(classList).newInstance(args);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						connection = url.openConnection();
					}
					connection.setRequestProperty("PS", secureForward + "");
					connection.setRequestProperty("IP", localIp + "");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestProperty("Content-type", "multipart/form-data");
					DataOutputStream out = null;

					GZIPOutputStream gout = null;
					if(gzip == false)
					{
						out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
					}
					else
					{
						// The chunk length is passed as the gzip stream's internal buffer size.
						gout = new GZIPOutputStream(connection.getOutputStream(), length);
					}

					if(gzip == true)
					{
						gout.write(buffer, 0, length);
						gout.finish();
						gout.close();
					}
					else
					{
						out.write(buffer, 0, length);
						out.flush();
						out.close();
					}

					// Counted once the body is written, before the server's reply is read.
					transferred += length;
					sessionBytes += length;

					DataInputStream result = new DataInputStream(connection.getInputStream());
					String s = "";
					if(session.isUnixLikeRoot() == true)
					{
						StringBuffer sBuff = new StringBuffer();
						int x = 0;
						// Reads the reply byte by byte until end of stream or a zero byte, then
						// compares the whole text against limit and error.
						while((x = result.read()) > 0)
						{
							char ch = (char)x;
							sBuff.append(ch);
						}
						s = new String(sBuff);
						if(s.equals("limit")) finished = true;
						if(s.startsWith("error"))
						{
							finished = true;
							error = true;
							errorMessage = s;
						}
					}
					else
					{
						while((s = result.readLine()) != null)
						{
							if(s.equals("limit")) finished = true;
							if(s.startsWith("error"))
							{
								finished = true;
								error = true;
								errorMessage = s;
							}
						}
					}
					result.close();

					//size the next chunk from the average speed and the multiplier
					kps = ((sessionBytes / 1024D) / ((new Date().getTime() - startTime) / 1000D));
					speed = kps;
					// For example, 204800 bytes sent in 2 seconds gives kps 100, and 100 * 1024 *
					// 2 = 204800 bytes for the next chunk.
					int nextBufferSize = (int)(kps * 1024 * multiplier);
					// Keeps chunks at no fewer than 20480 bytes, even when speed is low.
					if(nextBufferSize < 20480) nextBufferSize = 20480;
					setHttpBufferSize(nextBufferSize);
					buffer = new byte[httpBufferSize];

					percent = (int)Math.round((transferred / (double)size) * 100D);
					publishProgress();

					if(session.isUnixLikeRoot() == true) connection = null;
					String newHref = "";

					// further chunks are appended to the remote file
					String file = url.toString();
					// Replaces everything after the last = with APPE, so a?mode=x becomes
					// a?mode=APPE; applying it again changes nothing.
					file = file.substring(0, file.lastIndexOf("=") + 1) + "APPE";
					url = new java.net.URL(file);
				}
			}
			input.close();
			finished = true;
			publishProgress();
		}
		catch(IOException e)
		{
			try
			{
				// As in the other loops, a closed socket ends the upload without marking an error.
				if(e.getMessage().compareTo("Socket closed") != 0) error = true;
				input.close();
				finished = true;
				publishProgress();
			}
			catch(IOException ex)
			{
				if(ex.getMessage().compareTo("Socket closed") != 0) error = true;
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	public void publishProgress()
	{
		// notifyObservers does nothing unless the changed flag is set, and observers run on the
		// calling thread, usually the transfer thread.
		setChanged();
		notifyObservers();
	}

	/**
	 * Recomputes the value from transferred and size instead of returning the percent field, so it
	 * reflects every byte, not only the last published read.
	 */
	public int getPercent() { return (int)Math.round((transferred / (double)size) * 100D); }
	public double getSpeed() { return speed; }
	public String getName() { return name; }
	public long getTransferred() { return transferred; }
	public long getSize() { return size; }
	public boolean isFinished() { return finished; }
	/**
	 * Setting true makes the running loop stop after its next read.
	 */
	public void setFinished(boolean b) { finished = b; }
	/**
	 * Measured from the startTime set when the running loop began.
	 */
	public double getElapsedSeconds() { return ((new Date().getTime() - startTime) / 1000D); }
	public boolean isBinaryMode() { return binaryMode; }
	public boolean isHttpMode() { return httpMode; }

	public void setMultiplier(int value) { this.multiplier = value; }
	public int getMultiplier() { return multiplier; }

	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public String getErrorMessage() { return errorMessage; }
	public long getSessionBytes() { return sessionBytes; }
}
