package www.glinkwin.com.glink.ssudp;

import java.util.UUID;

/**
 * Connection parameters of one device link, handed to the native ssudpNewClient.
 */
public class ClientConfig {
    public String strcid;
    public String strpwd;
    public String extra;
    /** Identifies this app instance to the device; sendUUID sends its first 16 characters. */
    public String struuid;
    public int self_addr_ip;

    public ClientConfig(String strcid, String strpwd, String extra) {
        this.strcid = strcid;
        this.strpwd = strpwd;
        this.extra = extra;
        this.struuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
