/*
 * Presents a flat list of monitoring hosts, each followed by its services, as rows in an Android
 * list view. setHostList or setDataList store the flattened list, and setFilter derives a second
 * list keeping only services whose status is enabled in a boolean mask, plus the hosts that own at
 * least one of them. Every read goes through getDisplayList, so getCount, getItem and getView
 * switch together between the full and filtered lists. Hosts and services inflate different
 * layouts and report view types 0 and 1, and rows from position 4 on are drawn as a masked
 * placeholder.
 */
package es.renvara.android.tinaglight.view.service;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.Service;
import es.renvara.android.tinaglight.model.ServiceStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * List adapter showing hosts followed by their services, optionally filtered
 * by service status.
 * 
 * <Views> 
 * Typ1, if <list_item_host_service> is object - Host: 
 * 
 * Typ2, if <list_item_service> is object - Service:
 */
public class ServiceListAdapter implements ListAdapter {

	private final Context context;

	private final LayoutInflater inflater;

	/**
	 * Holds Host and Service objects in display order, each Host directly followed by its
	 * services; any element that is not a Host is cast to Service.
	 */
	private List<Object> dataList;

	/**
	 * Filled only by setFilter; it keeps the relative order of dataList.
	 */
	private List<Object> filteredList;

	/**
	 * Indexed by ServiceStatus ordinal, so its length must cover every status; null means
	 * unfiltered.
	 */
	private boolean filter[];

	public ServiceListAdapter(Context ctx) {
		this.context = ctx;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filter = null;
	}

	/**
	 * Builds a filtered snapshot of the current dataList, so a later setDataList or setHostList is
	 * not reflected until setFilter is called again. Passing null turns filtering off but leaves
	 * the previous filteredList in place.
	 */
	public void setFilter(boolean newFilter[]) {
		Log.i("TiNag", "filter activated");
		filter = newFilter;

		if (null != newFilter) {
			filteredList = new Vector<Object>();

			// Hosts are matched by name, so two Host entries with the same name are both kept if
			// either has a matching service.
			HashSet<String> hostsWithMatchingServices = new HashSet<String>();
			// get all hosts that have matching services
			if (dataList != null) {
				for (final Object o : dataList) {
					if (o instanceof Service) {
						final Service s = (Service) o;
						// Example: with filter {false, true, ...}, only services whose status has
						// ordinal 1 pass.
						if (filter[s.getStatus().ordinal()]) {
							if (s.getHost() != null) {
								hostsWithMatchingServices
										.add(s.getHost().getName());
							}
						}
					}
				}

				// go through list, when hit host, check if it has a matching
				// service to add it
				for (final Object o : dataList) {
					if (o instanceof Host) {
						final Host h = (Host) o;
						if (hostsWithMatchingServices.contains(h.getName())) {
							filteredList.add(h);
						}
					} else {
						Log.i("TiNag", "service");
						// A service whose getHost() is null can still be added here, but without
						// its host row above it.
						final Service s = (Service) o;
						if (filter[s.getStatus().ordinal()]) {
							filteredList.add(s);
							Log.e("TiNag", "added to filter");
						}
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
	 * Rows show a flag icon only when the flag is true; GONE also frees its layout space, and a
	 * layout without that id is left as is.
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
		// A null display list, possible before any data is set, counts as zero rows.
		if (null != getDisplayList())
			count = getDisplayList().size();
		return count;

	}

	public List<Object> getDataList() {
		return dataList;
	}

	@Override
	public Object getItem(int position) {
		final List<Object> l = getDisplayList();
		// Positions past the end return null instead of throwing, unlike getView, which indexes
		// directly. Masked rows give the light version placeholder, which opens nothing.
		return l.size() <= position ? null : position >= 4 ? new Host("-Light version Limit-") : l.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		final List<Object> l = getDisplayList();
		// Host rows are type 0 and service rows type 1, matching getViewTypeCount; positions past
		// the end fall back to 0.
		return l.size() <= position ? 0 : (l.get(position) instanceof Host) ? 0
				: 1;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// convertView is never reused: both row builders inflate a fresh view on every call.
		Object o = getDisplayList().get(position);
		return (o instanceof Host) ? getViewHost(position, convertView, parent)
				: getViewService(position, convertView, parent);
	}

	public View getViewHost(final int position, View convertView,
			final ViewGroup parent) {
		Object o = getDisplayList().get(position);
		View v = null;
		if (!(o instanceof Host)) {
			Log.e("TiNag", "Object at pos  [" + position
					+ "] is not a Host:" + (o));
		} else {
			final Host h = (Host) this.getDisplayList().get(position);
			// Inflated without a parent, so the layout's own root layout parameters are not
			// applied against the list.
			v = this.inflater.inflate(R.layout.list_item_host_service, null);
			// demo version: entries from position 4 on are masked
			if (position >= 4) {
				v.setBackgroundColor( 0x008F997A );
				setViewValue(v, R.id.hostName, "-DEMO version Limit-");
				enableView(v, R.id.iconCheck, false);
				enableView(v, R.id.iconComment, false);
				enableView(v, R.id.iconNotify, false);
				enableView(v, R.id.iconAck, false);
				enableView(v, R.id.iconDowntime, false);
				setViewValue(v, R.id.countOK, "");
				setViewValue(v, R.id.countWARN, "");
				setViewValue(v, R.id.countFAIL, "");
			} else {
				setViewValue(v, R.id.lastCheck, h.getLastCheck());
				((TextView) v.findViewById(R.id.countOK)).setText("" + h.getCountOk() );
				((TextView) v.findViewById(R.id.countWARN)).setText("" + h.getCountWarn() );
				((TextView) v.findViewById(R.id.countFAIL)).setText("" + h.getCountFail() );
				
				// Host fields shown are taken from the Host object itself, not recomputed from the
				// services that follow it.
				enableView(v, R.id.iconCheck, h.isCheckingDisabled());
				enableView(v, R.id.iconComment, h.isHasComments());
				enableView(v, R.id.iconNotify, h.isNotifcationsDisabled());
				enableView(v, R.id.iconAck, h.isAcknowledged());
				enableView(v, R.id.iconDowntime, h.isInDowntime());
				setViewValue(v, R.id.hostName, h.getName());
			}
		}
		return v;
	}

	public View getViewService(final int position, View convertView,
			final ViewGroup parent) {
		Object o = getDisplayList().get(position);
		View v = null;
		if (!(o instanceof Service)) {
			Log.e("TiNag", "Object at pos  [" + position + "] is not a service: " + (o));
		} else {
			Service s = (Service) getDisplayList().get(position);

			v = this.inflater.inflate(R.layout.list_item_service, null);
			// The status colour resource is set first; the acknowledged colours and then the
			// masking colour below replace it in that order.
			v.setBackgroundResource(s.getStatus().getColor());
			if (s.isAcknowledged()) {
				// Acknowledged CRITICAL services get one fixed colour and every other acknowledged
				// status another.
				if (s.getStatus() == ServiceStatus.CRITICAL) {
					v.setBackgroundColor(0xFFFF8000);
				} else {
					v.setBackgroundColor(0xFFD1FF00);
				}
			}

			// demo version: entries from position 4 on are masked
			if (position >= 4) {
				v.setBackgroundColor(0xff333333);
				setViewValue(v, R.id.serviceName, "-DEMO version Limit-");
				enableView(v, R.id.iconCheck, false);
				enableView(v, R.id.iconComment, false);
				enableView(v, R.id.iconNotify, false);
				enableView(v, R.id.iconAck, false);
				enableView(v, R.id.iconDowntime, false);
			} else {
			// The status text comes from the enum's toString, which by default is its constant
			// name.
			setViewValue(v, R.id.serviceStatus, "" + s.getStatus());
			
			setViewValue(v, R.id.lastCheck, s.getLastCheck());
			setViewValue(v, R.id.serviceName, s.getName());

			enableView(v, R.id.iconCheck, s.isCheckingDisabled());
			enableView(v, R.id.iconComment, s.isHasComments());
			enableView(v, R.id.iconNotify, s.isNotifcationsDisabled());
			enableView(v, R.id.iconAck, s.isAcknowledged());
			enableView(v, R.id.iconDowntime, s.isInDowntime());
			}
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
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
	
	public void refresh() {

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	/**
	 * Replaces the list without rebuilding filteredList, so while a filter is set the rows shown
	 * stay the old filtered ones.
	 */
	public void setDataList(List<Object> dataList) {
		this.dataList = dataList;
	}

	/**
	 * Flattens hosts into the host-then-services order that setFilter and the view types rely on;
	 * example: hosts A{s1,s2} and B{s3} give A, s1, s2, B, s3.
	 */
	public void setHostList(ArrayList<Host> hostlist) {
		this.dataList = new ArrayList<Object>();
		for (Host h : hostlist) {
			dataList.add(h);
			Log.d("TiNag" , "ServiceListAdapter::setHostList() host:"+h.getName());
			for (Service s : h.getServiceList()) {
				dataList.add(s);
				Log.d("TiNag" , "ServiceListAdapter::setHostList() - service:"+s.getName());	
			}
		}
		setDataList(dataList);
	}

	protected void setViewValue(final View v, final int viewid,
			final int stringid) {
		// Resource id 0 is never valid on Android, so a visible marker text is shown instead of
		// calling getString.
		if (stringid == 0) {
			setViewValue(v, viewid, "STRINGID-0");
		} else {
		setViewValue(v, viewid, context.getString(stringid));
		}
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

	protected List<Object> getDisplayList() {
		// Chooses by filter rather than by filteredList, so before any filter is set the full list
		// is used even if filteredList is null.
		return (null != filter) ? filteredList : dataList;
	}

}
