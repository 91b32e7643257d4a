/*
 * Log entry for one account's host or service event; the constructor stores both names before the
 * action, because the overridden setAction prefixes the action with the service name, or the host
 * name when there is no service.
 */
package es.renvara.android.tinaglight.model;

@SuppressWarnings("serial")
public class TiNagNotification extends LogEntry {

    private NagiosAccount account;
    private String hostName;
    private String serviceName;
    private int color;

    public TiNagNotification(NagiosAccount account, String hostName, String action) {
        this(account, hostName, null, action);
    }

    public TiNagNotification(NagiosAccount account, String hostName, String serviceName, String action) {
        super(INFO);
        setHostName(hostName);
        setServiceName(serviceName);
        setAction(action);
        this.account = account;
    }

    /**
     * Account name alone for host events; for service events the host is added, e.g. account
     * "prod" and host "web1" give "prod - web1". No account gives an empty string.
     */
    public String getSource() {
        String res = "";
        if (account != null) {
            res = account.getAccountname();
            if (serviceName != null) {
                res += " - " + hostName;
            }
        }
        return res;
    }

    @Override
    public void setAction(String action) {
        // e.g. service null, host "web1", action "is DOWN" stores "web1 is DOWN".
        String target = getServiceName() == null ? getHostName() : getServiceName();
        super.setAction(target + " " + action);
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }
}
