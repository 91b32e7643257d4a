/*
 * Models one monitored host: its own status and flags, plus the services attached to it with
 * running counts of their states. addService keeps the OK, warning and critical counters in step
 * with the service list, and clearServiceList resets both together. setStatus records whether the
 * value actually changed, so status flows in from a refresh and the change flag flows out to
 * whatever reads it. Comment and graph lists stay null until set or first added to.
 */
package es.renvara.android.tinaglight.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Host extends NagiosEntity {

	// counted per service status in addService
	private int countFail;
	private int countOk;
	private int countWarn;

	private String duration;
	/**
	 * Position value, only stored and returned here.
	 */
	private int index;

	private String lastCheck;
	private boolean notifcationsDisabled = false;
	private boolean hasComments = false;
	private boolean checkingDisabled = false;
	private String extraLink;
	private boolean inDowntime;
	private boolean acknowledged = false;
	private boolean canBeAcknowledged = false;
	private boolean canBeUnAcknowledged = false;
	/**
	 * Set by setStatus when the new value differs from the old one, or directly through
	 * setStatusChanged.
	 */
	private boolean statusChanged = false;

	/**
	 * getServiceList hands out this same list, so adding to it directly skips the counters that
	 * addService updates.
	 */
	private final List<Service> serviceList = new Vector<Service>();
	private ArrayList<Comment> commentList;
	private ArrayList<GraphInfo> graphList;

	private StateInfo stateInfo;
	/**
	 * Starts as UP, so a first setStatus(UP) leaves statusChanged false.
	 */
	private HostStatus status = HostStatus.UP;

	private String statusInformation;

	public Host(String name) {
		super(name);
	}

	/**
	 * Only CRITICAL, WARN and OK are counted; other statuses such as UNKNOWN or PENDING add the
	 * service without touching any counter. A null status makes the switch throw
	 * NullPointerException after the service has already been added.
	 */
	public void addService(Service s) {
		serviceList.add(s);

		switch (s.getStatus()) {
		case CRITICAL:
			countFail++;
			break;
		case WARN:
			countWarn++;
			break;
		case OK:
			countOk++;
			break;
		}
	}

	/**
	 * Clears the list and all three counters together, so that a later round of addService calls
	 * counts from zero.
	 */
	public void clearServiceList() {
		serviceList.clear();
		countOk = 0;
		countWarn = 0;
		countFail = 0;
	}

	/**
	 * Null until setCommentList is called.
	 */
	public ArrayList<Comment> getCommentList() {
		return commentList;
	}

	public int getCountFail() {
		return countFail;
	}

	public int getCountOk() {
		return countOk;
	}

	public int getCountWarn() {
		return countWarn;
	}

	public String getDuration() {
		return duration;
	}

	public int getIndex() {
		return index;
	}

	public String getLastCheck() {
		return lastCheck;
	}

	public List<Service> getServiceList() {
		return serviceList;
	}

	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public HostStatus getStatus() {
		return status;
	}

	public String getStatusInformation() {
		return statusInformation;
	}

	public boolean isCheckingDisabled() {
		return checkingDisabled;
	}

	public boolean isHasComments() {
		return hasComments;
	}

	public boolean isNotifcationsDisabled() {
		return notifcationsDisabled;
	}

	public void setCheckingDisabled(boolean checkingDisabled) {
		this.checkingDisabled = checkingDisabled;
	}

	public void setCommentList(ArrayList<Comment> commentList) {
		this.commentList = commentList;
	}

	/**
	 * The count setters overwrite the counters without checking the service list, so the counts
	 * can stop matching it.
	 */
	public void setCountFail(int countFail) {
		this.countFail = countFail;
	}

	public void setCountOk(int countOk) {
		this.countOk = countOk;
	}

	public void setCountWarn(int countWarn) {
		this.countWarn = countWarn;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setHasComments(boolean hasComments) {
		this.hasComments = hasComments;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLastCheck(String lastCheck) {
		this.lastCheck = lastCheck;
	}

	public void setNotifcationsDisabled(boolean notifcationsDisabled) {
		this.notifcationsDisabled = notifcationsDisabled;
	}

	public void setStateInfo(StateInfo stateInfo) {
		this.stateInfo = stateInfo;
	}

	public void setStatus(HostStatus status) {
		// Compared before assigning: UP then DOWN gives true, while a second DOWN gives false, so
		// each call replaces the flag from the previous one.
		statusChanged = !(this.status == status);
		this.status = status;
	}

	public void setStatusInformation(String statusInformation) {
		this.statusInformation = statusInformation;
	}

	public void setStatusChanged(boolean statusChanged) {
		this.statusChanged = statusChanged;
	}

	public boolean isStatusChanged() {
		return statusChanged;
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public void setCanBeAcknowledged(boolean canBeAcknowledged) {
		this.canBeAcknowledged = canBeAcknowledged;
	}

	public boolean isCanBeAcknowledged() {
		return canBeAcknowledged;
	}

	public void setCanBeUnAcknowledged(boolean canBeUnAcknowledged) {
		this.canBeUnAcknowledged = canBeUnAcknowledged;
	}

	public boolean isCanBeUnAcknowledged() {
		return canBeUnAcknowledged;
	}

	/**
	 * Spaces become %20 on the way in, so "a b" is stored as "a%20b"; the getter's replace then
	 * finds no spaces left to change.
	 */
	public void setExtraLink(String extraLink) {
		if (extraLink == null) {
			this.extraLink = null;
		} else {
			this.extraLink = extraLink.replaceAll(" ", "%20");
		}
	}

	public String getExtraLink() {
		return extraLink == null ? null : extraLink.replaceAll(" ", "%20");
	}

	/**
	 * Stays null until the first addGraph or setGraphList call.
	 */
	public ArrayList<GraphInfo> getGraphList() {
		return graphList;
	}	

	public void setGraphList(ArrayList<GraphInfo> graphList) {
		this.graphList = graphList;
	}
	
	/**
	 * Creates the list on first use, so getGraphList stays null until a graph is added or a list
	 * is set.
	 */
	public void addGraph(GraphInfo graph) {
		if (graphList==null) {
			graphList = new ArrayList<GraphInfo>();
		}
		graphList.add(graph);
	}

	public boolean isInDowntime() {
		return inDowntime;
	}

	public void setInDowntime(boolean inDowntime) {
		this.inDowntime = inDowntime;
	}
}
