/*
 * Holds one recorded call's audio packets together with its playback state: position, state,
 * change callback and duration. It also carries the record type, a TrackAnaliser, and decryption
 * bookkeeping shared between threads. Audio can be loaded in three ways: filtered from protobuf
 * tunnel messages, set directly, or appended from further records with their recorder times
 * shifted.
 */
package norvivex.modules.multimedia.data.sample;

import de.vontis.vontis.NorvivexProto;
import norvivex.modules.multimedia.data.RtpPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class MediaSample {
    /**
     * Voice message types carried in the top three bits of a tunnel packet's first byte.
     */
    public static final int UDPMESSAGETYPE_UDPVOICECELTALPHA = 0;
    public static final int UDPMESSAGETYPE_UDPPING = 1;
    public static final int UDPMESSAGETYPE_UDPVOICESPEEX = 2;
    public static final int UDPMESSAGETYPE_UDPVOICECELTBETA = 3;
    public static final int UDPMESSAGETYPE_UDPVOICEOPUS = 4;

    /**
     * Starts as null, so addAudio works only after setAudio, setAudioProto or appendAudio has
     * supplied a list.
     */
    private List<byte[]> audio = null;
    
    /**
     * A length kept as a Date counted from the epoch.
     */
    private Date duration;
    /**
     * Volatile so that state changes made on one thread are seen by readers on other threads.
     */
    private volatile MediaSampleState state;
    private Runnable onChange;
    
    private int playPosition;
    
    private long audioLen;
    private long playTimePosition;
    private String name;

    private boolean isKenwoodRecord;
    private Consumer<Integer> syncConsumer;
    private TrackAnaliser trackAnaliser;
    private PlayRecord.RecordType recordType;

    private boolean encrypted;
    /**
     * Insertion order is kept and duplicates collapse; all access locks on the set itself.
     */
    private final Set<String> rememberedDecryptionKeys = new LinkedHashSet<>();
    /**
     * Volatile flags written and read from different threads without locking.
     */
    private volatile boolean decryptionKeyRejected;
    private volatile boolean decryptionCancelled;
    
    public MediaSample(long audioLen, long duration){
        this(audioLen);
        this.duration = new Date(duration);
    }

    public MediaSample(long audioLen){
        this.audioLen = audioLen;
        // Defaults the duration to audioLen times 60 milliseconds, e.g. 1000 gives 60000.
        this.duration = new Date(audioLen * 60);
        this.state = MediaSampleState.Initialization;
    }

    public PlayRecord.RecordType getCallType(){
        return this.recordType;
    }

    public void setRecordType(PlayRecord.RecordType recordType){
        this.recordType = recordType;
    }

    public String getName(){
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }
        
    public List<byte[]> getAudio() {
        return this.audio;
    }

    public void setAudio(List<byte[]> audio) {
        this.audio = audio;
    }

    public Consumer<Integer> getSyncConsumer() {
        return syncConsumer;
    }

    public void setSyncConsumer(Consumer<Integer> syncConsumer) {
        this.syncConsumer = syncConsumer;
    }

    public void addAudio(byte[] audio){
        this.audio.add(audio);
    }
    
    public Date getDuration() {
        return this.duration;
    }

    public void setDuration(Date duration) {
        this.duration = duration;
    }

    public MediaSampleState getState() {
        return this.state;
    }

    public void setState(MediaSampleState state) {
        this.state = state;
    }

    public Runnable getOnChange() {
        return this.onChange;
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * Position reads and writes are synchronized, unlike playTimePosition.
     */
    public synchronized int getPlayPosition(){
        return this.playPosition; 
    }
    
    public synchronized void setPlayPosition(int playPositon){
        this.playPosition = playPositon;
    }

    public long getPlayTimePosition(){
        return this.playTimePosition;
    }
    
    public void setPlayTimePosition(long playTimePositon){
        this.playTimePosition = playTimePositon;
    }

    public long getAudioLen() {
        return this.audioLen;
    }

    public void setAudioLen(long audioLen) {
        this.audioLen = audioLen;
    }

    public boolean isKenwoodRecord() {
        return this.isKenwoodRecord;
    }

    public void setKenwoodRecord(boolean isKenwoodRecord) {
        this.isKenwoodRecord = isKenwoodRecord;
    }

    public void setAudioProto(List<NorvivexProto.UDPTunnel> udpTunnels){
        this.audio = audioPackets(udpTunnels);
    }

    /**
     * Keeps only non-empty packets whose type is 0, 2 or 4; pings (1), type 3 and types 5 to 7 are
     * dropped. The type is the top three bits of the first byte, e.g. 0x80 gives 4 and 0x20 gives
     * 1.
     */
    public static List<byte[]> audioPackets(List<NorvivexProto.UDPTunnel> udpTunnels){
        List<byte[]> audio = new ArrayList<>();

        for(NorvivexProto.UDPTunnel udpTunnel : udpTunnels){
            byte[] data = udpTunnel.getPacket().toByteArray();
            if (data.length == 0) {
                continue;
            }
            int type = (data[0] >> 5) & 0x7;
            if(type == UDPMESSAGETYPE_UDPVOICESPEEX || type == UDPMESSAGETYPE_UDPVOICEOPUS ||
                    type == UDPMESSAGETYPE_UDPVOICECELTALPHA){
                audio.add(data);
            }
        }
        return audio;
    }

    /**
     * Appends the packets of a further record of the call, their recorder times moved by the
     * record's start within the call.
     */
    public void appendAudio(List<byte[]> packets, long compensationMs){
        // Creates the list on first use, so the first record can be appended into an empty sample.
        if (this.audio == null) {
            this.audio = new ArrayList<>();
        }
        for (byte[] packet : packets) {
            // With zero compensation the packet array is added unchanged; otherwise the result of
            // shiftRecorderTimestamp is added.
            this.audio.add(compensationMs == 0 ? packet : RtpPacket.shiftRecorderTimestamp(packet, compensationMs));
        }
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Keys that decrypted packets of this sample.
     */
    public Collection<String> getRememberedDecryptionKeys() {
        // Returns a copy taken under the lock, so callers can iterate it without holding the lock.
        synchronized (rememberedDecryptionKeys) {
            return new ArrayList<>(rememberedDecryptionKeys);
        }
    }

    /**
     * Null keys are ignored.
     */
    public void rememberDecryptionKey(String key) {
        if (key != null) {
            synchronized (rememberedDecryptionKeys) {
                rememberedDecryptionKeys.add(key);
            }
        }
    }

    /**
     * Whether the key last given still decrypted nothing.
     */
    public boolean isDecryptionKeyRejected() {
        return this.decryptionKeyRejected;
    }

    public void setDecryptionKeyRejected(boolean decryptionKeyRejected) {
        this.decryptionKeyRejected = decryptionKeyRejected;
    }

    /**
     * The user declined to give a key: the packets no key decrypts are passed over until one
     * decrypts again.
     */
    public void cancelDecryptionForAskedFragment() {
        this.decryptionCancelled = true;
    }

    public boolean isDecryptionCancelled() {
        return this.decryptionCancelled;
    }

    public void setDecryptionCancelled(boolean decryptionCancelled) {
        this.decryptionCancelled = decryptionCancelled;
    }

    public void setTrackAnaliser(TrackAnaliser trackAnaliser){
        this.trackAnaliser = trackAnaliser;
    }

    /**
     * False when no analyser is set.
     */
    public boolean hasVideoData(){
        if(this.trackAnaliser != null){
            return this.trackAnaliser.isVideoDataExists();
        }
        return false;
    }

    public TrackAnaliser getTrackAnaliser(){
        return this.trackAnaliser;
    }
}
