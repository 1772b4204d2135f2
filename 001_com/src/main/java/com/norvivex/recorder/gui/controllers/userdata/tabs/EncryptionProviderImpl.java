package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.Globals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import norvivex.dc.common.ExceptionUtils;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import norvivex.modules.multimedia.encryption.EncryptedVoice;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class EncryptionProviderImpl implements EncryptionProvider {

    private static final Logger LOGGER = LogManager.getLogger(EncryptionProviderImpl.class.getName());

    private static final String SHARE_KEY_NOTIFICATION_TYPE = "SHARE_KEY_NOTIFICATION";
    private static final String CONFIG_SHARED_KEY = "SHARED_KEY";

    private static final int TAG_SIZE = 12; //96 bit tag

    private final Object lock = new Object();

    // Derived key cache, keyed by the key string.
    private final Map<String, byte[]> keyDigests = new ConcurrentHashMap<>();

    // Session decryption keys seen this session, used to try decryption before asking the user.
    // Insertion order is preserved (newest last).
    private final Set<String> sessionDecryptionKeys = Collections.synchronizedSet(new LinkedHashSet<String>());

    //guards writes of the held decryption key.
    private final Object keyLock = new Object();

    /**
     * Snapshot of a key and its digest, as one immutable reference. A stream decrypts with the
     * pair it observed, never with a string and digest read from two different writes.
     */
    private static final class HeldKey {
        final String key;
        final byte[] digest;
        final AtomicBoolean matched = new AtomicBoolean(false);

        HeldKey(String key, byte[] digest) {
            this.key = key;
            this.digest = digest;
        }
    }

    //the key used to decrypt packets.
    //volatile and written atomically to keep decryption thread-safe (see setDecryptionKey)
    private volatile HeldKey currentKey;

    //the key used to encrypt packets.
    private String encryptionKey;
    private boolean voiceEncryptionEnabled;
    private boolean messageEncryptionEnabled;

    // digest of encryption key
    private byte[] encryptionKeyDigest;

    //the general availability switch; when false, encryption is reported as disabled
    private boolean enabled = true;

    private final GCMBlockCipher mDecryptCipher = new GCMBlockCipher(new AESFastEngine());

    private GCMBlockCipher mEncryptCipher;

    public static String getResourceByName(final String label) {
        return Globals.getStringString(label);
    }

    /**
     * Encrypt
     *
     * @param message   the message to encrypt
     * @param plainSize the message size to encrypt
     * @return the encrypted message
     */
    public byte[] encrypt(byte[] message, final int plainSize) {
        synchronized (lock) {
            byte[] tempEncryptionKeyDigest;
            GCMBlockCipher tempEncryptCipher;

            tempEncryptCipher = mEncryptCipher;
            tempEncryptionKeyDigest = encryptionKeyDigest;
            final byte[] enc = new byte[plainSize + TAG_SIZE];
            try {
                tempEncryptCipher.init(true, new AEADParameters(new KeyParameter(Arrays.copyOf(tempEncryptionKeyDigest, 16)), 96, Arrays.copyOfRange(tempEncryptionKeyDigest, 4, 19)));
                int len = tempEncryptCipher.processBytes(message, 0, plainSize, enc, 0);
                tempEncryptCipher.doFinal(enc, len);
            } catch (final InvalidCipherTextException e) {
                LOGGER.error(ExceptionUtils.buildStackTrace(e));
            }
            return enc;
        }
    }

    /**
     * Decrypt
     *
     * @param message     the message to decrypt
     * @param encryptSize the message size
     */
    @Override
    public byte[] decrypt(byte[] message, final int encryptSize) {
        //one observation of the currently held key and its own digest.
        HeldKey held = currentKey;
        return decrypt(message, encryptSize, held == null ? null : held.digest);
    }

    /**
     * Decrypt with an observed digest.
     *
     * @param message      the message to decrypt
     * @param encryptSize  the message size
     * @param keyDigest    the digest of the key under test, observed by the caller
     */
    private byte[] decrypt(byte[] message, final int encryptSize, final byte[] keyDigest) {
        synchronized (lock) {
            GCMBlockCipher tempDecryptCipher = mDecryptCipher;
            if (encryptSize < TAG_SIZE || keyDigest == null)
                return null;

            final byte[] plain = message;

            if (tempDecryptCipher == null)
                return null;

            final byte[] dec = new byte[encryptSize];
            try {
                tempDecryptCipher.init(false, new AEADParameters(new KeyParameter(Arrays.copyOf(keyDigest, 16)), 96, Arrays.copyOfRange(keyDigest, 4, 19)));
                int len = tempDecryptCipher.processBytes(plain, 0, encryptSize, dec, 0);
                tempDecryptCipher.doFinal(dec, len);
            } catch (final InvalidCipherTextException e) {
                return null;
            }
            return Arrays.copyOf(dec, encryptSize - TAG_SIZE);
        }
    }

    /**
     * The SHA-1 digest keying the cipher for {@code key}, or {@code null} for {@code null}.
     */
    private byte[] digestOf(final String key) {
        return key == null
                ? null
                : keyDigests.computeIfAbsent(key, k -> {
                    try {
                        final MessageDigest digest = MessageDigest.getInstance("SHA1");
                        digest.reset();
                        digest.update(k.getBytes(StandardCharsets.UTF_8));
                        return digest.digest();
                    } catch (final Exception e) {
                        return new byte[20];
                    }
                });
    }

    /**
     * Decrypt the data held in the given PacketDataStream object and change the Type if requested.
     *
     * @param encryptedPacketDataStream the packet and data to decrypt
     * @param changeType                whether to clear the type flags on success, or substitute
     *                                  the dummy packet on failure
     * @return the PacketDataStream with decrypted data
     */
    @Override
    public PacketDataStream decrypt(final PacketDataStream encryptedPacketDataStream, final boolean changeType) {
        return decrypt(encryptedPacketDataStream, changeType, Collections.emptyList());
    }

    /**
     * Like {@link #decrypt(PacketDataStream, boolean, Collection)} without changing the type, except
     * that when no held key decrypts the payload, it is <em>replaced by its stored dummy ciphertext</em>
     * instead of {@code null} being returned.
     */
    public PacketDataStream decryptOrSubstituteFiller(final PacketDataStream encryptedPacketDataStream, final Collection<String> candidateKeys) {
        return decrypt(encryptedPacketDataStream, false, candidateKeys, true);
    }

    @Override
    public PacketDataStream decrypt(final PacketDataStream encryptedPacketDataStream, final boolean changeType, final Collection<String> candidateKeys) {
        return decrypt(encryptedPacketDataStream, changeType, candidateKeys, false);
    }

    private PacketDataStream decrypt(final PacketDataStream encryptedPacketDataStream, final boolean changeType, final Collection<String> candidateKeys, final boolean keepFillerForMissingKey) {
        final PacketDataStream decryptedPacketDataStream;
        int typeFlags;
        final long timeStamp;
        final long sequenceNumber;
        final byte[] encryptedData;
        final byte[] data;
        final int dataSize;
        byte[] decryptedData;
        final byte[] remainingData;
        final int encryptSize;

        typeFlags = encryptedPacketDataStream.next();
        timeStamp = encryptedPacketDataStream.readLong();
        sequenceNumber = encryptedPacketDataStream.readLong();
        encryptSize = (int) encryptedPacketDataStream.readLong();
        if (encryptSize <= 0 || encryptSize > encryptedPacketDataStream.left())
            return null;
        encryptedData = new byte[encryptSize];
        encryptedPacketDataStream.dataBlock(encryptedData, encryptSize);

        remainingData = new byte[encryptedPacketDataStream.left()];
        if (remainingData.length > 0)
            encryptedPacketDataStream.dataBlock(remainingData, remainingData.length);

        // Rewind the stream to avoid consuming all or part of the data
        encryptedPacketDataStream.rewind();

        decryptedData = decryptWithHeldKeys(encryptedData, encryptSize, candidateKeys);
        if (decryptedData == null) {
            // No known key decrypts the payload: give up, or substitute the stored dummy packet.
            if (!changeType && !keepFillerForMissingKey)
                return null;
            decryptedData = EncryptedVoice.getEncPacket((int) sequenceNumber);
            if (decryptedData == null)
                return null;
        } else {
            if (changeType) {
                typeFlags &= 5;
            }
        }

        dataSize = 28 + decryptedData.length + remainingData.length;
        data = new byte[dataSize];
        decryptedPacketDataStream = new PacketDataStream(data);
        decryptedPacketDataStream.append(typeFlags & 0xFF);
        decryptedPacketDataStream.writeLong(timeStamp);
        decryptedPacketDataStream.writeLong(sequenceNumber);
        decryptedPacketDataStream.writeLong(decryptedData.length);
        decryptedPacketDataStream.append(decryptedData, decryptedData.length);
        if (remainingData.length > 0)
            decryptedPacketDataStream.append(remainingData, remainingData.length);

        return new PacketDataStream(Arrays.copyOf(data, decryptedPacketDataStream.size()));
    }

    public byte[] decryptPacketToBytes(byte[] packetData, boolean substituteDummyOnFailure, Collection<String> candidateKeys) {
        if (packetData == null || packetData.length == 0)
            return null;

        final PacketDataStream encryptedPacketDataStream = new PacketDataStream(packetData);
        final int typeFlags = encryptedPacketDataStream.next();
        final long timeStamp = encryptedPacketDataStream.readLong();
        final long sequenceNumber = encryptedPacketDataStream.readLong();
        final int encryptSize = (int) encryptedPacketDataStream.readLong();
        if (encryptSize <= 0 || encryptSize > encryptedPacketDataStream.left())
            return null;

        final byte[] encryptedData = new byte[encryptSize];
        encryptedPacketDataStream.dataBlock(encryptedData, encryptSize);

        final byte[] remainingData = new byte[encryptedPacketDataStream.left()];
        if (remainingData.length > 0)
            encryptedPacketDataStream.dataBlock(remainingData, remainingData.length);

        byte[] decryptedData = decryptWithHeldKeys(encryptedData, encryptSize, candidateKeys);
        int resultTypeFlags = typeFlags;
        if (decryptedData == null) {
            if (!substituteDummyOnFailure)
                return null;
            decryptedData = EncryptedVoice.getEncPacket((int) sequenceNumber);
            if (decryptedData == null)
                return null;
        } else {
            resultTypeFlags &= ~0x10;
        }

        final byte[] data = new byte[28 + decryptedData.length + remainingData.length];
        final PacketDataStream decryptedPacketDataStream = new PacketDataStream(data);
        decryptedPacketDataStream.append(resultTypeFlags & 0xFF);
        decryptedPacketDataStream.writeLong(timeStamp);
        decryptedPacketDataStream.writeLong(sequenceNumber);
        decryptedPacketDataStream.writeLong(decryptedData.length);
        decryptedPacketDataStream.append(decryptedData, decryptedData.length);
        if (remainingData.length > 0)
            decryptedPacketDataStream.append(remainingData, remainingData.length);

        return Arrays.copyOf(data, decryptedPacketDataStream.size());
    }

    /**
     * Whether encryption is generally enabled.
     */
    @Override
    public boolean isEncryptionEnabled() {
        return enabled && StringUtils.isNotBlank(encryptionKey);
    }

    /**
     * Whether voice encryption is enabled.
     */
    @Override
    public boolean isVoiceEncryptionEnabled() {
        return enabled && voiceEncryptionEnabled && StringUtils.isNotBlank(encryptionKey);
    }

    @Override
    public void setVoiceEncryptionEnabled(boolean voiceEncryptionEnabled) {
        this.voiceEncryptionEnabled = voiceEncryptionEnabled;
    }

    @Override
    public void toggleVoiceEncryptionEnabled() {
        setVoiceEncryptionEnabled(!voiceEncryptionEnabled);
    }

    /**
     * Whether message encryption is enabled.
     */
    @Override
    public boolean isMessageEncryptionEnabled() {
        return enabled && messageEncryptionEnabled && StringUtils.isNotBlank(encryptionKey);
    }

    @Override
    public void setMessageEncryptionEnabled(boolean messageEncryptionEnabled) {
        this.messageEncryptionEnabled = messageEncryptionEnabled;
    }

    @Override
    public String getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public void setEncryptionKey(String key) {
        final String encKey = key != null ? key : "";
        this.encryptionKey = encKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            digest.update(this.encryptionKey.getBytes(StandardCharsets.UTF_8));
            encryptionKeyDigest = digest.digest();
        } catch (final Exception e) {
            encryptionKeyDigest = new byte[20];
        }
        mEncryptCipher = new GCMBlockCipher(new AESFastEngine());
    }

    /**
     * Remember a key that successfully decrypted a stream this session, so it can be tried first next time.
     */
    public void rememberSessionDecryptionKey(final String key) {
        if (StringUtils.isNotEmpty(key))
            sessionDecryptionKeys.add(key);
    }

    /**
     * The keys that successfully decrypted a stream this session, newest last.
     */
    public List<String> getSessionDecryptionKeys() {
        synchronized (sessionDecryptionKeys) {
            return new ArrayList<>(sessionDecryptionKeys);
        }
    }

    /**
     * Try to decrypt with the key in use, then with each candidate key (de-duplicated, preserving
     * priority): first the candidate keys supplied for this call, then the keys observed earlier
     * in this session. A key that decrypts the stream is remembered for the rest of the session.
     * Returns null if no known key decrypts the data.
     */
    private byte[] decryptWithHeldKeys(final byte[] encryptedData, final int encryptSize, final Collection<String> candidateKeys) {
        //observe the current key and digest once; reuse the observation so one decrypt never
        //pairs keys from two writes.
        final HeldKey held = currentKey;
        final byte[] currentDigest = held == null ? null : held.digest;
        byte[] decryptedData = decrypt(encryptedData, encryptSize, currentDigest);
        if (decryptedData != null) {
            //the held key decrypted it: keep it as a session key.
            keepOnFirstMatch(held);
            return decryptedData;
        }

        final Set<String> kept = new LinkedHashSet<>();
        synchronized (sessionDecryptionKeys) {
            kept.addAll(sessionDecryptionKeys);
        }
        final Set<String> toTry = new LinkedHashSet<>();
        if (candidateKeys != null)
            toTry.addAll(candidateKeys);
        toTry.addAll(kept);

        for (String keyCandidate : toTry) {
            if (StringUtils.isEmpty(keyCandidate))
                continue;
            final byte[] candidateDigest = digestOf(keyCandidate);
            if (candidateDigest == null || Arrays.equals(candidateDigest, currentDigest))
                continue;
            decryptedData = decrypt(encryptedData, encryptSize, candidateDigest);
            if (decryptedData != null) {
                if (!kept.contains(keyCandidate))
                    rememberSessionDecryptionKey(keyCandidate);
                return decryptedData;
            }
        }
        return null;
    }

    /**
     * Remembers {@code held}'s key as a session decryption key the first time it decrypts a stream.
     */
    private void keepOnFirstMatch(final HeldKey held) {
        if (held == null || !held.matched.compareAndSet(false, true))
            return;
        rememberSessionDecryptionKey(held.key);
    }

    /** Whether {@code held} is already a reusable key: matched, or already among the session keys. */
    private boolean isKept(final HeldKey held) {
        return held.matched.get() || sessionDecryptionKeys.contains(held.key);
    }

    /**
     * Get the key used for decryption.
     */
    @Override
    public String getDecryptionKey() {
        final HeldKey held = currentKey;
        return held == null ? null : held.key;
    }

    @Override
    public String getPendingDecryptionKey() {
        final HeldKey held = currentKey;
        return held == null || isKept(held) ? null : held.key;
    }

    /**
     * Set the key used for decryption.
     */
    @Override
    public void setDecryptionKey(String key) {
        String decKey = key != null ? key : "";

        synchronized (keyLock) {
            currentKey = new HeldKey(decKey, digestOf(decKey));
        }
    }

    /**
     * Drops the current decryption key unless it has already decrypted a stream or is a session key.
     */
    public void discardUnprovenDecryptionKey() {
        synchronized (keyLock) {
            final HeldKey held = currentKey;
            if (held != null && !isKept(held))
                currentKey = null;
        }
    }

    @Override
    public void clearDecryptionKeys() {
        synchronized (keyLock) {
            currentKey = null;
            sessionDecryptionKeys.clear();
            keyDigests.clear();
        }
    }

    /**
     * Gets the singleton instance.
     *
     * @return the singleton instance.
     */
    public static synchronized EncryptionProvider getInstance() {
        if (instance == null)
            instance = new EncryptionProviderImpl();
        return instance;
    }

    //the instance of this singleton
    private static volatile EncryptionProvider instance;
}
