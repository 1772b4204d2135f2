package norvivex.modules.multimedia.encryption;

import java.util.Collection;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Provides encryption and decryption of data, including data belonging to
 * {@link PacketDataStream}.
 */
public interface EncryptionProvider
{
    /**
     * Encrypts the specified data using the specified shift value.
     *
     * @param data the data to be encrypted.
     * @param shift the shift value.
     * @return the encrypted data.
     */
    byte[] encrypt(byte[] data, int shift);

    /**
     * Decrypts the specified data using the specified shift value.
     *
     * @param data the data to be decrypted.
     * @param shift the shift value.
     * @return the decrypted data.
     */
    byte[] decrypt(byte[] data, int shift);

    /**
     * Decrypts the data belonging to the specified packet data stream.
     *
     * @param pds the packet data stream whose contents must be decrypted.
     * @param withKey whether the key is present in the data stream.
     * @return the decrypted packet data stream.
     */
    PacketDataStream decrypt(PacketDataStream pds, boolean withKey);

    /**
     * Decrypts the data belonging to the specified packet data stream, trying the given keys
     * after the held ones.
     *
     * @param pds the packet data stream whose contents must be decrypted.
     * @param withKey whether the key is present in the data stream.
     * @param candidateKeys further keys to try.
     * @return the decrypted packet data stream, or <code>null</code> if no key
     * decrypts it.
     */
    PacketDataStream decrypt(PacketDataStream pds, boolean withKey, Collection<String> candidateKeys);

    /**
     * Returns whether encryption is enabled.
     *
     * @return <code>true</code> if encryption is enabled, and
     * <code>false</code> otherwise.
     */
    boolean isEncryptionEnabled();

    /**
     * Returns whether voice encryption is enabled.
     *
     * @return <code>true</code> if voice encryption is enabled, and
     * <code>false</code> otherwise.
     */
    boolean isVoiceEncryptionEnabled();

    /**
     * Enables or disables voice encryption depending on the given flag.
     *
     * @param voiceEncryptionEnabled whether to enable or disable voice
     *                               encryption.
     */
    void setVoiceEncryptionEnabled(boolean voiceEncryptionEnabled);

    /**
     * Enables or disables voice encryption depending on its last state.
     */
    void toggleVoiceEncryptionEnabled();

    /**
     * Returns whether message encryption is enabled.
     *
     * @return <code>true</code> if message encryption is enabled, and
     * <code>false</code> otherwise.
     */
    boolean isMessageEncryptionEnabled();

    /**
     * Enables or disables message encryption depending on the given flag.
     *
     * @param messageEncryptionEnabled whether to enable or disable message
     *                                 encryption.
     */
    void setMessageEncryptionEnabled(boolean messageEncryptionEnabled);

    /**
     * Returns the encryption key.
     *
     * @return the encryption key.
     */
    String getEncryptionKey();

    /**
     * Sets the provided string as the new encryption key.
     *
     * @param encryptionKey the string to set as the encryption key.
     */
    void setEncryptionKey(String encryptionKey);

    /**
     * Returns the decryption key.
     *
     * @return the decryption key.
     */
    String getDecryptionKey();

    /**
     * Sets the provided string as the new decryption key.
     *
     * @param decryptionKey the string to set as the decryption key.
     */
    void setDecryptionKey(String decryptionKey);

    /**
     * Returns the decryption key that has not decrypted anything yet.
     *
     * @return the unproven decryption key, or <code>null</code> if there is none.
     */
    String getPendingDecryptionKey();

    /**
     * Forgets the decryption key and every key remembered as decrypting.
     */
    void clearDecryptionKeys();
}
