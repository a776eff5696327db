/*
 * Groups plain result holders for network replies: a code and message, plus a photo id for
 * uploads.
 */
package com.cyvinix.fitness.data;

public class NetAccessResultData {

	public NetAccessResultData() {
		
	}
	
	public class GeneralResult {
		public String rescode;
		public String resmsg; 
	}

	public class UploadPhotoResult{
		public String rescode;
		public String resmsg;
		public String photoId;
	}
}
