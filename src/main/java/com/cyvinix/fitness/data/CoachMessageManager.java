/*
 * Keeps the coach's message list in a static, process-wide holder that is created empty on first
 * access and replaced whole when server JSON is saved. Nothing is written to disk. The static
 * methods that touch the holder hold the class lock.
 */
package com.cyvinix.fitness.data;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CoachMessageManager {
	public static class MessageContentListData{
		public List<CoachMessageContent> msgs = null;
		public static class CoachMessageContent{
			public int id;
			public String subject;
			public String content;
			public String sendTime;
			public int type;
		}
	}
	public static class MessageObjectListData{
		public List<CoachMessageObject> msgs = null;
		public static class CoachMessageObject{
			public int id;
			public String subject;
			public String content;
			public String sendTime;
			public int type;
		}
	}
	
	private static volatile MessageContentListData mMessagesData = null;
	public static synchronized void initEmptyMessageContentList(){
		mMessagesData.msgs = new ArrayList<MessageContentListData.CoachMessageContent>();
	}
	
	/**
	 * Creates the holder lazily under the class lock; initEmptyMessageContentList also
	 * synchronizes on the class, so the nested call re-enters the same lock.
	 */
	public static synchronized MessageContentListData getMessagesListInstance(){
		if(mMessagesData == null){
			mMessagesData = new MessageContentListData();
			initEmptyMessageContentList();
		}
		return mMessagesData;
	}
	
	public static List<MessageContentListData.CoachMessageContent> getMessageContentList(){
		MessageContentListData messages = getMessagesListInstance();
		return messages.msgs;
	}
	
	/**
	 * Swaps in the newly parsed holder, so a list a caller fetched earlier keeps the old messages.
	 */
	public static void saveMessageData(Context context, String json){
		synchronized (CoachMessageManager.class){
			Gson gson = new Gson();
			MessageContentListData data = gson.fromJson(json, MessageContentListData.class);
			mMessagesData = data;
		}
	}
}
