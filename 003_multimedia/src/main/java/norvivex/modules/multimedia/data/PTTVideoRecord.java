package norvivex.modules.multimedia.data;

import java.io.Serializable;

/**
 * A video record of one PTT session. The exports take them as a stream, whose size counts the
 * audio sources to mix.
 */
public class PTTVideoRecord implements Serializable {
    private static final long serialVersionUID = 1L;
}
