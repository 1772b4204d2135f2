/*
 * The kind of a StreamTo: AUDIO carries a buffer, VIDEO a picture.
 */
package norvivex.modules.multimedia.data;

public enum StreamType {
    AUDIO,
    VIDEO
}
