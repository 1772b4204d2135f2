/*
 * Gives indexed access to the RTP packets of a recording that spans several calls, numbering the
 * audio entries of every call in call-line order as one continuous index. The constructor reads
 * each call's TAMessage once and records the index range and start offset of each call. It reads
 * either from the export file (an object stream with three header objects, then one byte array per
 * call) or from each call's own file. get finds the call that owns an index, loads and caches that
 * call's packet list, and parses the packet with the call's time offset.
 */
package norvivex.modules.player_video.data;

import de.vontis.vontis.NorvivexProto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.PlayRecord;
import norvivex.modules.multimedia.data.sample.TasstVideoExport;
import norvivex.modules.multimedia.data.sample.TrackAnaliser;

public class PlayDataProvider implements Provider<RtpPacket> {
	
	protected static final Logger LOGGER = Logger.getLogger( PlayDataProvider.class.getName() );

	/**
	 * Index range of one call's packets in the global numbering, inclusive at both ends, plus the
	 * call's start offset from the first call.
	 */
	class DataInfo {
		public String filename;
		public long from;
		public long to;
		public PlayRecord playRecord;

		public long compensationTime;
		DataInfo( String filename, long from, long to, PlayRecord playRecord, long compensationTime ) {
			this.filename = filename;
			this.from = from;
			this.to = to;
			this.playRecord = playRecord;
			this.compensationTime = compensationTime;
		}
	}
	
	private final long size;
	private final TasstVideoExport norvivexSavedData;
	private final List<DataInfo> dataInfoList = new ArrayList<>();
	private final List<PlayRecord> callLine;
	private final TrackAnaliser trackAnaliser;
	private final long trackLength;

	private final MediaSample mediaSample;
	/**
	 * Packet bytes of the call in currentDataFile only; replaced whenever an index from another
	 * call is requested.
	 */
	private List<byte[]> dataList = null;
	private long playPosition = 0;
	private DataInfo currentDataFile = null;
	private ObjectInputStream objectInputStream = null;

	/**
	 * Last bytes read by a provider function; the constructor's loop parses this field rather than
	 * the function's return value.
	 */
	private byte[] taBytes;
	
	public PlayDataProvider( long trackLength, MediaSample mediaSample ) {

		this.trackAnaliser = mediaSample.getTrackAnaliser();
		this.trackLength = trackLength;
		this.mediaSample = mediaSample;
		this.callLine = trackAnaliser.getCallLine();
		this.norvivexSavedData = trackAnaliser.getTasstVideoExport();
		// The total packet count comes from the track analyser, not from the ranges built below.
		this.size = trackAnaliser.getIndex();
		
		if ( mediaSample == null )
			mediaSample = new MediaSample( 0 );
		mediaSample.setAudioLen( size );
		Function<PlayRecord,byte[]> localProvider = null;
		FileInputStream inputStream = null;
		// In export-file mode one stream stays open for the whole loop, so each apply reads the
		// next call's byte array in order and ignores its argument.
		if ( norvivexSavedData != null && !norvivexSavedData.isCacheData ) {
			try {
				inputStream = new FileInputStream( norvivexSavedData.fileExport );
				objectInputStream = new ObjectInputStream( inputStream );
				// пропускаю три объекта заголовка
		        objectInputStream.readObject();
		        objectInputStream.readObject();
		        objectInputStream.readObject();
		        
		        localProvider = (x) -> {
		        	try {
						taBytes = (byte[]) objectInputStream.readObject();
						return taBytes;
					} catch ( Exception e ) {
			        	LOGGER.log( Level.SEVERE, e.toString(), e ) ;
					}
					taBytes = null;
					return null;
				};
			} catch ( Exception ex ) {
				LOGGER.log( Level.SEVERE, ex.getMessage(), ex ) ;
			}
		} else {
			// In cache mode each call's own file is read whole.
			localProvider = (x) -> getCurrentTrackBytes(x);
		}
		long from = 0;
		NorvivexProto.TAMessage taMessage = null;
		long compTime = 0;
		PlayRecord baseCall = null;
		if ( callLine.size() > 0 ) {
			baseCall = callLine.get( 0 );
		}
		for ( PlayRecord playRecord: callLine ) {
			String filename = playRecord.getFileName();
			// If the export file could not be opened, no ranges are built and every get returns
			// null.
			if ( localProvider == null )
				break;
			localProvider.apply( playRecord );
			
			try {
				taMessage = NorvivexProto.TAMessage.parseFrom( taBytes );
				if ( baseCall != null )
					compTime = playRecord.getStart() - baseCall.getStart(); 
				DataInfo dataInfo = new DataInfo( filename, from, from + taMessage.getAudioList().size() - 1, playRecord, compTime ); 

				dataInfoList.add( dataInfo );
				from += taMessage.getAudioList().size();
			} catch ( Throwable ex ) {
				LOGGER.log( Level.SEVERE, ex.toString(), ex ) ;
				// A call that cannot be read or parsed ends indexing, so later calls get no range.
				break;
			}
		}
		
		if ( objectInputStream != null ) {
			try {
				objectInputStream.close();
			} catch ( IOException e ) {
				LOGGER.log( Level.WARNING, e.toString(), e ) ;
			}
		}
		if ( inputStream != null ) {
			try {
				inputStream.close();
			} catch ( IOException e ) {
				LOGGER.log( Level.WARNING, e.toString(), e ) ;
			}
		}
	}

	private byte[] getCurrentTrackBytes( PlayRecord playRecord ) {
		File trackFile;
		try {
			String filename = playRecord.getFileName();
			trackFile = new File(filename);
			taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
		} catch ( IOException e ) {
			e.printStackTrace();
			taBytes = null;
		}
		return taBytes;
	}

	@Override
	public RtpPacket get( long index ) {
		// getBytes fills this with the owning call's offset, which RtpPacket.parse receives as its
		// third argument.
		AtomicLong compensationTime = new AtomicLong(0);
		byte[] bytes = getBytes( index, compensationTime );
		RtpPacket result = null;
		if ( bytes == null ) 
			return null;
		result = RtpPacket.parse( bytes, bytes.length, compensationTime.get(), false );
		return result;
	}

	public byte[] getBytes( long index, AtomicLong compensationTime ) {
		compensationTime.set( 0 );
		DataInfo dataInfo = null;
		// Linear search of the ranges; an index outside all of them yields null.
		for ( DataInfo item: dataInfoList ) {
			if ( index >= item.from && index <= item.to ) {
				dataInfo = item;
				break;
			}
		}
		if ( dataInfo == null ) {
			return null;
		}

		// Only one call's packets are cached, so sequential reads within a call reuse dataList,
		// while switching calls reloads and reparses the whole call.
		if ( dataInfo != currentDataFile ) {
			currentDataFile = dataInfo;
			dataList = null;
			try {
				// A throwaway MediaSample turns the TAMessage audio list into raw packet byte
				// arrays.
				MediaSample sample = new MediaSample( 0 );

				byte[] taBytes;
				if ( norvivexSavedData != null && !norvivexSavedData.isCacheData ) {
					taBytes = readDataFromSavedFile( dataInfo );
				} else {
					taBytes = readDataFromCacheFile( dataInfo );
				}
				NorvivexProto.TAMessage taMessage = NorvivexProto.TAMessage.parseFrom( taBytes );
				sample.setAudioProto( taMessage.getAudioList() );
				dataList = sample.getAudio();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		if ( dataList == null )
			return null;
		
		compensationTime.set( dataInfo.compensationTime );
		// The position within the call is the global index minus the call's first index; e.g.
		// index 120 in range 100..149 reads entry 20.
		return dataList.get( (int) (index - currentDataFile.from) );
	}
	
	/**
	 * Reopens the export file and reads byte arrays in call-line order until one's call file name
	 * matches, returning null if none does; it reuses the objectInputStream field and closes it
	 * before returning.
	 */
	private byte[] readDataFromSavedFile( DataInfo dataInfo ) throws ClassNotFoundException, IOException {
		byte[] taBytes = null;
		FileInputStream inputStream = null;
		objectInputStream = null;
		try {
			inputStream = new FileInputStream( norvivexSavedData.fileExport );
			objectInputStream = new ObjectInputStream( inputStream );
			// пропускаю три объекта заголовка
	        objectInputStream.readObject();
	        objectInputStream.readObject();
	        objectInputStream.readObject();

			// Relies on the export file holding the calls in the same order the constructor
			// indexed them.
			for( DataInfo info : dataInfoList ) {
	        	taBytes = (byte[]) objectInputStream.readObject();
				if ( info.filename.equals( dataInfo.filename ) ) { 
	        		return taBytes;
				}
				taBytes = null;
	        }
	        return taBytes;
		} catch ( Exception e ) {
        	LOGGER.log( Level.SEVERE, e.toString(), e ) ;
        	throw e;
		} finally {
			try {
				if ( objectInputStream != null )
					objectInputStream.close();
			} catch ( IOException e ) {
				LOGGER.log( Level.WARNING, e.toString(), e ) ;
			}
			try {
				if ( inputStream != null )
					inputStream.close();
			} catch ( IOException e ) {
				LOGGER.log( Level.WARNING, e.toString(), e ) ;
			}
		}
	}
	
	private byte[] readDataFromCacheFile( DataInfo dataInfo ) throws IOException {
        return getCurrentTrackBytes(dataInfo.playRecord);
	}
	
	/**
	 * Packet index set by the player when seeking; nothing in this class reads it.
	 */
	public long getPlayPosition() {
		return playPosition;
	}

	public void setPlayPosition( long playPosition ) {
		this.playPosition = playPosition;
	}
	
	public long size() {
		return size;
	}
	
	public List<PlayRecord> getCallLine() {
		return callLine;
	}
	
	public MediaSample getMediaSample() {
		return mediaSample;
	}

	public long getTrackLength() {
		return trackLength;
	}
}
