/*
 * Counts services by status in one pass when built from a list, with separate counts for
 * acknowledged critical and warning services. The setters and the empty constructor let the
 * numbers be filled in directly instead.
 */
package es.renvara.android.tinaglight.model;

import java.util.List;

public class ServiceStatitics {

	private int critical;
	private int warning;
	private int unknown;
	private int ok;
	private int pending;
	private int criticalAck;
	private int warningAck;
		
	public ServiceStatitics() {
	}
	
	/**
	 * Each service adds to exactly one status counter; criticalAck and warningAck are subsets of
	 * critical and warning. A service with null status makes the switch throw
	 * NullPointerException.
	 */
	public ServiceStatitics(List<Service> services) {
		for (Service service : services) {
			switch (service.getStatus()) {
			case CRITICAL:
				critical++;
				if (service.isAcknowledged()) {
					criticalAck++;
				}
				break;
			case WARN:
				warning++;
				if (service.isAcknowledged()) {
					warningAck++;
				}
				break;
			case UNKNOWN:
				unknown++;
				break;
			case OK:
				ok++;
				break;
			case PENDING:
				pending++;
				break;
			}			
		}
		
	}
	
	
	
	public int getCritical() {
		return critical;
	}



	public int getOk() {
		return ok;
	}



	public int getPending() {
		return pending;
	}



	public int getUnknown() {
		return unknown;
	}



	public int getWarning() {
		return warning;
	}



	public void setCritical(int critical) {
		this.critical = critical;
	}



	public void setOk(int ok) {
		this.ok = ok;
	}



	public void setPending(int pending) {
		this.pending = pending;
	}



	public void setUnknown(int unknown) {
		this.unknown = unknown;
	}



	public void setWarning(int warning) {
		this.warning = warning;
	}



	/**
	 * Pending services are left out: 1 critical, 2 warning, 0 unknown, 7 ok and 4 pending gives
	 * 10.
	 */
	public int total() {
		return critical + warning + unknown + ok;		
	}

	public void setCriticalAck(int criticalAck) {
		this.criticalAck = criticalAck;
	}

	public int getCriticalAck() {
		return criticalAck;
	}

	public void setWarningAck(int warningAck) {
		this.warningAck = warningAck;
	}

	public int getWarningAck() {
		return warningAck;
	}
}
