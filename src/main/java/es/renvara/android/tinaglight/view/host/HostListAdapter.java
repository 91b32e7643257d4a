/*
 * Supplies ListView rows for hosts. The rows come from the data list, or from a filtered copy that
 * setFilter builds when a filter array is given. getDisplayList picks between the two lists, and
 * the count, item and view methods all read through it. Rows at index DemoCondition.MAX_HOSTS and
 * above show the limit entry's name on a dark background with every icon hidden. The filtered copy
 * is made inside setFilter, so setDataList has to come first for a filter to see new data. The
 * observer methods keep nothing, so the adapter never reports changes itself.
 */
package es.renvara.android.tinaglight.view.host;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import es.renvara.android.tinaglight.DemoCondition;
import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.model.Host;

import java.util.List;
import java.util.Vector;

/**
 * List adapter showing the hosts of one account, optionally filtered by host status; rows from
 * DemoCondition.MAX_HOSTS on are masked as the light version limit entry.
 */
public class HostListAdapter implements ListAdapter {

	private final Context context;

	private final LayoutInflater inflater;

	private List<Host> dataList;

	private List<Host> filteredList;

	/**
	 * One flag per HostStatus ordinal; a host is shown when the flag for its status is true. Null
	 * turns filtering off.
	 */
	private boolean filter[];

	/**
	 * Stands for every masked row, so a click on it opens nothing.
	 */
	private final Host limitHost = new Host("-Light version Limit-");

	public HostListAdapter(Context ctx) {
		this.context = ctx;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filter = null;
	}

	/**
	 * The array is indexed by HostStatus ordinal; null shows all hosts. The filtered list is a
	 * snapshot of the data list at this call.
	 */
	public void setFilter(boolean newFilter[]) {
		Log.i("TiNag", "filter activated");
		filter = newFilter;

		if (null != newFilter) {
			// Each call builds a fresh list. If dataList is still null, the filtered list stays
			// empty rather than null, so getCount returns 0.
			filteredList = new Vector<Host>();
			if (dataList != null) {
				for (final Host h : dataList) {
					// The array must be longer than every ordinal that occurs; five entries cover
					// all HostStatus values.
					if (filter[h.getStatus().ordinal()]) {
						filteredList.add(h);
					}
				}
			}
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * GONE removes the icon from the layout, so it takes no space. An id that is not in the row is
	 * ignored.
	 */
	public void enableView(View v, int viewid, boolean enable) {
		View view = v.findViewById(viewid);
		if (null != view) {

			view.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public int getCount() {

		int count = 0;
		if (null != getDisplayList())
			count = getDisplayList().size();
		return count;

	}

	/**
	 * Masked rows give the limit entry instead of their host.
	 */
	@Override
	public Object getItem(int position) {
		final List<Host> l = getDisplayList();
		// A position past the end returns null instead of throwing.
		if (l.size() <= position) {
			return null;
		}
		// Every masked position returns the same shared limitHost object.
		return position >= DemoCondition.MAX_HOSTS ? limitHost : l.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Each call inflates a new row; convertView is never reused.
		final Host h = getDisplayList().get(position);
		View v = this.inflater.inflate(R.layout.list_item_host, null);
		// The status colour is set first; masked rows replace it with dark grey just below.
		v.setBackgroundResource(h.getStatus().getColor());

		// light version: entries from DemoCondition.MAX_HOSTS on are masked
		if (position >= DemoCondition.MAX_HOSTS) {
			// Masked rows fill in only the name, so the status, check, duration and information
			// views keep whatever the layout gives them.
			v.setBackgroundColor(0xff333333);
			setViewValue(v, R.id.hostName, limitHost.getName());
			enableView(v, R.id.iconCheck, false);
			enableView(v, R.id.iconComment, false);
			enableView(v, R.id.iconNotify, false);
			enableView(v, R.id.iconAck, false);
			enableView(v, R.id.iconDowntime, false);
		} else {
			// Concatenation prints the enum constant's name, for example "UP".
			setViewValue(v, R.id.hostStatus, "" + h.getStatus());

			setViewValue(v, R.id.lastCheck, h.getLastCheck());
			setViewValue(v, R.id.duration, h.getDuration());
			setViewValue(v, R.id.statusInformation, h.getStatusInformation());
			setViewValue(v, R.id.hostName, h.getName());

			// Each icon is shown only when its flag is true; for example, iconCheck appears when
			// checking is disabled.
			enableView(v, R.id.iconCheck, h.isCheckingDisabled());
			enableView(v, R.id.iconComment, h.isHasComments());
			enableView(v, R.id.iconNotify, h.isNotifcationsDisabled());
			enableView(v, R.id.iconAck, h.isAcknowledged());
			enableView(v, R.id.iconDowntime, h.isInDowntime());
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return (getDisplayList() == null) || (getDisplayList().size() == 0);
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Observers are not kept, so a ListView learns of new data only when the adapter is set on it
	 * again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	public void setDataList(List<Host> dataList) {
		this.dataList = dataList;
	}

	protected void setViewValue(final View v, final int viewid,
			final String text) {
		TextView tv = (TextView) v.findViewById(viewid);
		if (null != tv) {
			tv.setText(text);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	protected List<Host> getDisplayList() {
		// A non-null filter selects the snapshot made by the last setFilter call, even if
		// setDataList was called after it.
		return (null != filter) ? filteredList : dataList;
	}

}
