package com.norvivex.recorder.data;

import java.io.Serializable;

/**
 * Common base of the recorded calls: an id and the kind of call. Serializable because group
 * calls are written into the .tef export.
 */
public abstract class Call implements Serializable {

	public enum TYPE {
		AUDIO_CALL,
		GROUP_AUDIO_CALL,
		GROUP_VIDEO_CALL,
		GROUP_PTV_CALL,
		GROUP_PTVM_CALL,
		GROUP_FDX_CALL,
		GROUP_BROADCAST_CALL,
		GROUP_DYNAMIC_CALL,
		GROUP_SIP_CALL,
		STREAM_AUDIO,
		STREAM_VIDEO
	}

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A call that is not a group call or stream is a plain audio call.
	 */
	public TYPE getType() {
		return TYPE.AUDIO_CALL;
	}
}
