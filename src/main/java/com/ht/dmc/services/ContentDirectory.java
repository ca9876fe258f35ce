package com.ht.dmc.services;

import com.lorrenex.nscreendoc.activity.MyHandler;
import com.ht.dmc.devices.ServerContainer;
import com.ht.dmc.devices.ServerItem;

/**
 * Browses one media server's directory. Each entry is posted to the handler as
 * HANDLE_ADD_DEVICE_LIST, and listings longer than one page are fetched in the background.
 */
public class ContentDirectory extends Controller {

	private static final String DEFAULT_BROWSE_FLAG = "BrowseDirectChildren";
	private static final String DEFAULT_FILTER = "*";
	private static final int DEFAULT_START_INDEX = 0;
	private static final String DEFAULT_SORT_CRITERIA = "";
	
	/**
	 * Page size for every Browse request.
	 */
	private static final int DEFAULT_REQUESTED_COUNT = 10;

	private String udn;
	private String metadata;
	private int numberTotalReturned = 0;
	private int totalMatches = 0;
	/**
	 * Counts the browses on this directory. A page is requested only under browseLock, and a
	 * background thread stops once a newer browse has taken over the counters.
	 */
	private int browseCount = 0;
	private final Object browseLock = new Object();
	private MyHandler h;
	
	public ContentDirectory(String udn, MyHandler h) {
		super();
		this.udn = udn;
		this.h = h;
	}
	
	public String browseMetadata(String objectID) {
		// Cleared first so a value from an earlier call cannot be returned.
		this.metadata = null;
		if(this.browse(udn, objectID, "BrowseMetadata") == 0) {
			return metadata;
		} else {
			return null;
		}
	}
	
	public int browse(String objectID) {
		return browse(udn, objectID, DEFAULT_BROWSE_FLAG, DEFAULT_FILTER, DEFAULT_START_INDEX, DEFAULT_REQUESTED_COUNT, DEFAULT_SORT_CRITERIA);
	}
	
	public int browse(final String udn, final String objectID, final String browseFlag) {
		return browse(udn, objectID, browseFlag, DEFAULT_FILTER, DEFAULT_START_INDEX, DEFAULT_REQUESTED_COUNT, DEFAULT_SORT_CRITERIA);
	}

	public int browse(final String udn, final String objectID, final String browseFlag, int startingIndex, int requestedCount) {
		return browse(udn, objectID, browseFlag, DEFAULT_FILTER, startingIndex, requestedCount, DEFAULT_SORT_CRITERIA);
	}

	private int browse(final String udn, final String objectID, final String browseFlag, final String filter, int startingIndex, final int requestedCount, final String sortCriteria) {
		final int current;
		synchronized (browseLock) {
			current = ++browseCount;
			// Reset for each browse. The offset sent with each page is numberTotalReturned, which
			// starts at startingIndex and which onBrowseFinished advances by each page's count.
			this.numberTotalReturned = startingIndex;
			this.totalMatches = 0;

			insertEvent(EVENT_BROWSE);
			Browse(udn, objectID, browseFlag, filter, numberTotalReturned, requestedCount, sortCriteria);
			waitEventForResponse(EVENT_BROWSE);
			// No answer within TIMEOUT: the slot is freed here, or the next browse would wait for
			// it forever.
			if (!this.interrupted[EVENT_BROWSE]) {
				this.removeEvent(EVENT_BROWSE);
			}
		}
	
		// fetch the remaining pages in the background
		new Thread() {
			public void run() {
				// For example, with 25 matches and pages of 10, the first page (offset 0) is
				// fetched on the caller's thread and offsets 10 and 20 in the background. The loop
				// stops at 25. If the first page times out, totalMatches stays 0 and nothing more
				// is fetched.
				while(numberTotalReturned < totalMatches) {
					synchronized (browseLock) {
						if (browseCount != current) {
							break;
						}
						int returned = numberTotalReturned;
						insertEvent(EVENT_BROWSE);
						Browse(udn, objectID, browseFlag, filter, numberTotalReturned, requestedCount, sortCriteria);
						waitEventForResponse(EVENT_BROWSE);
						if (!ContentDirectory.this.interrupted[EVENT_BROWSE]) {
							removeEvent(EVENT_BROWSE);
						}
						// A page that timed out or brought no items would be asked for again
						// forever.
						if (numberTotalReturned == returned) {
							break;
						}
					}
				 }
			};
		}.start();
		
		// Always 0, returned before the background pages finish.
		return 0;
	}
	
	
	@SuppressWarnings("unused") 
	private void onBrowseItem(String ObjectID, String ParentID, String Title, String resource, String resourceType) {
		if(h != null) {
			h.sendMessage(h.obtainMessage(MyHandler.HANDLE_ADD_DEVICE_LIST, new ServerItem(this.udn, ObjectID, ParentID, Title, resource, resourceType)));
		}
	}
	
	@SuppressWarnings("unused") 
	private void onBrowseContainer(String ObjectID, String ParentID, String Title, String CreateClass, int ChildCount) {		
		// The container keeps a reference to this directory.
		h.sendMessage(h.obtainMessage(MyHandler.HANDLE_ADD_DEVICE_LIST, new ServerContainer(this, this.udn, ObjectID, ParentID, Title, CreateClass, ChildCount)));
	}
	
	
	@SuppressWarnings("unused") 
	private void onBrowseMetadata(String Metadata)
	{
	}
	
	public void onBrowseFinished(int result, int numberReturned, int numberTotal, int updateID) {
		this.numberTotalReturned += numberReturned;
		// The total comes from the latest response, and removeEvent wakes the waiting request.
		this.totalMatches = numberTotal;
		this.removeEvent(EVENT_BROWSE);
	}

	private native void Browse(String uDN, String objectID, String browseFlag, String filter, int startingIndex, int requestedCount, String sortCriteria);
}
