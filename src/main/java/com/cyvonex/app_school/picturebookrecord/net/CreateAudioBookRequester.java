/*
 * Requester whose result type is AudioBookShareInfo, with a nested request body naming a picture
 * book and its pages as page-id/audio-id pairs built up one at a time.
 */
package com.cyvonex.app_school.picturebookrecord.net;

import com.cyvonex.app_school.callback.GenericMainThreadBase;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.proguard.NoProguard;

import java.util.ArrayList;
import java.util.List;

public class CreateAudioBookRequester extends GenericMainThreadBase<AudioBookShareInfo>{
	
	public static class AudioBookCreateInfo implements NoProguard{
		/**
		 * Non-static inner class, so each instance belongs to an enclosing AudioBookCreateInfo.
		 */
		public class AudioBookFiles implements NoProguard{
			private String picbook_page_mid; 
			private String student_audio_fid;
			public void setPage_mid(String mid){
				picbook_page_mid = mid;
			}
			public void setAudio_fid(String fid){
				student_audio_fid = fid;
			}
		}
		
		private String picbook_id;
		private List<AudioBookFiles> pages;
		
		public void setPicbook_id(String pid){
			picbook_id = pid;
		}
		public void setFiles(List<AudioBookFiles> list){
			pages = list;
		}
		/**
		 * The first argument is the page mid, not the book id; pairs are appended in call order,
		 * and the list is created on first use.
		 */
		public void addFiles(String pid,String fid){
			if(pages==null){
				pages = new ArrayList<AudioBookFiles>();
			}
			AudioBookFiles file = new AudioBookFiles();
			file.setAudio_fid(fid);
			file.setPage_mid(pid);
			pages.add(file);
		}
	}

}
