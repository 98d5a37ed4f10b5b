package com.norlavex.manager.bean;

import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMStringUtil;

import java.util.HashMap;

/**
 * Holds key/value settings loaded from a file. Each setValue writes the whole map back to the last
 * path loaded.
 */
public class AGMPropBase
{
	/**
	 * "zh_CN" appears at both index 0 and index 1, so the array length (12) fixes the valid index
	 * range.
	 */
	private static String[] mLanguageArr = {"zh_CN", "zh_CN", "en_US", "zh_TW", "ko_KR", "ja_JP", "en_GB", "en_CA", "fr_FR", "de_DE", "it_IT", "fr_CA"};
	protected HashMap<String, String> mCurrProp = new HashMap<String, String>();
	protected String mFilePathString = null;
	
	// Load data by filename
	public void loadPropByName(String fileName)
	{
		byte[] configFileData = null;
		if(fileName == null || fileName.equals(""))
		{
			AGMDebugUtil.logPrint("loadPropByName function get blank filename");
		}
		else
		{
			mFilePathString = AGMFileUtil.getResRootPath(fileName);
			configFileData = AGMFileUtil.readByteFromFile(mFilePathString);
			if(configFileData != null)
			{
				// New entries are merged into the existing map, which is never cleared.
				// mFilePathString is updated even when the read fails, so later saves go to the
				// new path.
				AGMFileUtil.loadPropertyData(configFileData, mCurrProp);
			}
		}
	}
	
	// Load data by filepath
	public void loadPropByPath(String filePath)
	{
		byte[] configFileData = null;
		if(filePath == null || filePath.equals(""))
		{
			AGMDebugUtil.logPrint("loadPropByPath function get blank path");
		}
		else
		{
			mFilePathString = filePath;
			configFileData = AGMFileUtil.readByteFromFile(mFilePathString);
			if(configFileData != null)
			{
				AGMFileUtil.loadPropertyData(configFileData, mCurrProp);
			}
		}
	}
	
	// Get value by key
	public String getValue(String key)
	{
		String valueStr = "";
		// A missing key, or an empty key, gives "" and never null.
		if(mCurrProp != null && !key.equals(""))
		{
			valueStr = mCurrProp.get(key);
		}
		if(valueStr == null)
		{
			valueStr = "";
		}
		return valueStr;
	}
	
	// Set value by key
	public void setValue(String key, String value)
	{
		// Blank keys or values are ignored, so this can never remove an entry or set it to empty.
		if(!AGMStringUtil.isStringBlank(value) && !AGMStringUtil.isStringBlank(key))
		{
			mCurrProp.put(key, value);
			AGMFileUtil.savePropertyData(mFilePathString, mCurrProp);
		}
	}
	
	// Get the number of configuration data
	public int getSize()
	{
		int currSize = 0;
		if(mCurrProp != null)
		{
			currSize = mCurrProp.size();
		}
		return currSize;
	}
	
	// Get the HashMap of configuration data
	public HashMap<String, String> getProp()
	{
		// This is the live map. Changes made through it are saved only at the next setValue.
		return mCurrProp;
	}
	
	// Get the language type INT value by language string
	public static int getLanguageIndexByStr(String languageStr)
	{
		// Index 0 is not a language index (see getLanguageStrByIndex), so "zh_CN" gives 1. Unknown
		// strings give -1.
		int currLanguageIndex = -1;
		for(int i = 1; i < mLanguageArr.length; i ++)
		{
			if(mLanguageArr[i].equals(languageStr))
			{
				currLanguageIndex = i;
				break;
			}
		}
		return currLanguageIndex;
	}
	
	// Get the language type string by index
	public static String getLanguageStrByIndex(int index)
	{
		String currLanguageStr = "";
		// Indexes from 1 to 11 are accepted. Any other index, including 0, gives "".
		if(index >= 1 && index < mLanguageArr.length)
		{
			currLanguageStr = mLanguageArr[index];
		}
		return currLanguageStr;
	}
}
