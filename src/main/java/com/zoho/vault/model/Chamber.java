/*
 * Holds one chamber record: name, description, creation time, ids, secret count, and shared and
 * synced flags, filled through setters with no checks. The id and time fields are boxed Long, so
 * their getters return null until the matching setter runs. secretCount and the two flags start at
 * 0 and false.
 */
package com.zoho.vault.model;

public class Chamber
{
	private String chamberNameString;
	private String chamberDescString;
	private Long creationTime, chamberId, userId;
	private int secretCount;
	private boolean isShared, isSynced;
	
	public Chamber()
	{
		
	}

	public Long getChamberId()
	{
		return chamberId;
	}
	
	public Long getUserId()
	{
		return userId;
	}

	/**
	 * Takes a primitive long, so a set value can never be null; only an unset field reads back
	 * null.
	 */
	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public void setChamberId(long chamberId)
	{
		this.chamberId = chamberId;
	}

	public String getChamberNameString()
	{
		return chamberNameString;
	}

	public void setChamberNameString(String chamberNameString)
	{
		this.chamberNameString = chamberNameString;
	}

	public boolean getIsShared()
	{
		return isShared;
	}
	public void setIsShared(boolean isShared)
	{
		this.isShared = isShared;
	}

	public String getChamberDescString()
	{
		return chamberDescString;
	}

	public void setChamberDescString(String chamberDescString)
	{
		this.chamberDescString = chamberDescString;
	}

	public Long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}
	public int getSecretCount() 
	{
		return secretCount;
	}
	public void setSecretCount(int secretCount) 
	{
		this.secretCount = secretCount;
	}

	public boolean isSynced()
	{
		return isSynced;
	}

	public void setSynced(boolean isSynced)
	{
		this.isSynced = isSynced;
	}
}
