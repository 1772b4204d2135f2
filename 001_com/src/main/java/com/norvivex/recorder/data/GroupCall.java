package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class GroupCall extends Call implements Serializable {

	public static final String PREFIX_VIDEO_CALL = "video call #";
	public static final String PREFIX_PTV_CALL = "ptv call #";
	public static final String PREFIX_PTVM_CALL = "conference ptv#";
	public static final String PREFIX_FDX_CALL = "fdx call #";
	public static final String PREFIX_DYNAMIC_CALL = "dynamic call #";
	public static final String PREFIX_BROADCAST_CALL = "broadcast call #";
	public static final String PREFIX_VIDEO_STREAM = "video stream #";
	public static final String PREFIX_SIP_CALL = "sip call #";

	private int callType;
	private int serverId;
	private int groupId;
	private String groupName;
	private int userId;
	private String userName;
	private int creatorId;
	private Date beginDate;
	private Date endDate;
	private Long duration;
	private boolean isEmergency; //Было ли это экстренным вызовом - В PTT сессии нет признака экстренности.
	private boolean dataNotExist; //Данной записи нет на диске.
	private ArrayList<PTTSession> pttSessions;
	private ArrayList<PTTSession> listeners;
	private ArrayList<GroupCall> includeList = null; //Список записей, которые включены в общую запись. Если этот параметр проинициализирован - то включен


	/**
	 * Call types 2 and 3 decide first; otherwise the group name prefix picks the type, and the
	 * first match wins. A plain "ptv call #" name maps to GROUP_PTV_CALL. A
	 * "video stream #" name gives STREAM_VIDEO whatever callType is. An unmatched name is a group
	 * audio call.
	 */
	@Override
	public Call.TYPE getType() {
		if (this.callType == 2) return Call.TYPE.STREAM_AUDIO;
		else if (this.callType == 3) return Call.TYPE.STREAM_VIDEO;
		else {
			// A null name means a plain audio call, not a group audio call.
			if (this.groupName == null) return Call.TYPE.AUDIO_CALL;
			else if (this.groupName.startsWith("ptv call #")) return Call.TYPE.GROUP_PTV_CALL;
			else if (this.groupName.startsWith(GroupCall.PREFIX_PTVM_CALL)) return Call.TYPE.GROUP_PTVM_CALL;
			else if (this.groupName.startsWith("video call #")) return Call.TYPE.GROUP_VIDEO_CALL;
			else if (this.groupName.startsWith("video stream #")) return Call.TYPE.STREAM_VIDEO;
			else if (this.groupName.startsWith(GroupCall.PREFIX_FDX_CALL)) return Call.TYPE.GROUP_FDX_CALL;
			else if (this.groupName.startsWith(GroupCall.PREFIX_BROADCAST_CALL)) return Call.TYPE.GROUP_BROADCAST_CALL;
			else if (this.groupName.startsWith(GroupCall.PREFIX_SIP_CALL)) return Call.TYPE.GROUP_SIP_CALL;
			else if (this.groupName.startsWith(GroupCall.PREFIX_DYNAMIC_CALL)) return Call.TYPE.GROUP_DYNAMIC_CALL;
			else return Call.TYPE.GROUP_AUDIO_CALL;
		}
	}

	/**
	 * Возвращает true, если такой вызов может быть объединён с другими такими вызовами
	 * в канале.
	 * @return true для видео, PTV, PTVM, широковещательных, FDX и динамических вызовов
	 */
	public boolean isChannel4Merge() {		
		return getType() == TYPE.GROUP_VIDEO_CALL 
			|| getType() == TYPE.GROUP_PTV_CALL 
			|| getType() == TYPE.GROUP_PTVM_CALL
			|| getType() == TYPE.GROUP_BROADCAST_CALL 
			|| getType() == TYPE.GROUP_FDX_CALL 
			|| getType() == TYPE.GROUP_DYNAMIC_CALL;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * An explicit duration, whether set directly or by putNextRecord, takes precedence. Otherwise
	 * it is end minus begin in milliseconds, so dates 5.5 s apart give 5500. It is 0 when either
	 * date is missing.
	 */
	public Long getDuration() {
		if (this.duration != null) {
			return this.duration;
		} else if (this.beginDate != null && this.endDate != null) {
			return this.endDate.getTime() - this.beginDate.getTime();	
		} else return 0L;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public boolean isEmergency() {
		return this.isEmergency;
	}

	public void setIsEmergency(boolean isEmergency) {
		this.isEmergency = isEmergency;
	}

	/**
	 * Creates the list on first call, so this getter never returns null.
	 */
	public List<PTTSession> getPttSessions() {
		if (this.pttSessions == null) this.pttSessions = new ArrayList<PTTSession>();
		return pttSessions;
	}

	public void setPttSessions(ArrayList<PTTSession> pttSessions) {
		this.pttSessions = pttSessions;
	}

	public boolean isDataNotExist() {
		return dataNotExist;
	}

	public void setDataNotExist(boolean dataNotExist) {
		this.dataNotExist = dataNotExist;
	}

	public ArrayList<PTTSession> getListeners() {
		return listeners;
	}

	public void setListeners(ArrayList<PTTSession> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Sources in order: the creator looked up in the global user list, the first PTT session, the
	 * first listener, then the group name. requireNonNull throws NullPointerException when no user
	 * has the creator id.
	 */
	public String getCallerName() {
		if (this.creatorId > 0) {
			return Objects.requireNonNull(Globals.getUserList().stream().filter(u -> this.creatorId==u.getUserId()).findAny().orElse(null)).getName();
		} else if (getPttSessions() != null && getPttSessions().size() > 0) {
			return getPttSessions().get(0).getUserName();
		} else if (getListeners() != null && getListeners().size() > 0) {
			return getListeners().get(0).getUserName();
		} else return getGroupName();
	}

	/**
	 * Same order as getCallerName, but a positive creator id is returned without a lookup. This
	 * method therefore never throws for an unknown creator.
	 */
	public int getCallerId() {
		if (this.creatorId > 0) {
			return this.creatorId;
		} else if (getPttSessions() != null && getPttSessions().size() > 0) {
			return getPttSessions().get(0).getUserId();
		} else if (getListeners() != null && getListeners().size() > 0) {
			return getListeners().get(0).getUserId();
		} else return 0;
	}
	
	public int getCreatorId() {
		return this.creatorId;
	}
	
	public int getCallType() {
		return callType;
	}

	public int getUserId(){
		return userId;
	}

	public void setUserId(int userId) {
		this.userId=userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId=creatorId;
	}
	
	public List<GroupCall> getIncludeList() {
		return this.includeList;
	}

	/**
	 * Copies every field except listeners and includeList, so the clone is never a collection.
	 * pttSessions and the dates are shared, not copied, so sessions later merged into this record
	 * also show up in the clone.
	 */
	@Override
	public GroupCall clone() {
		GroupCall result = new GroupCall();
		result.setId(getId());
		result.includeList = null;
		result.callType = this.callType;
		result.beginDate = this.beginDate;
		result.endDate = this.endDate;
		result.duration = this.duration;
		result.groupName = this.groupName; 
	    result.groupId = this.groupId;
	    result.userName = this.userName;
	    result.userId = this.userId;
	    result.pttSessions = this.pttSessions;
	    result.serverId = this.serverId;
	    result.isEmergency = this.isEmergency;
	    result.dataNotExist = this.dataNotExist;
	    result.creatorId = this.creatorId;
	    
	    return result;
	}
	
	/**
	 * Добавляет запись в конец списка включаемых записей. Например. PTT/VIDEO вызов есть
	 * не просто запись - а набор записей, называемых "ходами". Каждый ход - отдельная запись.
	 * @param newTail - запись, добавляемая в конец. Записи в списке должны быть упорядочены по
	 * времени! В случае, если в промежуток между записями добавляется запись с другим
	 * callType, то получится некорректный список
	 */
	public void putNextRecord(GroupCall newTail) {
		// On the first merge, the record snapshots itself as the first part before endDate and
		// duration below are changed.
		if (this.includeList == null) {
			GroupCall firstRecord = clone();
			this.includeList = new ArrayList<GroupCall>();
			this.includeList.add(firstRecord);
		}
		this.includeList.add(newTail);
		// The span runs from this record's begin to the new tail's end, gaps included: begin at 0
		// s and a tail ending at 30 s give 30000. A tail without data on disk resets the duration
		// to 0.
		this.duration = newTail.isDataNotExist() ? 0 : (newTail.endDate.getTime() - this.beginDate.getTime());
		this.endDate = newTail.endDate;
		// The tail's getter never returns null. Sessions are therefore merged only when this
		// record already has its own list, which holds after any getPttSessions call.
		if (this.pttSessions != null && newTail.getPttSessions() != null)
			this.pttSessions.addAll(newTail.getPttSessions());
	}
	
	/**
	 * True once putNextRecord has run at least once.
	 */
	public boolean isCollection() {
		return this.includeList != null;
	}

}
