package com.norlavex.manager.bean;

/**
 * 游戏配置 game.prop，首次启动时从assets的game.prop/game0.prop拷贝。
 */
public class AGMPropGame extends AGMPropBase
{
	public static AGMPropGame Create()
	{
		AGMPropGame prop = new AGMPropGame();
		prop.loadPropByName("game.prop");
		return prop;
	}

	// Push server host[:port], without scheme
	public String getNotifyUrlStr()
	{
		return getValue("notifyUrl");
	}

	// Passport server host[:port], used for push when notifyUrl is blank
	public String getPassportUrlStr()
	{
		return getValue("passportUrl");
	}

	// Default language, e.g. "zh_CN"
	public String getLanguageStr()
	{
		return getValue("language");
	}

	public String getGameSignStr()
	{
		return getValue("game");
	}
}
