/*
 * Copies the bytes of one FTP data connection into a local file on a worker thread, for the
 * client's RETR. In passive mode it connects out to a given address and port. In active mode it
 * accepts one connection on a listening socket. The client starts it before sending RETR and polls
 * isRunning until it turns false. It then reads getLog to merge this worker's errors into its own
 * log.
 */
package com.lanlarex.janoslib.net;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Used to implement the RETR command in socket threads.
 */
class FileRetrieve
implements Runnable 
{
	private ServerSocket socket = null;
	private Socket data = null;
	private InetAddress address = null;
	private int port = 0;
	private String filename;
	// Set from construction, so a caller that polls before run starts does not see it finished.
	private volatile boolean running = true;
	private int so_timeout;
	private String log = "";
	private boolean secure;

	FileRetrieve(String file, ServerSocket port, int to, boolean sec)
	{
		filename = file;
		socket = port;
		so_timeout = to;
		secure = sec;
	}

	FileRetrieve(String file, InetAddress addr, int portnum, int to, boolean sec)
	{
		filename = file;
		address = addr;
		port = portnum;
		so_timeout = to;
		secure = sec;
	}

	@Override
	public void run()
	{
		running = true;
		byte[] bufr = new byte[8192];
		FileOutputStream fileOutputStream = null;
		try 
		{
			fileOutputStream = new FileOutputStream(filename);
			// A null listener means the passive constructor was used. Otherwise the accept is
			// bounded by so_timeout, and a timeout there lands in the outer catch.
			if(socket == null)
				data = new Socket( address, port );
			else 
			 {
				socket.setSoTimeout( so_timeout );
				data = socket.accept();
			}
			data.setSoTimeout( so_timeout );
			InputStream inputStream = data.getInputStream();
			int nread;
			try {
				// read returns -1 once the server closes the data connection. A timeout or error
				// mid-transfer is only logged, and the partial file is still closed as normal.
				while((nread = inputStream.read(bufr)) > 0)
					fileOutputStream.write(bufr, 0, nread);
			}
			catch(SocketTimeoutException ste) { logprintln(ste); }
			catch(IOException ioe) { logprintln(ioe); }
			fileOutputStream.close();
			inputStream.close();
			data.close();
			if(socket != null)
				socket.close();
		}
		catch (IOException ioe) { 
			logprintln(ioe);
			FTPClient.closeQuietly(fileOutputStream, data, socket);
		}
		// Cleared on every path, success or failure, since the client loops until this is false.
		running = false;
	}

	boolean isRunning()
	{
		return running;
	}

	void resetLog() {
		log = "";
	}

	void disableLog() {
		log = null;
	}

	String getLog() {
		return log;
	}

	private void logprintln(Object obj) {
		logprint(obj);
		logprint("\r\n");
	}

	private void logprint(Object obj) {
		// With the log disabled, messages go to standard output instead of being kept.
		if(log == null)
			System.out.print(obj);
		else
			log += obj.toString();
	}
}
