/*
 * Lists the PDF and HTD documents found on external storage, builds a thumbnail for each, and
 * opens the chosen one in OfficeShowActivity. On the first resume, a CURRENT_PDF extra in the
 * launching intent is opened directly. Otherwise a MediaCrawler walks external storage in the
 * background and hands each supported file to the adapter on the UI thread through officeQ. An
 * ExtractService thread, started on every resume and stopped on pause, visits the adapter rows in
 * order. For each row it writes a thumbnail plus an empty ".end" marker into a per-file folder
 * under the temp folder, then posts to listRefreshHandler so getView can load it. The temp folder
 * comes from the TEMP_FOLDER extra and is deleted recursively in onDestroy.
 */
package com.lorrenex.nscreendoc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrenex.htdsDocmument.HTDSParser;
import com.lorrenex.nscreendoc.AutoResizeTextView;
import com.lorrenex.nscreendoc.Media;
import com.lorrenex.nscreendoc.OfficeFile;
import com.lorrenex.nscreendoc.R;
import com.ht.dmc.devices.RendererDevice;

import cx.hell.android.lib.pdf.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OfficeListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Extra keys shared with DeviceListActivity: EXTRA_LIST_TYPE goes out with the request, and
	 * EXTRA_DMR carries the chosen renderer back.
	 */
	private static final String EXTRA_DMR = "EXTRA_DMR";
	private static final String EXTRA_LIST_TYPE = "EXTRA_LIST_TYPE";
	public static final int REQUEST_CODE_SELECT_DMR = 241;
	public static final int REQUEST_CODE_OPEN_PDF = 242;
	/**
	 * Static, so a renderer chosen in one instance of this activity is reapplied by initVar in the
	 * next, provided it is still in the application's device list.
	 */
	private static RendererDevice lastSelectedDMR;// restore last selected DMR

	private ListView lv;
	private Button btn_setting;
	private TextView emptyView;
	private OfficeAdapter adapter;
	/**
	 * Row position of the last long press, read again by the delete dialog when OK is pressed.
	 */
	private int selectedItem;
	private AutoResizeTextView txtTitle;
	private RelativeLayout layoutTitle;
	/**
	 * Set in the crawler's onPostExecute; ExtractService stops once it has reached the last row
	 * and this is true.
	 */
	private boolean endSearchForMedia = false;

	private RendererDevice currentRenderer;

	private String tempFolder;
	/**
	 * Carries files from the crawler's background thread to the UI thread, which removes them from
	 * the head in the order they were added.
	 */
	private List<OfficeFile> officeQ;
	
	/**
	 * These defaults are overwritten by setViewResolution in onCreate before any document is
	 * opened.
	 */
	private int viewWidth = 1280;
	private int viewHeight = 720;
	
	private ExtractService extractService;
	private ProgressDialog mProgress = null;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * ExtractService sends empty messages here to get a list redraw without touching the adapter
	 * from its own thread.
	 */
	final Handler listRefreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * firsttime makes the crawl run once per activity instance; directlaunch makes the CURRENT_PDF
	 * check run only on the first resume.
	 */
	boolean firsttime = true;
	boolean directlaunch = true; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_list);
		setViewResolution();

		initUI();
		initVar();
		
		// tempFolder is only known after initVar reads the intent, so this has to follow it; mkdir
		// creates only the last path level.
		File fileTempFolder = new File(tempFolder);
		if(!fileTempFolder.exists()) {
			fileTempFolder.mkdir();
		}
		
		adapter.notifyDataSetChanged();
	}

	private void initUI() {
		// Sizes are given for an 800-pixel-wide screen and scaled by PositionFromPixel.
		int nLayoutTitleHeight = PositionFromPixel(60);
		int nButtonWidth = PositionFromPixel(50);
		int nLeftMargin = PositionFromPixel(20);

		layoutTitle = (RelativeLayout) findViewById(R.id.list_view_header);
		lv = (ListView) findViewById(R.id.list_view);
		emptyView = (TextView) findViewById(R.id.text_empty);
		txtTitle = new AutoResizeTextView(this);
		btn_setting = new Button(this);

		adapter = new OfficeAdapter(this, R.layout.row,
				new ArrayList<OfficeFile>());

		layoutTitle.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, nLayoutTitleHeight));
		RelativeLayout.LayoutParams paramsTxtTitle = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsTxtTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
		txtTitle.setLayoutParams(paramsTxtTitle);
		RelativeLayout.LayoutParams params_Setting = new RelativeLayout.LayoutParams(
				nButtonWidth, nButtonWidth);
		params_Setting.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_Setting.rightMargin = nLeftMargin;
		// Centers the button vertically in the header, e.g. a 60 px header and a 50 px button give
		// a 5 px top margin.
		params_Setting.topMargin = (nLayoutTitleHeight - nButtonWidth) / 2;
		btn_setting.setLayoutParams(params_Setting);

		layoutTitle.addView(btn_setting);
		layoutTitle.addView(txtTitle);

		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setText(R.string.playlist);
		txtTitle.setTextColor(Color.WHITE);
		btn_setting.setBackgroundResource(R.drawable.setting);

		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		lv.setEmptyView(emptyView);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		btn_setting.setOnClickListener(this);
	}

	private void initVar() {
		// Falls back to the first known renderer, or to none, when the remembered one is gone.
		selectDMR(lastSelectedDMR);
		// The crawler adds to it from its thread while the UI thread takes from it.
		officeQ = Collections.synchronizedList(new ArrayList<OfficeFile>());

		tempFolder = getIntent().getStringExtra("TEMP_FOLDER");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SELECT_DMR:
			switch (resultCode) {
			case RESULT_OK:
				// The instanceof test is also false when the extra is missing, so only a real
				// RendererDevice replaces the current selection.
				if (data.getSerializableExtra(EXTRA_DMR) instanceof RendererDevice)
					selectDMR((RendererDevice) data
							.getSerializableExtra(EXTRA_DMR));
				break;
			}
			break;
		// The viewer's result is not used.
		case REQUEST_CODE_OPEN_PDF:
			switch (resultCode) {
			case RESULT_OK:
				break;
			}
			break;
		}
	}

	private void selectDMR() {
		selectDMR(currentRenderer);
	}

	/**
	 * A renderer that is not in the device list is replaced by entry 0, which is in the list, so
	 * the recursion ends after one extra call. With an empty list, the selection and the
	 * application's curRendererUdn are cleared.
	 */
	private void selectDMR(RendererDevice dmr) {
		if (dmr != null && getApp().getListDMR().contains(dmr)) {
			currentRenderer = dmr;
			lastSelectedDMR = dmr;
			getApp().curRendererUdn = currentRenderer.getUdn();
		} else if (getApp().getListDMR().size() > 0) {
			selectDMR((RendererDevice) getApp().getListDMR().get(0));
		} else {
			currentRenderer = null;
			lastSelectedDMR = null;
			getApp().curRendererUdn = null;
		}
	}

	private void setViewResolution() {
		viewWidth = 1024;
		viewHeight = 768;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == lv) {
			selectedItem = position;
			// The dialog names the row by its first line, e.g. "<delete_confirm text> -
			// report.pdf?".
			new AlertDialog.Builder(this).setTitle(getString(R.string.inform))
					.setMessage(getString(R.string.delete_confirm)+ " - "+((OfficeFile) parent
									.getItemAtPosition(position)).getFirstLine() + "?")
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The row is looked up again by position when OK is pressed,
									// not when the dialog opens.
									OfficeFile of = (OfficeFile) lv
											.getItemAtPosition(selectedItem);
									// Locks on the adapter, the same lock ExtractService holds
									// while it reads rows by position.
									synchronized (adapter) {
										adapter.remove(of);
									}
									adapter.notifyDataSetChanged();
									// Deletes the document file itself from storage, not only its
									// row.
									File file = new File(of.getPath());
									file.delete();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create().show();
		}
		// Handled, so the list doesn't also take the press as a click and open the document.
		return parent == lv;
	}

	/**
	 * The row's path, type and password flag all come from the same OfficeFile and are passed on
	 * unchanged.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == lv) {
			String pdfPath = ((OfficeFile) parent.getItemAtPosition(position)).getPath();
			int mediaType = ((OfficeFile) parent.getItemAtPosition(position)).getType();
			boolean passwordProtected = ((OfficeFile) parent.getItemAtPosition(position)).getPasswordProtected();
			openPDF(pdfPath, mediaType, passwordProtected, false);
		}
	}
	
	/**
	 * directlaunched is true when the document came from the launching intent. In that case,
	 * cancelling the password dialog or dismissing the bad-password message finishes the activity,
	 * because there is no list to go back to.
	 */
	private void openPDF(final String pdfPath, final int mediaType, boolean passwordProtected, final boolean directlaunched) {
		// open file here
		final Intent intent = new Intent(this, OfficeShowActivity.class);
		
		if(passwordProtected) {
			final View textEntryView = LayoutInflater.from(
					OfficeListActivity.this).inflate(
					R.layout.alert_dialog_text_entry, null);
			
			// The file name after the last slash, used only in the prompt.
			String pdfName = pdfPath.substring(pdfPath.lastIndexOf("/")+1);
			TextView textView = (TextView)textEntryView.findViewById(R.id.password_view);
			textView.setText(pdfName + " : " + getString(R.string.protected_enter_password));
			new AlertDialog.Builder(OfficeListActivity.this)
			.setTitle(R.string.enter_password)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					EditText et = (EditText)textEntryView.findViewById(R.id.password_edit);
					String strValue = et.getText().toString();
					
					// password validation
					PDF pdfParser = new PDF();
					pdfParser.setPDF(pdfPath, 2, strValue);
					
					if(pdfParser.isValid()) {
						intent.putExtra("CURRENT_PDF", pdfPath);
						intent.putExtra("TEMP_FOLDER", tempFolder);
						intent.putExtra("MIRRORING_WIDTH", viewWidth);
						intent.putExtra("MIRRORING_HEIGHT", viewHeight);
						intent.putExtra("MEDIA_TYPE", mediaType);
						intent.putExtra("PASSWORD_PROTECTED", true);
						intent.putExtra("PASSWORD", strValue);
						startActivityForResult(intent, REQUEST_CODE_OPEN_PDF);
					} else {
						new AlertDialog.Builder(OfficeListActivity.this)
						.setTitle(getString(R.string.error))
						.setMessage(getString(R.string.password_not_valid))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										if(directlaunched)
											finish();
									}
								}).create().show();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					if(directlaunched)
						finish();
				}
			}).create().show();
		} else {
			// The password-protected branch always sends viewWidth/viewHeight; only this branch
			// switches to the photo size.
			int width = viewWidth;
			int height = viewHeight;
			
			// A photo is rendered at 1920x1080. Every other type uses viewWidth/viewHeight, which
			// setViewResolution sets to 1024x768.
			if(mediaType == Media.MEDIA_TYPE_PHOTO) {
				width = 1920;
				height = 1080;
			}
			
			intent.putExtra("CURRENT_PDF", pdfPath);
			intent.putExtra("TEMP_FOLDER", tempFolder);
			intent.putExtra("MIRRORING_WIDTH", width);
			intent.putExtra("MIRRORING_HEIGHT", height);
			intent.putExtra("MEDIA_TYPE", mediaType);
			intent.putExtra("PASSWORD_PROTECTED", false);
			startActivityForResult(intent, REQUEST_CODE_OPEN_PDF);
		}
	}
	
	public void onClick(View v) {
		if (v == btn_setting) {
			// The current renderer's UDN is sent so the list can mark it; an empty string means
			// none is selected.
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.putExtra(EXTRA_LIST_TYPE, DeviceListActivity.LIST_TYPE_DMR);
			if (currentRenderer != null) {
				intent.putExtra("CURRENT_RENDERER", currentRenderer.getUdn());
			} else {
				intent.putExtra("CURRENT_RENDERER", "");
			}
			startActivityForResult(intent, REQUEST_CODE_SELECT_DMR);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving the list always asks for confirmation first.
		new AlertDialog.Builder(this).setTitle(getString(R.string.inform))
				.setMessage(getString(R.string.exit_confirm))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	/**
	 * Scales a size given for an 800-pixel-wide screen. With a width of 480 and px 60 the result
	 * is 36. With a width of 800 or more and 320 dpi it is 320*60/240 = 80. Otherwise px is
	 * returned unchanged.
	 */
	private int PositionFromPixel(int px) {

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		int pos;
		if (outMetrics.widthPixels < 800) {
			pos = (outMetrics.widthPixels * px / 800);
		} else if (outMetrics.densityDpi > 240) {
			pos = (outMetrics.densityDpi * px / 240);
		} else {
			pos = px;
		}

		return pos;
	}

	public void onResume() {
		super.onResume();

		// Handles only the first resume. If the launching intent names a document, it is opened
		// directly as a PDF and the crawl is skipped.
		if(directlaunch) {
			// this might be auto-launched
			directlaunch = false;
			String current_pdf = getIntent().getStringExtra("CURRENT_PDF");
			
			// check if current want to open media file
			if(current_pdf!=null) {
				boolean support_type = false;
				boolean passwordProtected = false;
				// A PDF that opens is shown at once. One that fails only for lack of a password
				// goes through the password dialog. Anything else gets an error dialog whose OK
				// finishes the activity.
				PDF pdfParser = new PDF(new File(current_pdf), 2);
				
				if(pdfParser.isValid()) {
					support_type = true;
				} else {
					// check if password exist
					if(pdfParser.isInvalidPassword()) {
						support_type = true;
						passwordProtected = true;
					}
				}
				
				if (support_type){
					this.openPDF(current_pdf, Media.MEDIA_TYPE_PDF, passwordProtected, true);
				} else {
					new AlertDialog.Builder(this)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.document_not_valid))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create().show();
				}
				// Returning here skips both the crawl and ExtractService for a direct launch.
				return;
			}		
		} 
		
		if(firsttime) {
			firsttime = false;
			
			MediaCrawler crawler = new MediaCrawler(firsttime);
			crawler.execute(new File[] {Environment.getExternalStorageDirectory() });
		}
		// A fresh thread starts on every resume with extractPos at 0; rows whose ".end" marker
		// already exists are passed over quickly.
		extractService = new ExtractService(true);
		extractService.setPriority(Thread.MIN_PRIORITY);
		extractService.start();
	}

	public void onPause() {
		super.onPause();
		
		// Only clears the running flag; the thread leaves its loop at the next check after
		// finishing the current row.
		if(extractService!=null)
			extractService.stopThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Waits for the extractor to finish before its output folder is deleted below.
			if(extractService!=null)
				extractService.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		File fileTempFolder = new File (tempFolder);
		deleteTempFiles(fileTempFolder);
	}

	/**
	 * Depth first, so each directory is already empty when dir.delete runs on it.
	 */
	private void deleteTempFiles(File dir) {
	    File[] files = dir.listFiles();

	    for (File file : files)  
	    {
	        if (file.isDirectory()) {
	        	deleteTempFiles(file);
	        } else {
	        	file.delete();
	        }			
		}
	    dir.delete();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	private nScreenApplication getApp() {
		return (nScreenApplication) getApplication();
	}
	
	/**
	 * Creates an unsynchronized list if initVar has not run yet.
	 */
	public List<OfficeFile> getOfficeQ() {
		if (officeQ == null) {
			officeQ = new ArrayList<OfficeFile>();
		}
		return officeQ;
	}
	
	/**
	 * Returns null when the queue is empty; each crawler runnable removes exactly one entry.
	 */
	public OfficeFile getMedia() {
		if (officeQ != null && officeQ.size() > 0)
			return officeQ.remove(0);
		return null;
	}
	
	/**
	 * Picks the largest unit the value reaches, with one optional decimal. 1536 gives "1.5 KB".
	 * 5,000,000 gives 5,000,000/1024 = 4882 in integer math, then 4882/1024.0 = 4.77, shown as
	 * "4.8 MB". From 1 PB upward it falls back to plain bytes.
	 */
	public String longToBytes(long n) {
		DecimalFormat formatter = new DecimalFormat("#.#");
		String result = "";
	
		if (n < 1024L) {
			result = n + " B";
		} else if (n < 1024L * 1024L) {   // 1 MB
			result = formatter.format((double)n/1024) + " KB";
		} else if (n < 1024L * 1024L * 1024L) { // 1 GB
			result = formatter.format(n/1024/1024.0) + " MB";
		} else if (n < 1024L * 1024L * 1024L * 1024L) { // 1 TB
			result = formatter.format(n/1024/1024/1024.0) + " GB";
		} else if (n < 1024L * 1024L * 1024L * 1024L * 1024L) { // 1 PB
			result = formatter.format(n/1024/1024/1024/1024.0) + " TB";
		} else {
			result = n + " B";
		}
		return result;
	}
	
	/*
	 *  inner classes 
	 */
	private class OfficeAdapter extends ArrayAdapter<OfficeFile> {
		ViewWrapper wrapper;

		public OfficeAdapter(Context context, int textViewResourceId,
				List<OfficeFile> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View view, ViewGroup parent) {
			View row = view;
			// The holder is kept in the row's tag, so a recycled row reuses its looked-up child
			// views.
			OfficeFile item = getItem(position);
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row, null);
				wrapper = new ViewWrapper(row);
				wrapper.getImgType().setScaleType(ImageView.ScaleType.FIT_CENTER);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}
			
			Bitmap thumbBmp = null;
			
			// The thumbnail is read only once its ".end" marker exists, which ExtractService
			// writes after the image is complete.
			File file = new File(item.getThumbPath() + ".end");
			if (file.exists()) {
				
				int w = 160; 
				int h = 120;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(item.getThumbPath(), options);

				// Finds the largest power of two that keeps the image at least 160x120. For
				// 1600x1200 the scale goes 1, 2, 4, 8 and stops at 8, because 1600/8/2 = 100 is
				// below 160; the result is 200x150.
				int scale = 1;
				while (options.outWidth / scale / 2 >= w
						&& options.outHeight / scale / 2 >= h)
					scale *= 2;
				
				BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = scale;
				sampleOptions.inPurgeable = true;

				thumbBmp = BitmapFactory.decodeFile(item.getThumbPath(),
						sampleOptions);
			}
			
			// A null bitmap clears the image a recycled row may still be showing.
			wrapper.getImgType().setImageBitmap(thumbBmp);
			wrapper.getTitle().setText(item.getFirstLine());
			wrapper.getClazz().setText(item.getSecondLine());

			return row;
		}
	}
	
	/**
	 * Looks up each child view on first use and keeps it, so findViewById runs at most once per
	 * row view for each child.
	 */
	class ViewWrapper {
		private View base;
		private ImageView img_class = null;
		private TextView txt_title = null;
		private TextView txt_clazz = null;

		public ViewWrapper(View base) {
			this.base = base;
		}

		public View getBase() {
			return base;
		}

		public TextView getTitle() {
			if (txt_title == null) {
				txt_title = (TextView) base.findViewById(R.id.filename);
			}
			return txt_title;
		}

		public TextView getClazz() {
			if (txt_clazz == null) {
				txt_clazz = (TextView) base.findViewById(R.id.filesize);
			}
			return txt_clazz;
		}

		public ImageView getImgType() {
			if (img_class == null) {
				img_class = (ImageView) base.findViewById(R.id.ImageView01);
			}
			return img_class;
		}
	}
	
	class MediaCrawler extends AsyncTask<File, Integer, Integer>{

		/**
		 * Maps a lower-cased extension to a media type; it is filled on the UI thread in
		 * onPreExecute, before doInBackground reads it.
		 */
		private final HashMap<String, Integer> extMap= new HashMap<String, Integer>();
		boolean firstTime; 

		public MediaCrawler(boolean first){
			Log.d("nScreen4", "Crawler Start " + first);
			this.firstTime = first;
		}

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(OfficeListActivity.this);
			mProgress.setMessage("Please wait...");
			// The dialog cannot be cancelled and stays up until onPostExecute dismisses it at the
			// end of the crawl.
			mProgress.setCancelable(false);
			mProgress.show();
			extMap.put("htd", Media.MEDIA_TYPE_HTD);
			extMap.put("pdf", Media.MEDIA_TYPE_PDF);
		}

		@Override
		protected Integer doInBackground(File... params) {

			// The root must be an existing directory; a null root or a plain file ends the crawl
			// with -1.
			if(params[0] == null || params[0].isFile()){
                Log.d("nScreen2", "Crawler FAILED");
                return -1;
            }
		
			// currentThreadTimeMillis counts this thread's CPU time, not elapsed wall time.
			final long t1 = SystemClock.currentThreadTimeMillis();
			searchForMedia(params[0]);
			Log.v("nScreen", "Time:" + (SystemClock.currentThreadTimeMillis()-t1));

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.d("Media Search", "Searching done");
			
			adapter.notifyDataSetChanged();
			mProgress.dismiss();

			endSearchForMedia = true;
		}

		/**
		 * Recursive walk. It skips unreadable directories (listFiles null), names starting with a
		 * dot, names containing "cache", the temp folder and the Android directory under external
		 * storage.
		 */
		private void searchForMedia(File f){

       		if (f.isDirectory()) {         // check if f is a directory!
       			// do not search in some prohibited directories
       			if(f.listFiles() == null || f.getName().substring(0, 1).equals(".") || 
    		    		f.getAbsolutePath().equals(tempFolder) ||
    		    		f.getName().contains("cache")  ) {
    		    	return;
       			}
    			
    			// do not search under /Android directory
    			String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android";
    			if(f.getAbsolutePath().equals(dataPath)) {
    				return;
    			}

    			for (File child : f.listFiles()){
    		            searchForMedia(child);
    		   		}
    		} else {
    		   	// Empty files and hidden files are not listed.
    		   	if (f.length()==0 || f.getName().substring(0,1).equals(".")) {
    		   		return;
    		   	}
                
    			// check if current file is a type we support
    			String filepath = f.getName();
    			// The text after the last dot, lower-cased. "Report.PDF" gives "pdf". A name
    			// without a dot, such as "README", is used whole as "readme" and is not in the
    			// map.
    			Integer ext = extMap.get(filepath.substring(filepath.lastIndexOf(".") + 1).toLowerCase());
    			if (ext != null) {
    				String path = f.getAbsolutePath();
    				
                    boolean support_type = false;
                    boolean passwordProtected = false;
    				switch(ext) {
    					case Media.MEDIA_TYPE_PHOTO:
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(path, options);
							if (options.outWidth > 0 && options.outHeight > 0) {
            					support_type = true;
							}

    						break;
    					case Media.MEDIA_TYPE_HTD:
						{
                            support_type = true;
    						break;
						}
						case Media.MEDIA_TYPE_PDF:
						{
							// check for passsword protected
							PDF pdfParser = new PDF(new File(path), 2);
							if(pdfParser.isValid()) {
                                support_type = true;
	                    	} else {
								// check if password exist
								if(pdfParser.isInvalidPassword()) {
                                    support_type = true;
                                    passwordProtected = true;
								}
							}
							break;
						}
    				}
    				
    				if (support_type) {
    	    		    // create folder for custom thumbnail 	
    	    		    String folder = f.getAbsolutePath().replace("/", "_").replace(".", "_");
    	    		    File savingDir = new File(tempFolder + "/"+ folder);
    	    		    if(!savingDir.exists())
    	    			    savingDir.mkdir();
    	    		    
    	    		    File savingThumbDir = new File(tempFolder + "/"+ folder+"/thumb");
    	    		    if(!savingThumbDir.exists())
    	    		    	savingThumbDir.mkdir();

    	    		    // The thumbnail path is always thumb0000.jpg in that folder's "thumb"
    	    		    // directory; filepath holds only the file name, so the substring leaves it
    	    		    // whole.
    	    		    OfficeFile temp = new OfficeFile(
    							        filepath.substring(filepath.lastIndexOf("/")+1), 
    							        longToBytes(f.length()), ext, savingThumbDir+"/thumb0000.jpg",
                                        passwordProtected);
    				   
    				    Log.d("!!",temp.getThumbPath());
    				
    				    temp.setPath(f.getAbsolutePath());
    					// Each add is paired with one posted runnable, which moves the head of the
    					// queue into the adapter, so rows appear in crawl order.
    					getOfficeQ().add(temp);
    					
						runOnUiThread(new Runnable() {

		        			public void run() {
		        				OfficeFile m = getMedia();
		        				synchronized (adapter) {
		        					adapter.add(m);
		        				}
		        				adapter.notifyDataSetChanged();
	        				}
	        			});
    				}
    			}
    		}
		}
	}
	
	 private class ExtractService extends Thread {
		 /**
		  * Volatile because stopThread is called from the UI thread while run reads the flag on
		  * this thread.
		  */
		 private volatile boolean running = true;
		 /**
		  * Index of the next adapter row to process; rows are kept in order, so this is how far
		  * extraction has got.
		  */
		 private int extractPos = 0;
		 
	     /**
	      * Passing false makes run exit at once.
	      */
	     public ExtractService(boolean isPlay) {
	    	 running = isPlay;
	     }

	     public void stopThread() {
	    	 running = false;
	     }	
	     
	     public void run() {
	     	super.run();
	        // Works through list rows in order, one position at a time. extractPos advances once a
	        // row's ".end" marker exists, or after one try that produced no thumbnail. The rows are
	        // read under the adapter's lock, since the UI thread adds and removes them.
	        while (running) {
	        	// Checked without the lock first and again inside it, since a delete on the UI
	        	// thread can shrink the list between the two.
	        	if(adapter.getCount() > extractPos) {
	        		OfficeFile office = null;
	        		synchronized (adapter) {
	        			if (adapter.getCount() > extractPos)
	        				office = adapter.getItem(extractPos);
	        		}
	
	        		if (office != null) {
	        			File file = new File(office.getThumbPath() + ".end");
	                    if (file.exists()) {
	                    	extractPos++;
							Message msg = listRefreshHandler.obtainMessage();
							listRefreshHandler.sendMessage(msg);
	                    } else {
							String extractPath = null;
	        				int type = office.getType();
							
							String path = office.getPath();
							FileOutputStream fOut = null;
							
							// The same underscore folder name the crawler used, so the thumbnail
							// lands where getView looks for it.
							String folder = path;
							folder = folder.replace("/", "_");
	    		    		folder = folder.replace(".", "_");
	    		    		File savingDir = new File(tempFolder + "/"+ folder);
	    		    		if(!savingDir.exists())
	    		    			savingDir.mkdir();
	    		    		
							switch(type) {
								case Media.MEDIA_TYPE_PHOTO:
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(path, options);
									if (options.outWidth > 0 && options.outHeight > 0) {
										extractPath = savingDir.getAbsolutePath()+"/thumb/thumb0000.jpg";
										int w = 160;
										int h = 120;
										int scale = 1;
										// Same power-of-two downscale as getView, so the stored
										// thumbnail is at least 160x120.
										while (options.outWidth / scale / 2 >= w
												&& options.outHeight / scale / 2 >= h)
											scale *= 2;

										BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
										sampleOptions.inSampleSize = scale;
										sampleOptions.inPurgeable = true;
										
        								Bitmap thumbBmp = BitmapFactory.decodeFile(path, sampleOptions);
        								
        					    		try {
        					    		   fOut = new FileOutputStream(extractPath);
        					    		} catch (FileNotFoundException e) {
        					    			e.printStackTrace();
        					    			break;
        					    		}
								         
        					         thumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        					         thumbBmp.recycle();
								     	
								        try 
								        {
								            fOut.flush();
								            fOut.close();
								        } 
								        catch (IOException e) 
								        {
								            e.printStackTrace();
								        }
									}

									break;
								case Media.MEDIA_TYPE_HTD:
									// The HTD parser is pointed at the file's folder, then renders
									// thumbnail 0 there; a parse failure leaves extractPath null.
									HTDSParser htdsParser = new HTDSParser();
			   		        		try {
			   		        			htdsParser.parseFile(path);
			   		        		} 
			   		        		catch (IOException e) {
			   		        			e.printStackTrace();
			   						    break;
			   		        		}
			   		        		htdsParser.setPath(savingDir.getAbsolutePath());
			   		        		try {
										extractPath = htdsParser.getThumbPathAt(0);
										htdsParser.getRangeThumb(0, 1);
									} catch (IOException e) {
										e.printStackTrace();
									}
				   		        	
									break;
								case Media.MEDIA_TYPE_PDF:
									// A readable PDF gets its first page rendered as the
									// thumbnail.
									PDF pdfParser = new PDF(new File(path), 2);
									pdfParser.setPath(savingDir.getAbsolutePath());
									if(pdfParser.isValid()) {
		   		        		try {
		   		        				extractPath = pdfParser.getThumbPathAt(0);
		   		        				pdfParser.getThumbAt(0);
		   		        				
			   						    break;
		   		        			} 
		   		        			catch (IOException e) {
		   		        			e.printStackTrace();
		   		        			}
                    } else if (pdfParser.isInvalidPassword()) {
                        Log.e("pdf load", "Needs a password " + path);
    					
    					try {
							extractPath = pdfParser.getThumbPathAt(0);
						} catch (IOException e1) {
							e1.printStackTrace();
							break;
						}

        				// For a password-protected PDF the password drawable is stored at the
        				// thumbnail path, since no page can be rendered.
        				Bitmap dstBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.password); 
						File extractFile = new File(extractPath);
						try {
							fOut = new FileOutputStream(extractFile);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
							break;
						}
						dstBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        				dstBitmap.recycle();
						
	        			try {
							fOut.flush();
							fOut.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
			    		
					} else {
                        Log.e("pdf load", "Invalid pdf file " + path);
                    }
		   		        		break;

	        				}

	        				// The empty ".end" file marks the thumbnail as complete. extractPos is
	        				// not advanced here; on the next pass the marker is found, extractPos
	        				// moves on and a second refresh is sent.
	        				if(extractPath != null && new File(extractPath).exists()) {
	        					String endpath = extractPath + ".end";
	        					File file2 = new File(endpath);
	        					fOut = null;
	        	
	        		    		try {
	        		    			fOut = new FileOutputStream(file2);
	        		    		} catch (FileNotFoundException e) {
	        		    			e.printStackTrace();
	        		    		}
	        				 	try {
		        						fOut.flush();
		        						fOut.close();
	        						} catch (IOException e) {
	        							e.printStackTrace();
	        						}
	        					Message msg = listRefreshHandler.obtainMessage();
	        					listRefreshHandler.sendMessage(msg);
	        				} else {
	        					// no thumbnail can be made for this row: the next rows go on
	        					extractPos++;
	        				}
						}
	        		}

				} else {
						// Once extraction has caught up with the list, the thread exits if the
						// crawl has finished; otherwise it polls every 200 ms for new rows.
						if(endSearchForMedia) {
							Log.i("office list", "extract done");
							break;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
	           
				}
	        
        }
    }
}
