package com.lanlarex.janoslib.net;

/**
 * Contains information about a remote directory's entries.
 */
public class FileEntry 
{
	/**
	 * The name of the entry.
	 */
	public String name;
	
	/**
	 * The size in bytes.
	 */
	public int size;
	
	/**
	 * The modification timestamp, in milliseconds since Jan 1, 1970.
	 */
	public long modified;
	
	/**
	 * Is this entry a directory?
	 */
	public boolean directory;
}
