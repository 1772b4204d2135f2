package norvivex.modules.player_video.data;

import norvivex.modules.multimedia.DecodeStreamRectifier;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;

/**
 * Feeds the next batch of packets, from the provider's play position on, to the rectifier and
 * moves the play position past them. The player starts a new one when its buffer runs low.
 */
public class DecodeStreamThread extends Thread {

	private static final int BATCH_SIZE = 50;

	private final PlayDataProvider provider;
	private final MediaSample mediaSample;
	private final DecodeStreamRectifier rectifier;

	public DecodeStreamThread( PlayDataProvider provider, MediaSample mediaSample, DecodeStreamRectifier rectifier ) {
		super( "DecodeStreamThread" );
		setDaemon( true );
		this.provider = provider;
		this.mediaSample = mediaSample;
		this.rectifier = rectifier;
	}

	@Override
	public void run() {
		long index = provider.getPlayPosition();
		long end = Math.min( provider.size(), index + BATCH_SIZE );
		for ( ; index < end && !isInterrupted() && mediaSample.getState() == MediaSampleState.Playing; index++ ) {
			RtpPacket packet = provider.get( index );
			rectifier.accept( packet );
			provider.setPlayPosition( index + 1 );
			mediaSample.setPlayPosition( (int) ( index + 1 ) );
		}
	}
}
