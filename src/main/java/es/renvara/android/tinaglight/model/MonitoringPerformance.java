/*
 * Holds check counts and timing figures as plain values. The timing arrays are kept and returned
 * as the same references, with no copying and no length checks, so a caller that changes an array
 * it passed in or got back changes what this object holds. Nothing here fills in values; callers
 * set each field.
 */
package es.renvara.android.tinaglight.model;

public class MonitoringPerformance {
	private int activeHostServiceChecks;

	/**
	 * Array length and element meaning are decided by whoever sets it; nothing here checks them.
	 */
	private double[] hostCheckExecutionTime;

	private double[] hostCheckLatency;

	private int passiveHostServiceChecks;

	private double[] serviceCheckExecutionTime;

	private double[] serviceCheckLatency;

	public int getActiveHostServiceChecks() {
		return activeHostServiceChecks;
	}

	public double[] getHostCheckExecutionTime() {
		return hostCheckExecutionTime;
	}

	public double[] getHostCheckLatency() {
		return hostCheckLatency;
	}

	public int getPassiveHostServiceChecks() {
		return passiveHostServiceChecks;
	}

	public double[] getServiceCheckExecutionTime() {
		return serviceCheckExecutionTime;
	}

	public double[] getServiceCheckLatency() {
		return serviceCheckLatency;
	}

	public void setActiveHostServiceChecks(int activeHostServiceChecks) {
		this.activeHostServiceChecks = activeHostServiceChecks;
	}

	public void setHostCheckExecutionTime(double[] hostCheckExecutionTime) {
		this.hostCheckExecutionTime = hostCheckExecutionTime;
	}

	public void setHostCheckLatency(double[] hostCheckLatency) {
		this.hostCheckLatency = hostCheckLatency;
	}

	public void setPassiveHostServiceChecks(int passiveHostServiceChecks) {
		this.passiveHostServiceChecks = passiveHostServiceChecks;
	}

	public void setServiceCheckExecutionTime(double[] serviceCheckExecutionTime) {
		this.serviceCheckExecutionTime = serviceCheckExecutionTime;
	}

	public void setServiceCheckLatency(double[] serviceCheckLatency) {
		this.serviceCheckLatency = serviceCheckLatency;
	}

}
