/*
 * Holds one push message parsed from a JSON object. CreateWithJsonStr requires title, content,
 * msgType, linkType and pushMode, reads the rest optionally, and returns null if any required key
 * fails. The constants are the values AGMNotificationService compares msgType, linkType and
 * targetType against.
 */
package com.norlavex.manager.background;

import com.norlavex.manager.utils.AGMDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * notify msgData config
 */
public class AGMNotifyMsgData {
	public static final int LinkType_enterGame =0;
	public static final int LinkType_openUrl   =1;
	
	public static final int NotifyType_normal   =0;
	public static final int NotifyType_bigImage =1;
	public static final int NotifyType_bigText  =2;
	
	
	public static final int TargetType_all = 0; //推送整服
	public static final int TargetType_onePerson = 1; //单独某部分玩家
	
	/**
	 * Package-private; AGMNotificationService reads these fields directly.
	 */
	int linkType,msgType,targetType;
	String title,content,linkUrl,bigImageUrl,bigTxtContent,bigTxtTitle,bigTxtSummary;
	String runScripts, nativeFlagValue;
	
	/**
	 * CreateWithJsonStr does not call this; it only matters for instances built some other way.
	 */
	public void init(){
		msgType=NotifyType_normal;
		linkType=LinkType_enterGame;
		title="";
		content="";
		linkUrl="";
		bigImageUrl="";
		bigTxtContent="";
		bigTxtSummary="";
		runScripts = "";
		nativeFlagValue = "";
	}
	
	public static AGMNotifyMsgData CreateWithJsonStr(String jsonStr){
		
		AGMNotifyMsgData msgData=null;
		try{
			msgData=new AGMNotifyMsgData();
			JSONObject dataJson=new JSONObject(jsonStr);
			
			msgData.title=dataJson.getString("title");
			msgData.content=dataJson.getString("content");
			msgData.msgType=dataJson.getInt("msgType");
			msgData.linkType=dataJson.getInt("linkType");
			// targetType is read from the JSON key "pushMode".
			msgData.targetType=dataJson.getInt("pushMode");
			
			// optString yields an empty string for absent keys, so these fields are never null
			// after a successful parse.
			msgData.linkUrl = dataJson.optString("linkUrl");
			msgData.bigImageUrl = dataJson.optString("bigImageUrl");
			msgData.bigTxtContent = dataJson.optString("bigTxtContent");
			msgData.bigTxtTitle = dataJson.optString("bigTxtTitle");
			msgData.bigTxtSummary = dataJson.optString("bigTxtSummary");
			
			msgData.runScripts = dataJson.optString("runScripts");
			// nativeFlagValue is read from the JSON key "nativeFlagKey".
			msgData.nativeFlagValue = dataJson.optString("nativeFlagKey");
			
		}catch(JSONException e){
			AGMDebugUtil.logPrint("ERROR!! JSONException mapping error");
			e.printStackTrace();
			msgData = null;
		}
		
		return msgData;
	}
	
}
