/*
 * The states a MediaSample can be set to, such as Playing.
 */
package norvivex.modules.multimedia.data.sample;

public enum MediaSampleState {
    Initialization,
    Downloaded,
    Playing,
    Paused,
    NeedToDecryption
}
