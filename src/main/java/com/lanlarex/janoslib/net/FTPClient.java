package com.lanlarex.janoslib.net;

import com.lanlarex.janoslib.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Generic class for FTP transactions.
 */
public class FTPClient
{
	private final InetAddress _serverAddress;
	private String _username, _password;
	
	private Socket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	
	/**
	 * Milliseconds. Applied only to data connections; the control socket is given no timeout.
	 */
	private int so_timeout = 10000;
	private StringBuffer logb = null;
	
	/** Set to true for passive mode transfers */
	private boolean passive = false;
	
	private boolean secure = false;
	
	/**
	 * Access an FTP server by name using port 21.
	 * 
	 * @param address the hostname or IP address.
	 */
	public FTPClient(String address) throws UnknownHostException 
	{
		_serverAddress = InetAddress.getByName(address);
	}

	/**
	 * Set the username and password for the transfer. 
	 */
	public FTPClient setCredentials(String username, String password)
	{
		_username = username;
		_password = password;
		return this;
	}
	
	/**
	 * Establish a TCP connection with the ftp server.
	 * @return <code>true</code> when the command stream is successfully initialized, 
	 * 		<code>false</code> otherwise.
	 */
	public boolean connect()
	{
		if(isConnected())
			return true;
	
		try {
			if(in != null)
				in.close();
			if(out != null)
				out.close();
			if(socket != null)
				socket.close();
			socket = new Socket(_serverAddress.getHostAddress(), 21);
			out = new PrintWriter(socket.getOutputStream());
			in = new BufferedReader(new InputStreamReader(socket.getInputStream() ) );
			secure = false;
			
			String resp = getresponse();			
			// A refused or missing greeting closes the socket again, so isConnected stays false.
			if(responseStatus(resp) != 2) {
				close();
				return false;
			}
		}
		catch (IOException ioe) { 
			logprintln(ioe);
			close();
			return false;
		}
		
		return true;
	}

	/**
	 * Close the TCP connection to the ftp server.
	 */
	public void close()
	{
		try {
			if(in != null)
				in.close();
			if(out != null)
				out.close();
			if(socket != null)
				socket.close();
		}
		catch (IOException ioe) { logprintln(ioe); }
		in = null;
		// Cleared even when closing throws, so isConnected reports false afterwards.
		out = null;
		socket = null;
	}
	
	/**
	 * Timeout for cli and data connection responses.
	 */
	public void setSoTimeout(int to)
	{
		so_timeout = to;
	}
	
	/**
	 * Set if passive mode is used for data transfers
	 */
	public void setPassive(boolean mode)
	{
		passive = mode;
	}
	
	/**
	 * Create a new log, throwing away the existing one
	 */
	public void resetLog()
	{
		logb = new StringBuffer(2048);
	}
	
	/**
	 * Enable or disable the log
	 */
	public void enableLog(boolean enable)
	{
		if(enable)
			logb = new StringBuffer(2048);
		else
			logb = null;
	}
	
	/**
	 * Return the current log, or null when the log is not enabled.
	 */
	public String getLog()
	{
		return logb == null ? null : logb.toString();
	}
	
	/**
	 * Login to the server with username/password defined by the last setCredentials() call.
	 */
	public boolean login()
	{
		return login(_username, _password);
	}
	
	/**
	 * Send the USER and PASS commands to the server.
	 * 
	 * @return <code>true</code> when the server accepts both username and
	 * 		password, <code>false</code> otherwise.
	 */
	public boolean login(String user, String pass)
	{
		setCredentials(user, pass);
		try {
			if(socket == null)
				return false;
			// The password is checked before USER goes out, so a rejected password sends nothing.
			checkCommandText(pass);
			String resp = command("USER " + user);
			// Only 331 (password required) moves on to PASS; any other reply to USER ends the
			// login with false.
			if (responseCode(resp) != 331)
				return false;
			
			logprintln("PASS *****");
			// Written directly rather than through command() so the log holds "PASS *****" and not
			// the password.
			out.print("PASS " + pass + "\r\n");
			out.flush();
			//Leave password out of command() call so logger won't see it
			resp = getresponse();
			if(responseStatus(resp) != 2)
				return false;
		}
		catch (IOException ioe) { logprintln(ioe); return false; }
		
		return true;
	}
	
	/**
	 * Issue a CDUP command to the server.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String cdup() 
	{
		return command("CDUP");		
	}
	
	/**
	 * Issue a CWD command to the server.
	 * 
	 * @param dir the name of the directory to navigate to.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String cwd(String dir) 
	{
		return command("CWD " + dir);
	}
	
	/**
	 * Issue a DELE command to the server.
	 * 
	 * @param file the name of the object to delete.
	 * 
	 * @return <code>true</code> when successful, <code>false</code> otherwise.
	 */
	public boolean delete(String file)
	{
		if(socket == null)
			return false;
		
		String resp = command("DELE " + file);		
		return responseCode(resp) == 250;
	}
	
	/**
	 * Issue a FEAT command to the server.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String feat()
	{
		return command("FEAT");
	}
	
	/**
	 * Issue a LIST/NLST command to the server.
	 * 
	 * @param nlst if <code>true</code> issue an NLST command, else a LIST command.
	 * 
	 * @return the exact response string sent by the server, which may be either
	 * 		a filename list or a detailed list, depending on the parameter.
	 */
	public String list(boolean nlst)
	{
		return command((nlst ? "NLST" : "LIST"));		
	}
	
	/**
	 * Issue a MDTM command to the server.
	 * 
	 * @param file the name of the remote file.
	 * 
	 * @return the exact response string sent by the server,
	 * 		<code>null</code> when not connected.
	 */
	public String mdtm(String file)
	{
		if(socket == null)
			return null;
		
		return command("MDTM " + file);
	}

	/**
	 * Issue a MFMT command to the server.
	 * 
	 * @param file the name of the remote file.
	 * @param filedate the file modified time of remote file.
	 * 
	 * @return the exact response string sent by the server,
	 * 		<code>null</code> when not connected.
	 */
	public String mfmt(String file, String filedate)
	{
		if(socket == null)
			return null;
		
		return command("MFMT " + filedate + " " + file);
	}

	/**
	 * Issue a MKDIR command to the server.
	 * 
	 * @param dir the name of the directory to create.
	 * 
	 * @return <code>true</code> when successful, <code>false</code> otherwise.
	 */
	public boolean mkdir(String dir)
	{
		if(socket == null)
			return false;
		
		String resp = command("MKD " + dir);
		// The standard reply is 257 "dir" created; any 2xx reply is a success.
		return responseStatus(resp) == 2;
	}
	
	/**
	 * Issue a MLSD command to the server.
	 * 
	 * @param dir the name of the directory to list, or any other object that
	 * 		participates in a wilcard specification.  When <code>null</code>,
	 * 		the current directory is listed.
	 * 
	 * @return the exact response string sent by the server,
	 * 		<code>null</code> when not connected.
	 */
	public String mlsd(String dir)
	{
		if(socket == null)
			return null;

		return command(dir == null ? "MLSD" : "MLSD " + dir);
	}

	/**
	 * Issue a MLST command to the server.
	 * 
	 * @param file the name of the object to retrieve the information on.
	 * 
	 * @return the response from the server
	 */
	public String mlst(String file)
	{
		if(socket == null)
			return null;

		return command(file == null ? "MLST" : "MLST " + file);
	}

	/**
	 * Issue a NOOP command to the server.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String noop()
	{
		return command("NOOP");
	}
	
	/**
	 * Issue a PWD command to the server.
	 * 
	 * @return the quoted directory name from the server's response, "" if none.
	 */
	public String pwd()
	{
		if(socket == null)
			return null;
	
		String resp = command("PWD");
		int pos1 = resp.indexOf('"'), pos2 = resp.lastIndexOf('"');
		// The opening quote must come after the code and a space, and there must be at least one
		// character between the quotes. For `257 "/pub" is current` the quotes are at 4 and 9,
		// giving "/pub".
		if(pos1 > 3 && pos2 > pos1 + 1)
			return resp.substring(pos1 + 1, pos2);
		return "";
	}
	
	/**
	 * Issue a PORT comand to the server.
	 */
	public String port(InetAddress addr, int portnum)
	{
		byte[] ip = addr.getAddress();
		// Only the first four address bytes are sent, so addr must be IPv4. The port is split into
		// high and low bytes: 1025 becomes "4,1".
		return command("PORT " + Integer.toString(ip[0] & 0xFF) + 
				"," + Integer.toString(ip[1] & 0xff) + 
				"," + Integer.toString(ip[2] & 0xFF) + 
				"," + Integer.toString(ip[3] & 0xFF) + 
				"," + Integer.toString(portnum / 0x100) + 
				"," + Integer.toString(portnum & 0xFF));
	}
	
	/**
	 * Issues a QUIT command to the server.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String quit()
	{
		return command("QUIT");
	}
	
	/**
	 * Issue a RNFR/RNTO pair of commands to the server.
	 * 
	 * @param from the name of the object to rename.
	 * @param to the name of the target of the rename.
	 * 
	 * @return <code>true</code> when successful, <code>false</code> otherwise.
	 */
	public boolean rename(String from, String to)
	{
		if(socket == null)
			return false;
		
		String resp = command("RNFR " + from);
		// RNTO is sent only after RNFR reports the rename pending (350).
		if(responseCode(resp) != 350)
			return false;
		resp = command("RNTO " + to);		
		return responseCode(resp) == 250;
	}
	
	/**
	 * Issue a RMD command to the server.
	 * 
	 * @param dir the name of the directory to remove.
	 * 
	 * @return <code>true</code> when successful, <code>false</code> otherwise.
	 */
	public boolean rmdir(String dir)
	{
		if(socket == null)
			return false;

		String resp = command("RMD " + dir);
		return responseCode(resp) == 250;
	}
	
	/**
	 * Issue a SIZE command to the server.
	 * 
	 * @param file the name of the file to examine.
	 * 
	 * @return the size in bytes when successful, 0 otherwise.
	 */
	public int size(String file)
	{
		if(socket == null)
			return 0;
		
		String resp = command("SIZE " + file);
		// The text after "213 " must fit an int, or NumberFormatException is thrown.
		if(responseCode(resp) == 213)
			return Integer.parseInt(resp.substring(4));
		return 0;
	}
	
	/**
	 * Issue a SYST command to the server.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String syst()
	{
		return command("SYST");
	}
	
	/**
	 * Issue a TYPE command to the server.
	 * 
	 * @param stype the type to set.
	 * 
	 * @return the exact response string sent by the server.
	 */
	public String type(String stype)
	{
		if(socket == null)
			return null;
		return command("TYPE " + stype);
	}

	/**
	 * Issue a PASV command to the server.
	 * 
	 * @return an array of 6 bytes with the remote address's octets an the
	 * 		socket port number, <code>null</code> otherwise.
	 */
	public byte[] pasv()
	{
		byte[] params = new byte[6];
		if(socket == null)
			return null;
		
		String resp = command("PASV");
		// 227 is the passive mode reply.
		if(responseCode(resp) != 227)
			return null;
		//227 Entering Passive Mode (192,168,0,19,4,1).
		int b, n, p;
		// Scanning starts at index 4, past the reply code. Each run of digits fills one byte, and
		// any non-digit separates runs. Fewer than six runs leaves the remaining bytes at zero.
		for(n = 0, p = 4; n < 6 && p < resp.length(); )
		{
			if(!Character.isDigit(resp.charAt(p)))
			{
				p++;
				continue;
			}

			for(b = 0; p < resp.length(); )
			{
				char ch = resp.charAt(p++);
				if(!Character.isDigit(ch))
					break;
				b = 10 * b + (ch - '0');
				// A field of 256 or more cannot fit a byte, so the reply is rejected.
				if(b >= 0x100)
					return null;
			}
			params[n++] = (byte)b;
		}

		return params;
	}
	
	/**
	 * Open a data connection, send a LIST/NLST command, return its exact response.
	 * 
	 * @param nlst if <code>true</code> a NLST command is issued, else a LIST 
	 * 		command.
	 * 
	 * @return the exact response string sent by the server, which may be either
	 * 		a filename list or a detailed list, depending on the parameter.
	 */
	public String dir(boolean nlst)
	{
		String content = "";
		
		ServerSocket port = null;
		try 
		{
			TextCollector dc;
			if(passive)
			{
				byte[] params = pasv();
				// 192,168,0,19,4,1
				if(params == null)
					return content;
				// Only the port bytes are used; the data connection goes to the control
				// connection's server address. Bytes 4,1 give 4*256+1 = 1025.
				int portnum = (((params[4] & 0xFF) << 8) | (params[5] & 0xFF)) & 0xFFFF;
				
				dc = new TextCollector(_serverAddress, portnum, so_timeout, secure);
			}
			else
			{
				// Port 0 lets the system choose a free port. The listener is bound before PORT is
				// sent, so the server's connection has something to reach.
				port = new ServerSocket(0);
				
				InetAddress address = NetworkUtils.getLocalAddressFor(_serverAddress);
				int portnum = port.getLocalPort();
				
	            port(address, portnum);
	            
				dc = new TextCollector(port, so_timeout, secure);
			}
			// Started before LIST is sent, so the data connection is open or accepting while the
			// control reply is awaited.
			new Thread( dc ).start();
	
            String resp = list(nlst);
			// A 1xx reply is preliminary and is always followed by another, so reading continues
			// until the final reply.
			while( responseStatus(resp) == 1 )
				resp = getresponse();
			
			//getting the response should wait for dir transfer anyway,
			//but this is not assumed.
			if(responseStatus(resp) == 2)
				while( dc.isRunning() )		//how do I use join properly?
					sleep( 50 );
					
			// On a reply other than 2xx the collector is not waited for, and the content is
			// whatever it has gathered so far.
			if(dc.getLog() != null)
				logprint(dc.getLog());
						
			if(port != null)
				port.close();			
			content = dc.getContent();
		}
		catch(IOException ioe) { logprintln(ioe); }

		return content;
	}
	
	public FileEntry[] parseDir( String listing ) throws ParseException
	{
		int format = -1, year = -1;
		FileEntry list[] = new FileEntry[0];
		BufferedReader reader = new BufferedReader( new StringReader( listing ) );
		try {
			String line;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				int len = tokenlen(line, 0);
				// The format is chosen from the first token of the first recognizable line. A
				// token made only of "-drwx" marks a Unix listing. A token made only of "-/" and
				// digits marks a Windows listing. Lines that match neither before a format is
				// chosen, such as "total 12", are skipped.
				if(format == -1) {
					int n;
					for(n = 0; n < len && "-drwx".indexOf(line.charAt(n), 0) != -1; n++);
					if(n == len) {
						format = 1;		//Unix
						Date dt = new Date();
						year = dt.getYear() + 1900;
					}
					else {
						for(n = 0; n < len && "-/0123456789".indexOf(line.charAt(n), 0) != -1; n++);
						if(n != len)
							continue;
						format = 2;		//Windows
					}
				}
				
				FileEntry fe = new FileEntry();
				int n;
				if(format == 1) {
					if(line.charAt(0) == 'd')
						fe.directory = true;
					int n1 = nexttoken(line, 0);			//rights
					n1 = nexttoken(line, n1);				//links
					n1 = nexttoken(line, n1);				//owner
					n1 = nexttoken(line, n1);				//group
					// Four tokens are skipped from the line start, so n1 is at the size field.
					fe.size = Integer.parseInt(line.substring(n1, n1 + tokenlen(line, n1))); 
					
					n1 = nexttoken(line, n1);
					len = nexttoken(line, n1);
					String monthString = line.substring(n1, len).trim();
					monthString = monthString.toLowerCase();
					// The month token is matched against three-letter names; dividing the offset
					// by 3 gives a zero-based month.
					int i = "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(monthString);
					i /= 3;
					int beginningOfDay = len;
					len = nexttoken(line, len);
					line.substring(beginningOfDay, len).trim();
					
					// len now ends the time token, so dateString covers month, day and time.
					len += tokenlen(line, len);
					String dateString = line.substring(n1, len);
					
					// Unix listings omit the year for recent files, showing a time instead; assume the
					// most recent past occurrence
					Calendar cal = Calendar.getInstance();
					int currentMonthIndex = cal.get(Calendar.MONTH);
					year = cal.get(Calendar.YEAR);
					// A listed month after the current month is taken as last year, e.g. "dec"
					// read in March.
					if(i > currentMonthIndex)
						year--;
					// An older entry shows its year in place of the time, and keeps it.
					if(dateString.indexOf(':') >= 0)
						dateString = dateString + " " + year;
					
					fe.modified = Date.parse(dateString);
					
					n1 = nexttoken(line, len);

					// The name is the rest of the line, so names containing spaces are kept whole.
					fe.name = line.substring(n1);
				}
				else {
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
					len = nexttoken(line, 0);
					len += tokenlen(line, len);
					// Date and time are the first two tokens, parsed together with this pattern.
					fe.modified = dateFormat.parse(line.substring(0, len)).getTime();
					n = nexttoken(line, len);
					String ssize = line.substring(n, n+tokenlen(line, n));
					// A size field containing "dir" marks a directory, and its size stays 0.
					if(ssize.toLowerCase().indexOf("dir") >= 0)
						fe.directory = true;
					else
						fe.size = Integer.parseInt(ssize);
					n = nexttoken(line, n);
					fe.name = line.substring(n);
				}
				
				FileEntry copy[] = list;
				// The array is rebuilt one element larger for every entry.
				list = new FileEntry[copy.length + 1];
				for(n = 0; n < copy.length; n++)
					list[n] = copy[n];
				list[n] = fe;
			}
		}
		catch(IOException ex) {
			logprintln( ex );
		}

		return list;
	}
	
	/**
	 * Skips the token at pos and the spaces after it. Returns the start of the next token, or -1
	 * if no further token exists.
	 */
	private int nexttoken(String str, int pos)
	{
		int end;
		for(end = str.length(); pos < end && str.charAt(pos) != ' '; pos++);
		for(; pos < end && str.charAt(pos) == ' '; pos++);
		if(pos == end)
			pos = -1;

		return pos;
	}

	/**
	 * Counts characters up to the next space or the end of the string; this is 0 when pos is on a
	 * space.
	 */
	private int tokenlen(String str, int pos)
	{
		int end, ptr;
		for(ptr = pos, end = str.length(); ptr < end && str.charAt(ptr) != ' '; ptr++);
		return ptr - pos;
	}
	
	/**
	 * Open a data connection, issue a RETR command, copy the data to a file.
	 * 
	 * @param dstfile the destination file name.
	 * @param remotefile the file name on the remote system.  This name
	 * 		must resolve from the current working directory.
	 * 
	 * @return <code>true</code> when the file retrieval terminates successfully,
	 * 		<code>false</code> otherwise.
	 */
	public boolean retrieve(String dstfile, String remotefile)
	{
		ServerSocket port = null;
		try 
		{
			FileRetrieve fr;
			if(passive)
			{
				byte[] params = pasv();
				// 192,168,0,19,4,1
				if(params == null)
					return false;
				int portnum = (((params[4] & 0xFF) << 8) | (params[5] & 0xFF)) & 0xFFFF;
				
				fr = new FileRetrieve(dstfile, _serverAddress, portnum, so_timeout, secure);
			}
			else
			{
				port = new ServerSocket(0);
				
				InetAddress address = NetworkUtils.getLocalAddressFor(_serverAddress);
				int portnum = port.getLocalPort();
				
	            port(address, portnum);
	            
	            fr = new FileRetrieve(dstfile, port, so_timeout, secure);
			}
			// Started before RETR is sent, so the worker is connecting or accepting when the
			// server opens the transfer.
			new Thread( fr ).start();

			String resp = command("RETR " + remotefile);
			// A 5xx reply means no transfer will follow; closing the listener ends the worker's
			// accept.
			if(responseStatus(resp) == 5) {
				closeQuietly(port);
				return false;
			}
            while( responseStatus(resp) == 1 )
            	resp = getresponse();
				
			while( fr.isRunning() )		//how do I use join properly?
				sleep( 50 );
			
			if(fr.getLog() != null)
				logprint(fr.getLog());
			
			if(port != null)
				port.close();		
			// Only a 2xx final reply means the whole file arrived.
			if(responseStatus(resp) != 2)
				return false;

			// Copy the remote modification time to the local file
			resp = command("MDTM "+remotefile);				
			// "213 " plus 14 digits (yyyyMMddHHmmss, in UTC) is 18 characters. Date.UTC takes
			// years since 1900 and a zero-based month.
			if(responseCode(resp) == 213 && resp.length() >= 18)
			{
				int yr = Integer.parseInt(resp.substring(4, 8)) - 1900;
				int mon = Integer.parseInt(resp.substring(8, 10)) - 1;
				int day = Integer.parseInt(resp.substring(10,12));
				int hr = Integer.parseInt(resp.substring(12,14));
				int min = Integer.parseInt(resp.substring(14,16));
				int sec = Integer.parseInt(resp.substring(16,18));
				Date dt = new Date(Date.UTC(yr, mon, day, hr, min, sec));
				File file = new File(dstfile);
				file.setLastModified(dt.getTime());
			}
		}
		catch(IOException ioe) { logprintln(ioe); return false; }
		
		return true;
	}
	
	/**
	 * Open a data connection, send a STOR command, copy a local file's contents to it.
	 * 
	 * @param srcfile the source file name.
	 * @param remotefile the file name to create on the remote system.  This 
	 * 		name must resolve from the current working directory.
	 * 
	 * @return <code>true</code> when the file store terminates successfully,
	 * 		<code>false</code> otherwise.
	 */
	public boolean store(String srcfile, String remotefile)
	{
		ServerSocket port = null;
		try 
		{
			FileStore fs;
			if(passive)
			{
				byte[] params = pasv();
				// 192,168,0,19,4,1
				if(params == null)
					return false;
				int portnum = (((params[4] & 0xFF) << 8) | (params[5] & 0xFF)) & 0xFFFF;
				
				fs = new FileStore(srcfile, _serverAddress, portnum, secure);
			}
			else
			{
				port = new ServerSocket(0);
				
				InetAddress address = NetworkUtils.getLocalAddressFor(_serverAddress);
				int portnum = port.getLocalPort();
				
	            port(address, portnum);
	            
	            fs = new FileStore(srcfile, port, secure);
			}
			// Started before STOR is sent, as for RETR, since a server may send its preliminary
			// reply only once the data connection is open.
			new Thread( fs ).start();

			String resp = command( "STOR " + remotefile );
			// 221 means the server is closing the control connection, so the local side is closed
			// as well. On a refusal the listener is closed, which ends the worker's accept.
			if(221 == responseCode(resp)) {
				// Closing Data Connection, Force User To Reconnect To FTP Server
				closeQuietly(port);
				close();
				return false;
			}
			if(responseStatus(resp) == 5) {
				closeQuietly(port);
				return false;
			}
			
			while( responseStatus(resp) == 1 )
				resp = getresponse();
			
			//The response code may be 226, but it is not guaranteed
			//that all bytes will be finished writing to the socket
			//before the data connection is closed.  Wait for the
			//thread to finish, then close both connections.
			while( fs.isRunning() )		//how do I use join properly?
				sleep( 50 );
			
			if(fs.getLog() != null)
				logprint(fs.getLog());
			
			// The listener is closed only after the worker has finished accepting and sending.
			if(port != null)
				port.close();			
			// Only a 2xx final reply means the server kept the whole file.
			if(responseStatus(resp) != 2)
				return false;
				
			File file = new File(srcfile);
			long timestamp = file.lastModified();		
			Date dt = new Date(timestamp);
			// The local modification time is sent to MFMT in the same 14-digit UTC form that MDTM
			// returns.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			resp = command("MFMT "+format.format(dt)+" "+remotefile);
			if(221 == responseCode(resp)) {
				// Closing Data Connection, Force User To Reconnect To FTP Server
				close();
				return false;
			}
		}
		catch (IOException ioe) { logprintln(ioe); return false; }

		return true;
	}

	/**
	 * Prepare and send an FTP command, return the response.
	 * 
	 * @param cmd the string with the command to send.
	 * 
	 * @return the exact server's response, "" if the command couldn't be sent.
	 */
	public String command(String cmd) {
		// Checked before the connection test, so CR or LF throws IllegalArgumentException even
		// when not connected.
		checkCommandText(cmd);
		try 
		{
			// Returns "" when not connected. responseCode and responseStatus throw on "", which is
			// why most commands test socket before calling here.
			if(socket == null)
				return "";
			logprintln(cmd);
			out.print(cmd + "\r\n");
			out.flush();
			return getresponse();
		}
		catch(IOException ioe) { logprintln(ioe); }
		return "";
	}

	/**
	 * Rejects text that would end the command line early.
	 */
	private static void checkCommandText(String text)
	{
		if(text != null && (text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0))
			throw new IllegalArgumentException("line break in FTP command");
	}

	/**
	 * Retrieve server's response.
	 * 
	 * @return the exact server's response.
	 */
	private String getresponse() throws IOException
	{
		String response = in.readLine(), str;
		// End of stream means the server closed the control connection; throwing lets callers log
		// it and report failure.
		if(response == null)
			throw new IOException("no response");
		
		// A reply is one line unless its fourth character is a hyphen. A multi-line reply runs
		// until a line with the same three-digit code followed by a space, e.g. "211-Features" up
		// to "211 End"; lines are rejoined with CRLF.
		if( response.length() < 4 || response.charAt( 3 ) == ' ')
		{
			logprintln( response );	
			return response;
		}
	
		while((str = in.readLine()) != null)
		{
			response += "\r\n" + str;
			if( str.length() >= 4 )
				if(str.substring(0, 3).compareTo( response.substring(0, 3)) == 0)
					if(str.charAt(3) == ' ')
						break;
		}
		
		logprintln( response );	
		return response;
	}
	
	/**
	 * Returns the first 3 digits of a server response.
	 * 
	 * @param response the server response.
	 * 
	 * @return the response code, which is normally the first 3 digits of a 
	 * 		server response string.
	 */
	public int responseCode(String response)
	{
		return Integer.parseInt(response.substring(0, 3));
	}
	
	/**
	 * Returns the first digits of a server response.
	 * 
	 * @param response the server response.
	 * 
	 * @return the response status, which is normally the first digits of a 
	 * 		server response string.
	 */
	public int responseStatus(String response) {
		return Integer.parseInt(response.substring(0, 1));
	}

	/**
	 * Returns the second digits of a server response.
	 * 
	 * @param response the server response.
	 * 
	 * @return the response purpose, which is normally the second digits of a 
	 * 		server response string.
	 */
	public int responsePurpose(String response)
	{
		return Integer.parseInt(response.substring(1, 2));
	}
	
	/**
	 * Prints the argument and a line break to the log string.
	 * @param obj the object to be printed
	 */
	private void logprintln(Object obj)
	{
	    logprint(obj);
	    logprint("\r\n");
	}
	
	/**
	 * Prints the argument to the log string, if the log is enabled.
	 * @param obj the object to be printed
	 */
	private void logprint(Object obj)
	{
    	if(logb != null)
    		logb.append(obj.toString());
	}
	
	private void sleep(int millis)
	{
		try { Thread.sleep(millis); }
		catch(InterruptedException ie) { }
	}
	
	/**
	 * Closes what a failed transfer left open. A null is skipped, and an error while closing is
	 * ignored, since the failure itself is already logged.
	 */
	static void closeQuietly(Closeable... resources)
	{
		for(Closeable resource : resources)
		{
			try {
				if(resource != null)
					resource.close();
			}
			catch(IOException ioe) { }
		}
	}
	
	/**
	 * Returns true of we've established a socket connection with the server
	 * @return boolean
	 */
	public boolean isConnected() {
		return socket != null;
	}
}
