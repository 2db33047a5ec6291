/*
 * Holds a user's name, email and int permission code, all set once in the constructor and exposed
 * only through getters.
 */
package com.zoho.vault.model;

public class SharedUser
{
	private String userName, email;
	private int permission;
	public SharedUser(String userName, String email, int permissionMode)	
	{
		this.userName = userName;
		this.email = email;
		this.permission = permissionMode;
	}
	public String getName()
	{
		return userName;
	}
	public String getEmail()
	{
		return email;
	}
	public int getPermission()
	{
		return permission;
	}
}
