/*
 * Pairs an int sharing level with a string naming who it is shared to; the constructor sets both
 * and neither changes afterwards.
 */
package com.zoho.vault.model;

public class SharingDetailsPair 
{
	private int sharingLevel;
	private String sharedToString;
	public SharingDetailsPair(int sharedLevel, String sharedTo)
	{
		
		this.sharingLevel = sharedLevel;
		this.sharedToString = sharedTo;
	}
	public int getSharingLevel()
	{
		return sharingLevel;
	}
	public String getSharedToString()
	{
		return sharedToString;
	}
	
}
