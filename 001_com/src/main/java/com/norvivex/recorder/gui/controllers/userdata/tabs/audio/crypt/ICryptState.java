/*
 * Contract for a crypt state that takes a key, separate encrypt and decrypt IVs and a server
 * nonce, and encrypts or decrypts byte buffers.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.audio.crypt;

public interface ICryptState
{
    boolean isInitialized();

    byte[] decrypt(byte[] encryptedBuffer, int length);

    byte[] encrypt(byte[] decryptedBuffer, int length);

    void setKeys(byte[] key, byte[] encryptIv, byte[] decryptIv);

    void setServerNonce(byte[] serverNonce);

    byte[] getClientNonce();
}
