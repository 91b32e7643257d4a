/*
 * Models one monitored service: its status, check times, message, flags and the host it belongs
 * to. setStatus records whether the value actually changed, and the full constructor goes through
 * it. getKey combines host and service names, so setHost must be called before it. Comment and
 * graph lists stay null until set or first added to.
 */
package es.renvara.android.tinaglight.model;

import java.util.ArrayList;

public class Service extends NagiosEntity {

	private String duration;
	private int index;
	private String lastCheck;
	private String message;

	/**
	 * Null until setHost is called; getKey dereferences it.
	 */
	private Host host;

	/**
	 * Starts null, unlike Host, so any non-null first status counts as a change.
	 */
	private ServiceStatus status;

	private boolean notifcationsDisabled = false;
	private boolean hasComments = false;
	private boolean checkingDisabled = false;

	private StateInfo stateInfo;

	private ArrayList<Comment> commentList;
	private String extraLink;
	private boolean inDowntime;
	private boolean statusChanged = false;
	private boolean acknowledged = false;
	private boolean canBeAcknowledged = false;
	private boolean canBeUnAcknowledged = false;
	/**
	 * Null until setGraphList or the first addGraph call.
	 */
	private ArrayList<GraphInfo> graphList;

	public Service(String name) {
		super(name);
	}

	public Service(String name, ServiceStatus status, String lastCheck,
			String duration, String message) {
		super(name);
		// Going through setStatus also sets statusChanged, which is true here unless status is
		// null.
		setStatus(status);

		setLastCheck(lastCheck);
		setDuration(duration);
		setMessage(message);
	}

	public ArrayList<Comment> getCommentList() {
		return commentList;
	}

	public String getDuration() {
		return duration;
	}

	public Host getHost() {
		return host;
	}

	public int getIndex() {
		return index;
	}

	public String getLastCheck() {
		return lastCheck;
	}

	public String getMessage() {
		return message;
	}

	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public ServiceStatus getStatus() {
		return status;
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

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setHasComments(boolean hasComments) {
		this.hasComments = hasComments;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLastCheck(String lastCheck) {
		this.lastCheck = lastCheck;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNotifcationsDisabled(boolean notifcationsDisabled) {
		this.notifcationsDisabled = notifcationsDisabled;
	}

	public void setStateInfo(StateInfo stateInfo) {
		this.stateInfo = stateInfo;
	}

	public void setStatus(ServiceStatus status) {
		// Compared before assigning: OK then CRITICAL gives true, and a repeated CRITICAL gives
		// false.
		statusChanged = !(this.status == status);
		this.status = status;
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
	 * Stored as given; unlike Host, spaces are replaced only when read.
	 */
	public void setExtraLink(String extraLink) {
		this.extraLink = extraLink;
	}

	public String getExtraLink() {
		return extraLink == null ? null : extraLink.replaceAll(" ", "%20");
	}

	public void setGraphList(ArrayList<GraphInfo> graphList) {
		this.graphList = graphList;
	}

	public ArrayList<GraphInfo> getGraphList() {
		return graphList;
	}	

	/**
	 * Creates the list on first use, then appends.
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
	
	/**
	 * Joined with no separator, so host "web" and service "db" give "webdb". Throws
	 * NullPointerException if no host has been set.
	 */
	public String getKey() {
		return host.getName()+getName();
	}
}
