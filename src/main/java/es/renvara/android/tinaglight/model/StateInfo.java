/*
 * Plain mutable holder for one monitored object's state details, kept as display text plus on/off
 * flags. Each field has only a getter and a setter, with no parsing, checks or defaults, so text
 * fields read null and flags read false until set. Whatever fills it decides the text format, and
 * readers get back exactly the strings stored.
 */
package es.renvara.android.tinaglight.model;

public class StateInfo {

    /**
     * Times, latency, attempt counts and status are all held as raw strings, so callers compare or
     * show them as text and must parse them themselves for any arithmetic.
     */
    private String currentAttempt;
    private String nextCheck;
    private String lastCheckTime;
    private String checkType;
    private String checkLatency;
    private String lastStateChange;
    private String hostStatus;
    private String lastNotification;
    private String lastUpdate;
    private String performanceData;
    private String statusInformation;
    private String scheduledDowntime;
    /**
     * flapping is text while flapDetection below is a boolean; the two are set independently and
     * nothing here keeps them consistent.
     */
    private String flapping;
    /**
     * The boolean flags start false, so an unset flag reads the same as one explicitly turned off.
     */
    private boolean flapDetection;
    private boolean activeChecks;
    private boolean passiveChecks;
    private boolean obsessing;
    private boolean notifications;
    private boolean eventHandler;


    /**
     * Getters return the stored value unchanged, so a caller sees null for any text field that was
     * never set.
     */
    public String getCurrentAttempt() {
        return currentAttempt;
    }

    public String getNextCheck() {
        return nextCheck;
    }

    public String getLastCheckTime() {
        return lastCheckTime;
    }

    public String getCheckType() {
        return checkType;
    }

    public String getCheckLatency() {
        return checkLatency;
    }

    public String getLastStateChange() {
        return lastStateChange;
    }

    public String getHostStatus() {
        return hostStatus;
    }

    public String getLastNotification() {
        return lastNotification;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getPerformanceData() {
        return performanceData;
    }

    public String getStatusInformation() {
        return statusInformation;
    }

    public String getScheduledDowntime() {
        return scheduledDowntime;
    }

    public String getFlapping() {
        return flapping;
    }

    public boolean isFlapDetection() {
        return flapDetection;
    }

    public boolean isActiveChecks() {
        return activeChecks;
    }

    public boolean isPassiveChecks() {
        return passiveChecks;
    }

    public boolean isObsessing() {
        return obsessing;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public boolean isEventHandler() {
        return eventHandler;
    }

    /**
     * Setters store the reference given, including null, and do no validation.
     */
    public void setCurrentAttempt(String currentAttempt) {
        this.currentAttempt = currentAttempt;
    }

    public void setNextCheck(String nextCheck) {
        this.nextCheck = nextCheck;
    }

    public void setLastCheckTime(String lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public void setCheckLatency(String checkLatency) {
        this.checkLatency = checkLatency;
    }

    public void setLastStateChange(String lastStateChange) {
        this.lastStateChange = lastStateChange;
    }

    public void setHostStatus(String hostStatus) {
        this.hostStatus = hostStatus;
    }

    public void setLastNotification(String lastNotification) {
        this.lastNotification = lastNotification;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setPerformanceData(String performanceData) {
        this.performanceData = performanceData;
    }

    public void setStatusInformation(String statusInformation) {
        this.statusInformation = statusInformation;
    }

    public void setScheduledDowntime(String scheduledDowntime) {
        this.scheduledDowntime = scheduledDowntime;
    }

    public void setFlapping(String flapping) {
        this.flapping = flapping;
    }

    public void setFlapDetection(boolean flapDetection) {
        this.flapDetection = flapDetection;
    }

    public void setActiveChecks(boolean activeChecks) {
        this.activeChecks = activeChecks;
    }

    public void setPassiveChecks(boolean passiveChecks) {
        this.passiveChecks = passiveChecks;
    }

    public void setObsessing(boolean obsessing) {
        this.obsessing = obsessing;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public void setEventHandler(boolean eventHandler) {
        this.eventHandler = eventHandler;
    }
}
