package com.zoho.vault.model;

import java.util.ArrayList;
import java.util.List;

public class Group
{
	private List<String> children = new ArrayList<String>();
	private String string;
	
	public Group(String title)
	{
		string = title;
	}
	
	public String getName()
	{
		return string;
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
