/*
 * Names a group and holds its child strings, starting with an empty list that setChildren replaces
 * by reference.
 */
package com.zoho.vault.model;

import java.util.ArrayList;
import java.util.List;

public class Group
{
	private List<String> children = new ArrayList<String>();
	private String name;
	
	public Group(String title)
	{
		name = title;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setChildren(List<String> children)
	{
		this.children = children;
	}
	
	public List<String> getChildren()
	{
		return children;
	}
}
