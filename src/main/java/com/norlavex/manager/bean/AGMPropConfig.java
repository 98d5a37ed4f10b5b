/*
 * Create loads config.prop through AGMPropBase.loadPropByName; the getters and setters then read
 * and write the notifyFlag, notifyType and notifyInterval keys as strings through getValue and
 * setValue.
 */
package com.norlavex.manager.bean;

/**
 * 通知配置 config.prop：是否开启通知、通知类型、轮询间隔(分钟)。
 */
public class AGMPropConfig extends AGMPropBase
{
	public static AGMPropConfig Create()
	{
		AGMPropConfig prop = new AGMPropConfig();
		prop.loadPropByName("config.prop");
		return prop;
	}

	public String getNotifyFlag()
	{
		return getValue("notifyFlag");
	}

	public void setNotifyFlag(String flag)
	{
		setValue("notifyFlag", flag);
	}

	public String getNotifyType()
	{
		return getValue("notifyType");
	}

	public void setNotifyType(String type)
	{
		setValue("notifyType", type);
	}

	public String getNotifyInterval()
	{
		return getValue("notifyInterval");
	}

	public void setNotifyInterval(String interval)
	{
		setValue("notifyInterval", interval);
	}
}
