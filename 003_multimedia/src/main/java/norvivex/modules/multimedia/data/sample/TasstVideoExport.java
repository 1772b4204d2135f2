/*
 * Serializable holder that pairs an export file name with the call line of records it covers and a
 * cache flag, all public and set in the constructor.
 */
package norvivex.modules.multimedia.data.sample;

import java.io.Serializable;
import java.util.List;

public class TasstVideoExport implements Serializable {
    private static final long serialVersionUID = 1L;
    public String fileExport;
    public List<PlayRecord> callLine;
    public boolean isCacheData;

    public TasstVideoExport(String fileExport, List<PlayRecord> callLine, boolean isCacheData){
        this.fileExport = fileExport;
        this.callLine = callLine;
        this.isCacheData = isCacheData;
    }
}
