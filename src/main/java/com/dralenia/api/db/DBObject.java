/*
 * Tags a serializable record with a table name and one of nine integer mode codes. Calls such as
 * create() or delete() overwrite the mode, the is... methods test it, and getModeName turns it
 * into a text label.
 */
package com.dralenia.api.db;

import java.io.Serializable;

public class DBObject implements Serializable
{
	/**
	 * Only one mode is held at a time, so calling update() after create() replaces NEW with UPDATE
	 * rather than combining them.
	 */
	public static final int NONE = 0;
	public static final int NEW = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;
	public static final int SAVE_OR_UPDATE = 4;
	public static final int SAVE_IF_NOT_EXIST = 5;
	public static final int REPLACE =6;
	public static final int CREATE_WITH_ON_DUPLICATE = 7;
	public static final int CREATE_IGNORE = 8;
	
	/**
	 * Both fields are transient, so after Java deserialization they come back as null and 0, which
	 * is NONE, and must be set again.
	 */
	protected transient String tableName;
	protected transient int mode = NONE;
	
	public DBObject()
	{
		
	}
		
	public String getTableName()
	{
		return tableName;
	}
	
	public void setTableName(String tb)
	{
		tableName = tb;
	}

	public int getMode() {
		return mode;
	}
	
	/**
	 * Any value outside 1 to 8, NONE included, falls through to "none"; for example, mode 7 gives
	 * "createReplace", not "replace".
	 */
	public String getModeName()
	{
		if (mode == NEW)
		{
			return "create";
		}
		else if (mode == UPDATE)
		{
			return "update";
		}
		else if (mode == DELETE)
		{
			return "delete";
		}
		else if (mode == SAVE_OR_UPDATE)
		{
			return "saveOrUpdate";
		}
		else if (mode == SAVE_IF_NOT_EXIST)
		{
			return "saveIfNotExist";
		}
		else if (mode == REPLACE)
		{
			return "replace";
		}
		else if (mode == CREATE_WITH_ON_DUPLICATE)
		{
			return "createReplace";	
		}
		else if (mode == CREATE_IGNORE)
		{
			return "createIgnore";	
		}
		else
		{
			return "none";
		}
	}
	
	public void noAction()
	{
		mode = NONE;
	}

	public void create()
	{
		mode = NEW;
	}
		
	public void update()
	{
		mode = UPDATE;
	}
	
	public void delete()
	{
		mode = DELETE;
	}
	
	public void saveOrUpdate()
	{
		mode = SAVE_OR_UPDATE;
	}
	
	public void saveIfNotExist()
	{
		mode = SAVE_IF_NOT_EXIST;
	}
	
	public void replace()
	{
		mode = REPLACE;	
	}
	
	public void createReplace()
	{
		mode = CREATE_WITH_ON_DUPLICATE;	
	}
	
	public void createIgnore()
	{
		mode = CREATE_IGNORE;	
	}
	
	public boolean isCreate()
	{
		return mode == NEW;
	}

	public boolean isUpdate()
	{
		return mode == UPDATE;
	}
	
	public boolean isDelete()
	{
		return mode == DELETE;
	}
	
	public boolean isSaveOrUpdate()
	{
		return mode == SAVE_OR_UPDATE;
	}
	
	public boolean isSaveIfNotExist()
	{
		return mode == SAVE_IF_NOT_EXIST;
	}

	public boolean isReplace()
	{
		return mode == REPLACE;
	}
	
	public boolean isCreateReplace()
	{
		return mode == CREATE_WITH_ON_DUPLICATE;
	}
	
	public boolean isCreateIgnore()
	{
		return mode == CREATE_IGNORE;
	}
}
