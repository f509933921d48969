/*
 * Sends a local file's bytes over one FTP data connection on a worker thread, for the client's
 * STOR. It connects out to a given port in passive mode, or accepts one connection on a listening
 * socket in active mode. The client starts it before sending STOR and waits on isRunning before
 * closing its side.
 */
package com.lanlarex.janoslib.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Used to implement the STOR command in socket threads.
 */
class FileStore
implements Runnable 
{
	private ServerSocket socket = null;
	private Socket					data = null;
	private InetAddress			address = null;
	private int							port = 0;
	private String filename;
	// Set from construction, so a caller that polls before run starts does not see it finished.
	private volatile boolean			running = true;
	private String						log = "";
	private boolean						secure;

	FileStore(String file, ServerSocket port, boolean sec)
	{
		filename = file;
		socket = port;
		secure = sec;
	}

	FileStore(String file, InetAddress addr, int portnum, boolean sec)
	{
		filename = file;
		address = addr;
		port = portnum;
		secure = sec;
	}

	@Override
	public void run()
	{
		running = true;
		byte[] bufr = new byte[1400];
		FileInputStream fileInputStream = null;
		try 
		{
			fileInputStream = new FileInputStream(filename);
			// Unlike the other workers, no socket timeout is set. The accept therefore waits until
			// a connection comes or the client closes the listener after a refused STOR, which
			// throws into the catch.
			if(socket == null)
				data = new Socket( address, port );
			else
				data = socket.accept();
			OutputStream outputStream = data.getOutputStream();
			int nread;

			while((nread = fileInputStream.read(bufr)) > 0) 
			{
				outputStream.write(bufr, 0, nread);
				// Each chunk of up to 1400 bytes is flushed as soon as it is written.
				outputStream.flush();
			}
			// Closing the stream ends the data connection, which the server takes as end of file
			// before sending its final reply.
			outputStream.close();
			fileInputStream.close();
			data.close();
			if(socket != null)
				socket.close();
		}
		catch (IOException ioe) { 
			logprintln(ioe);
			FTPClient.closeQuietly(fileInputStream, data, socket);
		}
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
		if(log == null)
			System.out.print(obj);
		else
			log += obj.toString();
	}
}
