/*
 * Gives every caller the same FTPClient, created with the single instance on first use.
 */
package www.glinkwin.com.glink.Utils;

import org.apache.commons.net.ftp.FTPClient;

public class FTPUtils {
    private static FTPUtils singleton;
    private final FTPClient ftp = new FTPClient();

    public static FTPUtils getInstance() {
        if (singleton == null)
            singleton = new FTPUtils();
        return singleton;
    }

    public FTPClient getftp() {
        return ftp;
    }
}
