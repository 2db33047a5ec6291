/*
 * Carries one stored secret: owner and type ids, name, URL, a data string, tags, notes, file info
 * and sharing details. It also holds access-control and request state and the auto-login,
 * auto-submit, favourite and shared flags. Most members are plain get/set pairs with no
 * validation, and the boxed Long fields read null until set. Two setters change their input before
 * storing it: setCheckoutValidity stores an absolute time, and setIsAccessControlConfigured stores
 * a 0 or 1 int.
 */
package com.zoho.vault.model;

import java.util.ArrayList;

public class Secret
{
	/**
	 * Boxed so that null means never set. Their setters take a primitive long, except
	 * setCheckOutTimeOut, which accepts a Long and can store null.
	 */
	private Long secretId, ownerId, secretTypeId, creationTime, lastModified, policyId,requestId, checkOutTimeValidity, checkOutTimeOut;
	private String classificationString, customColumnString, secretNameString, sharingDirectionString, secretUrlString, secretDataString, descriptionString,
	fileInfo, tagsString,notesString;
	private boolean  isAutoLogin, isAutoSubmit, isFavourite, isShared;
	private ArrayList<SharingDetailsPair> sharingDetailsList;
	/**
	 * displayAcIcon backs getShowAcIcon and setShowAcIcon, and accessControlConfigured holds only
	 * 0 or 1.
	 */
	private int displayAcIcon, sharingLevel, accessControlConfigured,requestStatus;

	public Secret()
	{

	}
	public Long getSecretId()
	{
		return secretId;
	}
	
	public void setSecretId(long secretId)
	{
		this.secretId = secretId;
	}
	public int getShowAcIcon() 
	{
		return displayAcIcon;
	}
	
	public void setShowAcIcon(int showAcIcon) 
	{
		this.displayAcIcon = showAcIcon;
	}
	
	public String getSecretNameString()
	{
		return secretNameString;
	}
	
	public void setSecretNameString(String secretNameString)
	{
		this.secretNameString = secretNameString;
	}

	public Long getSecretTypeId()
	{
		return secretTypeId;
	}
	
	/**
	 * Returns the absolute deadline computed in setCheckoutValidity, not the duration that was
	 * passed in.
	 */
	public Long getCheckoutValidity()
	{
		return checkOutTimeValidity;
	}
	
	/**
	 * Adds the duration, taken as milliseconds, to the current epoch time. A call at 1,000,000 ms
	 * with 300,000 stores 1,300,000, and each new call moves the deadline again.
	 */
	public void setCheckoutValidity(long expiryTime) 
	{
		this.checkOutTimeValidity = System.currentTimeMillis()+ expiryTime;
	}
	
	public void setSecretTypeId(long secretTypeId)
	{
		this.secretTypeId = secretTypeId;
	}

	public String getSecretUrlString()
	{
		return secretUrlString;
	}

	public void setSecretUrlString(String secretUrlString)
	{
		this.secretUrlString = secretUrlString;
	}

	public String getDescriptionString()
	{
		return descriptionString;
	}

	public void setDescriptionString(String description)
	{
		this.descriptionString = description;
	}

	public boolean isAutoLogin()
	{
		return isAutoLogin;
	}
	
	public void setPolicyId(long policyId)
	{
		this.policyId = policyId;
	}
	
	public void setAutoLogin(boolean isAutoLogin)
	{
		this.isAutoLogin = isAutoLogin;
	}

	public boolean isAutoSubmit()
	{
		return isAutoSubmit;
	}

	public void setAutoSubmit(boolean isAutoSubmit)
	{
		this.isAutoSubmit = isAutoSubmit;
	}

	public boolean isFavourite()
	{
		return isFavourite;
	}

	public void setFavourite(boolean isFavourite)
	{
		this.isFavourite = isFavourite;
	}

	public boolean isShared()
	{
		return isShared;
	}
	
	public void setSecretSharingLevel(int sharingLevel)
	{
		this.sharingLevel = sharingLevel;
	}
	
	public int getSecretSharingLevel()
	{
		return sharingLevel;
	}

	public void setShared(boolean isShared)
	{
		this.isShared = isShared;
	}

	/**
	 * Returns the raw Long passed to setCreationTimeDate, not a Date object.
	 */
	public Long getCreationTimeDate()
	{
		return creationTime;
	}

	public void setCreationTimeDate(long creationTimeDate)
	{
		this.creationTime = creationTimeDate;
	}

	public Long getLastModifiedDate()
	{
		return lastModified;
	}

	public void setLastModifiedDate(long lastModifiedDate)
	{
		this.lastModified = lastModifiedDate;
	}

	public String getSharingDirectionString()
	{
		return sharingDirectionString;
	}

	public void setSharingDirectionString(String sharingDirectionString)
	{
		this.sharingDirectionString = sharingDirectionString;
	}

	/**
	 * Returns the stored list itself, which is null until setSharingDetailsList has run.
	 */
	public ArrayList<SharingDetailsPair> getSharingDetailsList() 
	{
		return sharingDetailsList;
	}
	public void setSharingDetailsList(ArrayList<SharingDetailsPair> sharingDetailsList) 
	{
		this.sharingDetailsList = sharingDetailsList;
	}

	public String getCustomColumnString()
	{
		return customColumnString;
	}

	public void setCustomColumnString(String customColumnString) 
	{
		this.customColumnString = customColumnString;
	}

	public String getClassificationString()
	{
		return classificationString;
	}

	public void setClassificationString(String classificationString)
	{
		this.classificationString = classificationString;
	}

	public String getTagsString()
	{
		return tagsString;
	}

	public void setTagsString(String tagsString)
	{
		this.tagsString = tagsString;
	}

	public String getSecretDataString() 
	{
		return secretDataString;
	}

	public void setSecretDataString(String secretDataString) 
	{
		this.secretDataString = secretDataString;
	}
	public void setNotesString(String notesString){
		this.notesString=notesString;
	}
	public String getNotesString() 
	{
		return notesString;
	}

	public void setFileInfo(String fileInfo) 
	{
		this.fileInfo = fileInfo;
	}
	public String getFileInfo() 
	{
		return fileInfo;
	}
	
	@Override
	public String toString()
	{
		// Joins name, URL and favourite flag with spaces; an unset field prints as null, for
		// example "Mail null false".
		return secretNameString+" "+secretUrlString+" "+isFavourite;
	}
	public void setIsAccessControlConfigured(boolean isAccessControlConfigured) 
	{
		// Maps true to 1 and false to 0; getIsAccessControlConfigured returns this int rather than
		// a boolean.
		this.accessControlConfigured = isAccessControlConfigured ? 1 : 0;
	}
	public void setOwnerId(long ownerId) 
	{
		this.ownerId = ownerId;
	}
	public void setCheckOutTimeOut(Long checkOutTimeOut)
	{
		this.checkOutTimeOut = checkOutTimeOut;
	}
	public void setAccessRequestId(long requestId) 
	{
		this.requestId = requestId;
	}
	public void setRequestStatus(int reqStatus) 
	{
		this.requestStatus = reqStatus;
	}
	public int getIsAccessControlConfigured() 
	{
		return accessControlConfigured;
	}
	public Long getOwnerId() 
	{
		return ownerId;
	}
	public Long getPolicyId() 
	{
		return policyId;
	}
	public Long getCheckOutTimeOut()
	{
		return checkOutTimeOut;
	}
	public Long getAccessRequestId() 
	{
		return requestId;
	}
	public int getRequestStatus() 
	{
		return requestStatus;
	}
	
	
}
