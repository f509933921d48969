/*
 * Reads a LIST or NLST listing from one FTP data connection on a worker thread and keeps it as
 * text. It either connects to the port announced in the PASV reply or accepts one connection on a
 * listening socket. The client starts it before sending the listing command, waits until isRunning
 * is false, then reads getContent and getLog.
 */
package com.lanlarex.janoslib.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Used to implement the LIST and NLST commands in socket threads.
 */
class TextCollector
implements Runnable 
{
	private ServerSocket socket = null;
	private Socket data = null;
	private InetAddress address = null;
	private int port = 0;
	private String content = "";
	// Set from construction, so a caller that polls before run starts does not see it finished.
	private volatile boolean running = true;
	private int so_timeout;
	private String log = "";
	private boolean secure;

	TextCollector(ServerSocket port, int to, boolean sec)
	{
		socket = port;
		so_timeout = to;
		secure = sec;
	}

	TextCollector(InetAddress addr, int portnum, int to, boolean sec)
	{
		address = addr;
		port = portnum;
		so_timeout = to;
		secure = sec;
	}

	@Override
	public void run()
	{
		running = true;
		try 
		{
			if(socket == null)
				data = new Socket( address, port );
			else
			{
				socket.setSoTimeout( so_timeout );
				// A timeout waiting for the server lands in the outer catch and leaves the content
				// empty.
				data = socket.accept();
			}
			data.setSoTimeout( so_timeout );
			BufferedReader in = new BufferedReader( new InputStreamReader(data.getInputStream()) );
			String str;
			
			try {
				// readLine strips each terminator, so "\r\n" is appended back. For example, lines
				// "a" and "b" give "a\r\nb\r\n". A read timeout keeps whatever was collected so
				// far.
				while((str = in.readLine()) != null)
					content += str + "\r\n";
			}
			catch(SocketTimeoutException ste) { logprintln(ste); }
			data.close();
			if(socket != null)
				socket.close();
		}
		catch (IOException ioe) { 
			logprintln(ioe);
			FTPClient.closeQuietly(data, socket);
		}
		// Cleared on every path, and the content is complete only once this is false.
		running = false;
	}
	
	String getContent()
	{
		return content;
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
