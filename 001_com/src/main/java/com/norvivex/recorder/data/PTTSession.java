package com.norvivex.recorder.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One PTT turn (or one listener) of a group call: who and when. Serializable because the .tef
 * export writes the sessions of a call.
 */
public class PTTSession implements Serializable {

	private Date beginDate;
	private Date endDate;
	private Integer userId;
	private String userName;
	private String userAlias;

	public PTTSession() {
	}

	public PTTSession(Date beginDate, Date endDate, Integer userId, String userName, String userAlias) {
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.userId = userId;
		this.userName = userName;
		this.userAlias = userAlias;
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

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}
}
