package com.norlavex.manager.bean;

/**
 * 玩家配置 user.prop，由游戏写入，清理资源时保留。
 */
public class AGMPropUser extends AGMPropBase
{
	public static AGMPropUser Create()
	{
		AGMPropUser prop = new AGMPropUser();
		prop.loadPropByName("user.prop");
		return prop;
	}

	// "log=true" opens log printing and storing
	public boolean isLogPrintOpen()
	{
		return "true".equals(getValue("log"));
	}

	// The language is kept as its index, e.g. "language=2" gives "en_US"
	public String getLanguageStr()
	{
		try
		{
			return getLanguageStrByIndex(Integer.parseInt(getValue("language").trim()));
		}
		catch (NumberFormatException e)
		{
			return "";
		}
	}

	public String getSubGameStr()
	{
		return getValue("subgame");
	}

	public String getEglsAccountStr()
	{
		return getValue("passport");
	}

	public String getRoleIdStr()
	{
		return getValue("roleId");
	}
}
