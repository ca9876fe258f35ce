/*
 * One screen class shows several kinds of list, chosen by the list-type extra of the intent that
 * started it: the root list of media servers plus a local storage entry, a server's content
 * container, a renderer picker, a local directory, or a recursive media search of external
 * storage. onCreate reads the extras into fields once. onResume then builds the adapter and fills
 * it, but only on the first resume, because initList returns at once after localList is set.
 * Tapping a container, server or directory starts a new instance of this same activity with fresh
 * extras, so going deeper means stacking activities; picking a renderer instead hands it back to
 * the caller as a result. Background work reaches the list through updateHandler, which goes to
 * the application, the adapter and ContentDirectory, or through runOnUiThread during a search.
 */
package com.lorrenex.nscreendoc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrenex.nscreendoc.R;
import com.ht.dmc.devices.ListItem;
import com.ht.dmc.devices.LocalFile;
import com.ht.dmc.devices.LocalFileFilter;
import com.ht.dmc.devices.RendererDevice;
import com.ht.dmc.devices.ServerContainer;
import com.ht.dmc.devices.ServerDevice;
import com.ht.dmc.devices.ServerItem;
import com.ht.dmc.services.ContentDirectory;
import com.ht.dmc.services.Controller;

import java.io.File;
import java.util.ArrayList;

public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String EXTRA_LIST_TYPE = "EXTRA_LIST_TYPE";
	public static final String EXTRA_UDN = "EXTRA_UDN";
	private static final String EXTRA_DEVICE_ITEM = "EXTRA_DEVICE_ITEM";
	private static final String EXTRA_LOCAL_FILE = "EXTRA_LOCAL_FILE";
	private static final String EXTRA_ID = "EXTRA_ID";
	private static final String EXTRA_DIRECTORY_LIST = "EXTRA_DIRECTORY_LIST";
	private static final String EXTRA_DMR = "EXTRA_DMR";
	private static final String EXTRA_SEARCH_TYPE = "EXTRA_SEARCH_TYPE";
	/**
	 * Used as the request code that onActivityResult checks; ITEM_ID_REFRESH is not read anywhere
	 * in this class.
	 */
	private static final int ITEM_ID_SETTING = 0x02;
	private static final int ITEM_ID_REFRESH = 0x01;

	private DeviceAdapter currentAdapter;
	private ArrayList<ListItem> localList;
	private ListView listView;
	private LocalFile localFile;
	/**
	 * Values of EXTRA_LIST_TYPE; a missing extra means LIST_TYPE_ROOT.
	 */
	public static final int LIST_TYPE_ROOT = 0;
	public static final int LIST_TYPE_DMS = 1;
	public static final int LIST_TYPE_DMR = 2;
	public static final int LIST_TYPE_LOCAL = 3;
	public static final int LIST_TYPE_LOCAL_SEARCH = 4;
	private int listType = LIST_TYPE_ROOT;
	/**
	 * UDN of the media server that a DMS list browses; it comes from EXTRA_UDN.
	 */
	private String ServerUDN;
	/**
	 * Container id to browse; "0" when a server row was tapped.
	 */
	private String id;
	/**
	 * Set by the first back press on the root list and cleared by any touch or resume, so leaving
	 * takes two presses in a row.
	 */
	private boolean backPressed;
	/**
	 * Read from the literal "CURRENT_RENDERER" extra and given to the renderer list's adapter.
	 */
	private String currentUdn = null;
	private TextView emptyView;
	private int searchType;

	/**
	 * Values of EXTRA_SEARCH_TYPE. Audio, image and video share the numbers 1 to 3 with
	 * DmcPreference's TYPE_ constants, because acceptSearch compares them directly with
	 * getMediaType. ALL_MEDIA (16) matches no media type, so it is tested on its own.
	 */
	public static final int SEARCH_TYPE_NONE = 0;
	public static final int SEARCH_TYPE_AUDIO = 1;
	public static final int SEARCH_TYPE_IMAGE = 2;
	public static final int SEARCH_TYPE_VIDEO = 3;
	public static final int SEARCH_TYPE_ALL_MEDIA = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.device_list);
				
		// The extras must be read before initUI and the listType check below use the fields.
		initIntent();
		initUI();

		// Only the root list clears the application's exit flag, so a fresh launch is not finished
		// straight away in onResume.
		if (listType == LIST_TYPE_ROOT) {
			getApp().setExit(false);
			Toast.makeText(getApplicationContext(), "Tip: Try long-touch on [Local]", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		backPressed = false;
		super.onResume();
		// While the application's exit flag is set, each instance finishes as it comes back to the
		// front, so a stack of list screens closes one after another.
		if (getApp().getExit()) {
			finish();
		} else {
			// The handler is reattached on every resume because another instance replaces it in
			// its own onResume while this one is paused.
			getApp().setHandler(updateHandler);
			// After the first call initList does nothing, so coming back to this screen keeps its
			// list as it was.
			initList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed() {
		// The first back press on the root list only shows a hint; any other list, or a second
		// press, closes the screen.
		if ((listType == LIST_TYPE_ROOT) && (backPressed == false)) {
			backPressed = true;
			Toast.makeText(this, R.string.message_press_back_once_more_to_exit,
					Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch cancels a pending first back press.
		backPressed = false;
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ITEM_ID_SETTING:
			// On the root list, getLocalRoot's result goes to Controller.refresh and the list is
			// redrawn. That result is null when local browsing is off or the storage path is not a
			// directory.
			if (listType == LIST_TYPE_ROOT) {
				Controller.refresh(getLocalRoot());
				currentAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.list_view) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Only the first row of the root list gets this menu. Without mounted external storage
			// only the file-system root is offered, since every search walks external storage.
			if ((listType == LIST_TYPE_ROOT) && (info.position == 0)) {
				menu.setHeaderTitle("Local Entries");
				String[] menuItems;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					menuItems = new String[] {
							"/",
							getResources().getString(R.string.search_all_media_files),
							getResources().getString(R.string.search_all_audio_files),
							getResources().getString(R.string.search_all_image_files),
							getResources().getString(R.string.search_all_video_files) 
						};
				} else {
					menuItems = new String[] {
							"/" 
						};
				}
				// The item id is the array index, which onContextItemSelected maps back to a list
				// or search type, so both must stay in the same order.
				for (int i = 0; i < menuItems.length; i++) {
					menu.add(0, i, i, menuItems[i]);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Each choice opens a new instance of this activity; the menu info read above is not used.
		Intent intent = new Intent(this, DeviceListActivity.class);
		switch (item.getItemId()) {
		case 0: // local root
			intent.putExtra(EXTRA_LIST_TYPE, LIST_TYPE_LOCAL);
			intent.putExtra(EXTRA_LOCAL_FILE, new LocalFile("/"));
			startActivity(intent);
			break;
		case 1: // all media files
			intent.putExtra(DeviceListActivity.EXTRA_LIST_TYPE, DeviceListActivity.LIST_TYPE_LOCAL_SEARCH);
			intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_ALL_MEDIA);
			startActivity(intent);
			break;
		case 2: // all audio files
			intent.putExtra(DeviceListActivity.EXTRA_LIST_TYPE, DeviceListActivity.LIST_TYPE_LOCAL_SEARCH);
			intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_AUDIO);
			startActivity(intent);
			break;
		case 3: // all image files
			intent.putExtra(DeviceListActivity.EXTRA_LIST_TYPE, DeviceListActivity.LIST_TYPE_LOCAL_SEARCH);
			intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_IMAGE);
			startActivity(intent);
			break;
		case 4: // all video files
			intent.putExtra(DeviceListActivity.EXTRA_LIST_TYPE, DeviceListActivity.LIST_TYPE_LOCAL_SEARCH);
			intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_VIDEO);
			startActivity(intent);
			break;
		}

		return true;
	}

	/**
	 * Returns external storage as a LocalFile only on the root list, with local browsing on and
	 * the path being a directory; otherwise it returns null.
	 */
	private ListItem getLocalRoot() {
		LocalFile local = null;
		if ((listType == LIST_TYPE_ROOT) && (getRootPath() != null)) {
			local = new LocalFile(getRootPath());
			if (local.isDirectory() == false) {
				local = null;
			}
		}
		return local;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Picks a branch by the row's runtime type; the first instanceof test that matches wins.
		ListItem device = currentAdapter.getItem(position);
		if (device instanceof ServerItem) {
			Toast.makeText(getApplicationContext(), "Debug: Need MediaControllerActivity",
					Toast.LENGTH_SHORT).show();
		} else if (device instanceof ServerContainer) {
			ServerContainer container = (ServerContainer) device;
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.putExtra(EXTRA_LIST_TYPE, LIST_TYPE_DMS);
			// A container is still on the same server, so its UDN is copied from this screen's own
			// intent.
			intent.putExtra(EXTRA_UDN, getIntent().getStringExtra(EXTRA_UDN));
			intent.putExtra(EXTRA_ID, container.getId());
			startActivity(intent);
		} else if (device instanceof ServerDevice) {
			ServerDevice dms = (ServerDevice) device;
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.putExtra(EXTRA_LIST_TYPE, LIST_TYPE_DMS);
			intent.putExtra(EXTRA_UDN, dms.getUdn());
			// "0" is the container id asked for at a server's top level.
			intent.putExtra(EXTRA_ID, "0");
			startActivity(intent);
		} else if (device instanceof RendererDevice) {
			RendererDevice dmr = (RendererDevice) device;
			// The chosen renderer is added to the intent that started this screen and sent back as
			// the result, so the caller gets its own extras back plus the UDN and the renderer.
			Intent intent = getIntent();
			intent.putExtra(EXTRA_UDN, dmr.getUdn());
			intent.putExtra(EXTRA_DMR, dmr);
			setResult(RESULT_OK, intent);
			finish();
		} else if (device instanceof LocalFile) {
			LocalFile local = (LocalFile) device;
			// A directory opens a new local list; a plain file only shows a toast.
			if (local.isDirectory()) {
				Intent intent = new Intent(this, DeviceListActivity.class);
				intent.putExtra(EXTRA_LIST_TYPE, LIST_TYPE_LOCAL);
				intent.putExtra(EXTRA_LOCAL_FILE, local);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "Debug: Need MediaControllerActivity2",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public Button btn_refresh;

	private void initUI() {
		emptyView = (TextView)findViewById(R.id.text_empty);		
		listView = (ListView) findViewById(R.id.list_view);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		btn_refresh = (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The refresh runs on a new thread so the UI thread is not held; the list itself
				// is not touched here.
				new Thread(new Runnable() {		
					@Override
					public void run() {
						getApp().refresh();
					}
				}).start();
			}
		});
		registerForContextMenu(listView);
	}

	private void initIntent() {
		// With no extra this is the root list.
		listType = getIntent().getIntExtra(EXTRA_LIST_TYPE, LIST_TYPE_ROOT);
		ServerUDN = getIntent().getStringExtra(EXTRA_UDN);
		id = getIntent().getStringExtra(EXTRA_ID);
		localFile = (LocalFile) getIntent()
				.getSerializableExtra(EXTRA_LOCAL_FILE);
		searchType = getIntent().getIntExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_NONE);
		currentUdn = getIntent().getStringExtra("CURRENT_RENDERER");
		// Only local directory lists get a path as their title.
		if (localFile != null) {
			setTitle(localFile.getPath());
		}
	}

	private void initList() {
		// localList is set on the first call, so later resumes skip the rebuild.
		if (localList == null) {
			currentAdapter = null;
			localList = new ArrayList<ListItem>();
			switch (listType) {
			case LIST_TYPE_ROOT:
				// A LocalFile for external storage goes into the application's shared server list.
				// contains works through equals, so whether a second copy is skipped depends on
				// how LocalFile defines equality.
				if (getRootPath() != null) {
					LocalFile local = new LocalFile(getRootPath());
					local.setRoot();
					if (!getApp().getListDMS().contains(local)) {
						getApp().addDMS(local);
					}
				}
				// The root list uses the application's shared server list directly, so entries
				// added there appear here, and localList then points at that same list.
				currentAdapter = new DeviceAdapter(this, R.layout.row,
						getApp().getListDMS(), updateHandler);
				localList = getApp().getListDMS();
				break;
			case LIST_TYPE_DMS:
				currentAdapter = new DeviceAdapter(this, R.layout.row,
						localList, updateHandler);
				// ContentDirectory is given updateHandler, whose add message appends rows to this
				// adapter over localList.
				ContentDirectory contentDirectory = new ContentDirectory(
						ServerUDN, updateHandler);
				contentDirectory.browse(id);
				break;
			case LIST_TYPE_LOCAL:
				currentAdapter = new DeviceAdapter(this, R.layout.row,
						localList, updateHandler);
				LocalFileFilter fileFilter = new LocalFileFilter();
				try {
					// Names that start with a dot are skipped. Any exception, including iterating
					// a null listing from an unreadable directory, leaves whatever entries were
					// added so far.
					for (File f : localFile.listFiles(fileFilter)) {
						if (f.getName().charAt(0) != '.') {
							localList.add(new LocalFile(f.toString()));
						}
					}
				} catch (Exception e) {
				}
				break;
			case LIST_TYPE_DMR:
				// The renderer list also shows the application's shared list; the current UDN lets
				// the adapter mark the renderer already in use.
				currentAdapter = new DeviceAdapter(this, R.layout.row,
						getApp().getListDMR(), updateHandler);
				currentAdapter.setCurrentUdn(currentUdn);
				break;
			case LIST_TYPE_LOCAL_SEARCH:
				currentAdapter = new DeviceAdapter(this, R.layout.row, localList, updateHandler);
				// The search walks storage on a worker thread, and each match is posted to the UI
				// thread, so the list grows while the walk runs.
				new Thread() {
					@Override
					public void run() {
						searchForMediaFiles();
					}
				}.start();
				break;
			default:
				break;
			}
			// A list type with no case leaves no adapter, and the list shows only its empty view.
			if (currentAdapter != null) {
				listView.setAdapter(currentAdapter);
				currentAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void searchForMediaFiles() {
		searchForMediaFiles(Environment.getExternalStorageDirectory());
	}
	
	/**
	 * Depth-first walk through what LocalFileFilter lets through, skipping directories whose names
	 * start with a dot.
	 */
	private void searchForMediaFiles(File dir) {
		LocalFileFilter fileFilter = new LocalFileFilter();
		File[] files = dir.listFiles(fileFilter);
		// unreadable directories yield no listing
		if (files == null) {
			return;
		}
		for (final File f : files) {
			if (f.isDirectory()) {
				if (f.getName().charAt(0) != '.') {
					searchForMediaFiles(f);
				}
			} else {
				if (acceptSearch(f)) {
					// f is final so the posted Runnable can capture it; the add runs on the UI
					// thread, where the adapter is changed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentAdapter.add(new LocalFile(f.toString()));
						}
					});
				}
			}
		}
	}
	
	private boolean acceptSearch(File file) {
		// Example: with SEARCH_TYPE_IMAGE (2), "a.PNG" maps to TYPE_IMAGE (2) and is accepted,
		// while "a.mp3" maps to 1 and is rejected. ALL_MEDIA accepts every file the walk reaches.
		return (searchType == SEARCH_TYPE_ALL_MEDIA || searchType == getApp().getPreference().getMediaType(file));
	}

	private nScreenApplication getApp() {
		return ((nScreenApplication) getApplication());
	}

	/**
	 * Null when local browsing is off in preferences, so no local entry is added to the root list.
	 */
	private String getRootPath() {
		String rootPath = null;
		if (getApp().getPreference().isEnabledLocalBrowsing()) {
			rootPath = Environment.getExternalStorageDirectory().getPath();
		}
		return rootPath;
	}

	private void splash() {
		// The splash screen is started only when this activity was launched with ACTION_MAIN.
		if ((getIntent().getAction() != null)
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			startActivity(new Intent(this, SplashActivity.class));
		}
	}

	/**
	 * Built while the activity is constructed, so the no-argument Handler constructor binds it to
	 * the main thread's looper and it can change the adapter directly.
	 */
	private final MyHandler updateHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_ADD_DEVICE_LIST:
				// The add message carries the new row in msg.obj.
				currentAdapter.add((ListItem) msg.obj);
				currentAdapter.notifyDataSetChanged();
				break;
			case HANDLE_DATA_SET_CHANGED:
				currentAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
}
