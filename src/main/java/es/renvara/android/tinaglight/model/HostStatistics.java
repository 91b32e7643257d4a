/*
 * Counts hosts by status in a single pass when built from a list, with separate counts for
 * acknowledged down and unreachable hosts. The setters and the empty constructor let the numbers
 * be filled in directly instead.
 */
package es.renvara.android.tinaglight.model;

import java.util.List;

public class HostStatistics {

	private int down;
	private int downAck;
	private int unreachable;
	private int unreachableAck;
	private int pending;
	private int up;

	public HostStatistics() {
	}

	/**
	 * Each host adds to exactly one status counter; the ack counters are subsets of down and
	 * unreachable. A host with null status makes the switch throw NullPointerException.
	 */
	public HostStatistics(List<Host> hosts) {
		for (Host host : hosts) {
			switch (host.getStatus()) {
			case DOWN:
				down++;
				if (host.isAcknowledged()) {
					downAck++;
				}
				break;
			case UNREACHABLE:
				unreachable++;
				if (host.isAcknowledged()) {
					unreachableAck++;
				}
				break;
			case UP:
				up++;
				break;
			case PENDING:
				pending++;
				break;
			}
		}

	}

	public int getDown() {
		return down;
	}

	public int getPending() {
		return pending;
	}

	public int getUnreachable() {
		return unreachable;
	}

	public int getUp() {
		return up;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public void setUnreachable(int unreachable) {
		this.unreachable = unreachable;
	}

	public void setUp(int up) {
		this.up = up;
	}

	/**
	 * Pending hosts are left out: 2 down, 1 unreachable, 5 up and 3 pending gives 8.
	 */
	public int total() {
		return down + unreachable + up;
	}

	public void setDownAck(int downAck) {
		this.downAck = downAck;
	}

	public int getDownAck() {
		return downAck;
	}

	public void setUnreachableAck(int unreachableAck) {
		this.unreachableAck = unreachableAck;
	}

	public int getUnreachableAck() {
		return unreachableAck;
	}
}
