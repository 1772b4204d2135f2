/*
 * Wraps exactly one recorded item (a group call, an individual call, an emergency call or a
 * journal record) behind a TYPE tag set by the constructor. Every accessor switches on that tag
 * and reads the matching field, so the tag and the populated field must agree. setType changes
 * only the tag. The static helpers build export file names from a prefix, the id, names and the
 * begin date formatted by Utils.getInitialFilenameDateFormat. toFilename then replaces characters
 * that cannot appear in file names. Channel accessors exist only for non-stream group calls and
 * for emergency calls; all other rows report no channel.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.utils.Utils;

import java.util.Date;

public class EventRow {
	private GroupCall groupCall = null;
	private IndividualCall individualCall = null;
	private EmergencyCall emergencyCall = null;
	private JournalRecord journalRecord = null;
	/**
	 * Chosen by the constructor; the other three item fields stay null.
	 */
	private TYPE type;
	
	/**
	 * TrackingRecord has no constructor here, so a row only gets that tag through setType, and the
	 * switches then take their default branches.
	 */
	public enum TYPE { 
			GroupCall,
			IndividualCall,
			EmergencyCall,
			JournalRecord,
			TrackingRecord
	};


	public EventRow(GroupCall groupCall) {
		this.type=TYPE.GroupCall;
		this.groupCall=groupCall;
	}

	public EventRow(IndividualCall individualCall) {
		this.type=TYPE.IndividualCall;
		this.individualCall=individualCall;
	}

	public EventRow(EmergencyCall emergencyCall) {
		this.type=TYPE.EmergencyCall;
		this.emergencyCall=emergencyCall;
	}

	public EventRow(JournalRecord journalRecord) {
		this.type=TYPE.JournalRecord;
		this.journalRecord=journalRecord;
	}

	/**
	 * callType 3 gives "VS_" and callType 2 gives "AS_", both with the user name; any other
	 * callType gives "GC_" with the group name. For example, id 42 in group "Ops: North" becomes
	 * "GC_42_Ops__North_" followed by the formatted date.
	 */
	public static String getGroupCallFileName(GroupCall groupCall) {
		if (groupCall.getCallType()==3)
			return toFilename(String.format("VS_%d_%s_%s",groupCall.getId(),groupCall.getUserName(),Utils.getInitialFilenameDateFormat().format(groupCall.getBeginDate())));
		else if (groupCall.getCallType()==2)
			return toFilename(String.format("AS_%d_%s_%s",groupCall.getId(),groupCall.getUserName(),Utils.getInitialFilenameDateFormat().format(groupCall.getBeginDate())));
		else {
			String gn=groupCall.getGroupName();
			return toFilename(String.format("GC_%d_%s_%s",groupCall.getId(),gn,Utils.getInitialFilenameDateFormat().format(groupCall.getBeginDate())));
		}
	}

	/**
	 * Includes both the sender name and the user name.
	 */
	public static String getIndividualCallFileName(IndividualCall individualCall) {
		return toFilename(String.format("IC_%d_%s_%s_%s",individualCall.getId(), individualCall.getSenderName(),individualCall.getUserName(),Utils.getInitialFilenameDateFormat().format(individualCall.getTime())));
	}

	/**
	 * The name depends on the id, the sender and the begin time.
	 */
	public static String getEmergencyFileName(EmergencyCall emergencyCall) {
		return toFilename(String.format("EC_%d_%s_%s",emergencyCall.getId(),emergencyCall.getSenderName(),Utils.getInitialFilenameDateFormat().format(emergencyCall.getBeginDate())));
	}


	/**
	 * Replaces each of these characters with an underscore: : \ / space , * ? " < > |. All other
	 * characters stay as they are, and a null argument throws.
	 */
	public static String toFilename(String string) {
		return string.replace(':','_').replace('\\','_').replace('/','_').replace(' ','_').replace(',','_').replace('*','_').replace('?','_').replace('"','_').replace('<','_').replace('>','_').replace('|','_');
	}

	/**
	 * Journal records use their creation time; any other tag gives null.
	 */
	public Date getBeginDate() {
		switch(this.type) {
			case GroupCall : return this.groupCall.getBeginDate();
			case IndividualCall : return this.individualCall.getTime();
			case EmergencyCall :  return this.emergencyCall.getBeginDate();
			case JournalRecord : return this.journalRecord.getCreatedAt();
			default : return null;
		}
	}

	public int getId() {
		switch(this.type) {
			case GroupCall : return this.groupCall.getId();
			case IndividualCall : return this.individualCall.getId();
			case EmergencyCall :  return this.emergencyCall.getId();
			case JournalRecord : return this.journalRecord.getId();
			default : return -1;
		}
	}
	
	public String getCallerName() {
		switch(this.type) {
			// Falls back to the user name when the group call reports no caller name.
			case GroupCall : return (groupCall.getCallerName() != null ? groupCall.getCallerName() : groupCall.getUserName());
			case IndividualCall : return this.individualCall.getSenderName();
			case EmergencyCall :  return this.emergencyCall.getSenderName();
			case JournalRecord :  return this.journalRecord.getUserName();
			default : return "";
		}	
	}
	
	public int getCallerId() {
		try {
			switch(this.type) {
				// Picks the id from the same source as getCallerName picks the name.
				// GroupCall.getCallerName throws when creatorId matches no known user; the catch
				// below then logs the error and returns 0.
				case GroupCall : return (groupCall.getCallerName() != null ? groupCall.getCallerId() : groupCall.getUserId());
				case IndividualCall : return this.individualCall.getSenderId();
				case EmergencyCall :  return this.emergencyCall.getSenderId();
				case JournalRecord :  return this.journalRecord.getUserId();
				default : return 0;
			}	
		} catch(Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}
	
	public boolean hasChannel() {
		switch(this.type) {
			// Audio and video streams have no channel; every other group call type does.
			case GroupCall : return this.groupCall.getType() != Call.TYPE.STREAM_AUDIO && this.groupCall.getType() != Call.TYPE.STREAM_VIDEO;
			case EmergencyCall :  return true;
			default : return false;
		}	
	}
	
	public int getChannelId() {
		if (!hasChannel()) return 0;
		// Emergency calls use their channel id, and group calls use the group id.
		return this.type == TYPE.EmergencyCall ? this.emergencyCall.getChannelId() : this.groupCall.getGroupId();
	}
	
	public String getChannelName() {
		if (!hasChannel()) return null;
		return this.type == TYPE.EmergencyCall	? this.emergencyCall.getChannelName() : this.groupCall.getGroupName();
	}
	
	public String getChannelKey() {
		if (!hasChannel()) return null;
		String name = getChannelName();
		// Blank names fall back to the id, so channel 7 with name "  " gives "i:7", while name
		// "Ops" gives "n:Ops".
		return (name == null || name.trim().isEmpty()) ? "i:" + getChannelId() : "n:" + name;
	}

	public double getLength() {
		switch(this.type) {
			case GroupCall : return this.groupCall.getDuration();
			case IndividualCall : return this.individualCall.getLength();
			// This is the span in milliseconds between end and begin; a null date throws. The
			// group call duration, a Long, is widened to double.
			case EmergencyCall :  return this.emergencyCall.getEndDate().getTime() - this.emergencyCall.getBeginDate().getTime();
			case JournalRecord : return -1;
			default : return -1;
		}
	}

	public TYPE getPureType() {return this.type;}

	public String getType() {
		if (this.type == TYPE.GroupCall) {
			if (getGroupCall().isEmergency())
				return Globals.getStringString("emergency_call");
			else {
				// Concatenating with "" turns a null group name into the text "null". That text
				// matches no prefix, so it falls through to the stream type checks.
				String groupName = "" + getGroupCall().getGroupName();
				if (groupName != null && groupName.startsWith("ptv call #"))
					return Globals.getStringString("ptv_call");
				else if (groupName != null && groupName.startsWith("video call #"))
					return Globals.getStringString("video_call");
				else if (getGroupCall().getType() == Call.TYPE.STREAM_VIDEO)
					return Globals.getStringString("stream_video");
				else if (getGroupCall().getType() == Call.TYPE.STREAM_AUDIO)
					return Globals.getStringString("stream_audio");
				else
					return Globals.getStringString("group_call");
			}
		} else if (this.type == TYPE.IndividualCall) {
			return Globals.getStringString("individual_call");
		} else if (this.type == TYPE.EmergencyCall) {
			return Globals.getStringString("emergency_call");
		} else if (this.type == TYPE.JournalRecord) {
			// A journal type A with subtype B gives "A (B)"; a null subtype gives just "A".
			return this.journalRecord.getType()+(this.journalRecord.getSubtype()==null ? "" : " ("+this.journalRecord.getSubtype()+")");
		} else {
			return this.type.toString();
		}
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public GroupCall getGroupCall() {return this.groupCall;}

	public IndividualCall getIndividualCall() {return this.individualCall;}

	public EmergencyCall getEmergencyCall() {return this.emergencyCall;}
	
	public JournalRecord getJournalRecord() {return this.journalRecord;}

	/**
	 * Journal and tracking rows use their id as the name, e.g. id 15 gives "15".
	 */
	public String getFileName() {
		switch(this.type) {
			case GroupCall : return getGroupCallFileName(this.groupCall);
			case IndividualCall : return getIndividualCallFileName(this.individualCall);
			case EmergencyCall : return getEmergencyFileName(this.emergencyCall);
			default: return String.valueOf(getId());
		}
	}

}
