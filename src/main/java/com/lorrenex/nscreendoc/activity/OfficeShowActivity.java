/*
 * Mirrors the pages of a photo, PDF or HTD document to a chosen network renderer as a stream of
 * JPEG frames, with a pen overlay and a ten-page whiteboard drawn on the phone. onResume builds
 * playQueue with one Media entry per page file, selects a renderer and starts four low-priority
 * threads that share the activity's fields. ExtractService renders page images to disk and marks
 * each finished one with a sibling ".end" file, PreviewService follows the gallery selection, and
 * WhiteboardService follows whiteboardIdx. MirroringService composes the current page or
 * whiteboard plus strokes into mirrorImage and writes it to the renderer socket. Any change meant
 * for the screen adds a token to queueMirroring, which the mirroring thread clears after a send;
 * it also resends every RESEND_TIME ms. selectDMR must connect and set state to STATE_PLAYING
 * before anything is written, and onPause stops the threads that the next onResume recreates.
 */
package com.lorrenex.nscreendoc.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.lorrenex.htdsDocmument.HTDSParser;
import com.lorrenex.nscreendoc.AutoResizeTextView;
import com.lorrenex.nscreendoc.Media;
import com.lorrenex.nscreendoc.R;
import com.ht.dmc.devices.RendererDevice;
import com.ht.dmc.services.AVTransport;

import cx.hell.android.lib.pdf.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves as the click listener for every button and side panel and as the seek bar listener, so
 * onClick and onProgressChanged tell sources apart by comparing the view against the stored
 * fields.
 */
public class OfficeShowActivity extends Activity
implements View.OnClickListener, OnSeekBarChangeListener {
	/**
	 * state is STATE_PLAYING only after selectDMR's connect thread has opened the frame socket;
	 * MirroringService and socketSend both check it, so nothing is sent in STATE_STOPPED.
	 */
	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLAYING = 1;

	/**
	 * Used in milliseconds in two places: as the connect timeout for the frame socket in
	 * selectDMR, and as the longest gap MirroringService allows before it resends a frame unasked.
	 */
	private static final int RESEND_TIME = 5000;
	/**
	 * The renderer's port for the frame socket, also named in the stream URL.
	 */
	private final int mMirroringReceiverServerPort = 50043;

	/**
	 * Written from the connect thread, the handler and the lifecycle methods, and read on the
	 * MirroringService thread and inside socketSend.
	 */
	private int state = STATE_STOPPED;
	/**
	 * Static, so it survives this activity instance; onResume reconnects to it, while selectDMR
	 * sets it and closeSocket or an empty renderer list clears it.
	 */
	private static RendererDevice lastSelectedDMR;

	/**
	 * The mode decides both what is mirrored (document page or whiteboard) and whether touches on
	 * DrawView draw strokes or only flip pages.
	 */
	private enum ViewMode {
		NONE, 				// init Value
		GALLERY_FLIP_MODE, 	// 미리보기 화면이면서 넘기는 모드
		GALLERY_DRAW_MODE,	// 미리보기 화면이면서 펜모드
		WHITEBOARD_FLIP_MODE, 	// 화이트보드 화면이면서 넘기는 모드
		WHITEBOARD_DRAW_MODE,	// 화이트보드 화면이면서 펜모드
	}

	/**
	 * changePenMode maps each value to mPaint settings; the three erasers differ only in stroke
	 * width (48, 24 and 12), and NULL deselects every pen button without touching mPaint.
	 */
	private enum PenMode {
		NULL,
		BLACK,	
		WHITE,	
		RED,	
		BLUE,	
		HIGHLIGHT,
		LARGE_ERASER,
		MEDIUM_ERASER,
		SMALL_ERASER,
	}

	/**
	 * Null whenever no renderer is connected; checkDmrSelected, UpdateTitle and the connect thread
	 * test it.
	 */
	private RendererDevice currentRenderer;
	private AVTransport avTransport;
	/**
	 * Both are opened by the selectDMR connect thread and released by closeSocket; socketSend
	 * writes every frame to nwOutputStream.
	 */
	private Socket nwSocket;
	private OutputStream nwOutputStream;

	/**
	 * Intent keys shared with DeviceListActivity: EXTRA_DMR carries the chosen RendererDevice back
	 * to onActivityResult and EXTRA_LIST_TYPE asks the list for renderers.
	 */
	private static final String	EXTRA_DMR	            = "EXTRA_DMR";
	private static final String	EXTRA_LIST_TYPE	        = "EXTRA_LIST_TYPE";
	public static final int	    REQUEST_CODE_SELECT_DMR	= 241;

	/**
	 * One of Media.MEDIA_TYPE_PHOTO, MEDIA_TYPE_PDF or MEDIA_TYPE_HTD, read from the intent with
	 * PDF as the default; onResume and ExtractService both branch on it.
	 */
	private int mediaType;
	/**
	 * Created only when mediaType is PDF; htdsParser is created for every type but used only in
	 * the HTD branches.
	 */
	private PDF pdfParser = null;
	private HTDSParser htdsParser;
	private ProgressDialog progressDialog = null;

	/**
	 * tmpFolder holds one subfolder per document, named from pdfPath with every '/' and '.' turned
	 * into '_', plus the shared mirrorImage frame file.
	 */
	private String tmpFolder;
	/**
	 * Path of the source document for every media type; for a photo it is the image file itself.
	 */
	private String pdfPath;
	private String pdfName;
	private String mirrorImage;
	private boolean passwordProtected;
	/**
	 * Read only by the HANDLE_GET_MEDIA_INFO case: while false, a renderer URI lacking this
	 * phone's IP makes the activity leave.
	 */
	boolean oldFirmware = false;
	private String password;

	// paint
	private Paint mPaint;
	/**
	 * Width for the four solid pen colors; the highlighter uses 24 and the erasers set their own
	 * widths.
	 */
	private final int strokeWidth = 12;

	// queue
	Queue<String> queueMirroring = new ConcurrentLinkedQueue<String>();
	/**
	 * Index of the page MirroringService last sent successfully; -1 never equals a valid
	 * selection, so the next pass sends the selected page.
	 */
	private int mirroringIdx = -1;
	/**
	 * Gallery position PreviewService last saw; strokes drawn over the gallery are stored under
	 * this index, and it stays -1 until the first poll.
	 */
	private int previewingIdx = -1;
	/**
	 * Current whiteboard page, kept within 0 to whiteboardMaxPage-1 by every control that moves
	 * it; onResume resets it to 0.
	 */
	private int whiteboardIdx = -1;
	/**
	 * Pixel size of a mirrored whiteboard frame, and the aspect ratio DrawView fits its white area
	 * to.
	 */
	private int whiteboardWidth = 1024;
	private int whiteboardHeight = 768;
	/**
	 * Page count of the whiteboard: prev/next, swipe and the seek bar all stop whiteboardIdx below
	 * this value.
	 */
	private int whiteboardMaxPage = 10;
	/**
	 * Target frame size and JPEG quality from the intent (defaults 1024, 768 and 95); page
	 * extraction and PictureSaveToBitmapFile both fit images into this size.
	 */
	private int mirroringWidth ;
	private int mirroringHeight;
	private int mirroringQuality;

	// draw info
	ArrayList<DrawInfo> arDrawInfo;
	/**
	 * Stroke lists keyed by page: arDrawInfo holds strokes over gallery pages by previewingIdx and
	 * arWhiteboardInfo holds whiteboard strokes by whiteboardIdx; DrawView.reload replays the ones
	 * for the page on screen.
	 */
	ArrayList<DrawInfo> arWhiteboardInfo;
	/**
	 * One Media per page, in the order onResume sorts them; gallery positions, seek bar progress
	 * and ExtractService indexes all point into this list.
	 */
	List<Media> playQueue;	

	// extract info
	List<ExtractInfo> arExtractInfo;

	// class
	private MirroringService mirroringService;
	/**
	 * Created anew on every onResume, since a Java Thread cannot be started twice, and told to
	 * stop in onPause.
	 */
	private ExtractService extractService;
	private PreviewService previewService;
	private WhiteboardService whiteboardService;

	// viewMode
	private ViewMode curViewMode;	
	private ViewMode lastViewMode;
	/**
	 * Last pen chosen by the user; changeMode reapplies it on entering a draw or whiteboard mode,
	 * and DrawView.touch_move reads it to tell erasers from pens.
	 */
	private PenMode penMode;

	// View
	RelativeLayout layoutDraw;
	/**
	 * Overlay panels stacked above the gallery and DrawView; ShowLayoutControl slides the title,
	 * control and two side panels out or in together.
	 */
	RelativeLayout layoutControl;
	RelativeLayout layoutLeft;
	RelativeLayout layoutRight;
	/**
	 * Centred notice with a spinner that PreviewService shows while the selected page is still
	 * being prepared.
	 */
	RelativeLayout layoutExtract;
	/**
	 * Its selected position is the current document page; the worker threads read it directly from
	 * their own threads.
	 */
	private CustomGallery gallery;
	private DrawView drawview;
	private ImageAdapter adapter;

	// top
	RelativeLayout layoutTitle;
	AutoResizeTextView txtTitle;
	AutoResizeTextView txtPage;
	Button btnPlayList;
	Button btnSetting;
	AutoResizeTextView txtExtract;
	ProgressBar progressBar;

	Button btnMode;
	Button btnWhiteboard;
	Button btnWhite;
	Button btnBlack;
	Button btnRed;
	Button btnBlue;
	Button btnHighlight;
	Button btnClear;
	Button btnPlay;
	/**
	 * Covers either the document pages or the whiteboard pages, as set by UpdateSeekBar on each
	 * refresh.
	 */
	SeekBar mSeekBar;
	Button btnPrev;
	Button btnNext;

	/**
	 * The window is made fullscreen and titleless before initUI builds the view tree and calls
	 * setContentView, because requestWindowFeature must precede setting content; initVar then
	 * reads the intent, and no thread starts until onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initUI();    
		initVar();

	}

	/**
	 * Attaches the adapter on each start; playQueue can still be empty here, and onResume fills it
	 * and calls notifyDataSetChanged.
	 */
	@Override
	public void onStart() {
		super.onStart();

		gallery.setAdapter(adapter);
	}

	/**
	 * Rebuilds the session on each resume: it finishes at once if the application's exit flag is
	 * set, otherwise drops a live connection, reconnects, rebuilds playQueue for the media type,
	 * clears strokes and pending notices, returns to gallery flip mode at page 0 and starts fresh
	 * worker threads.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (getApp().getExit()) {
			finish();
		}
		else {
			// closeSocket also clears avTransport, the stored renderer UDN and lastSelectedDMR, so
			// the selectDMR call below opens a new connection and, with lastSelectedDMR now null,
			// falls back to the first listed renderer.
			if (state == STATE_PLAYING) {
				state = STATE_STOPPED;
				closeSocket();
			}
			// Routes renderer and connection events to updateHandler while the activity is
			// visible; onPause sets the slot back to null.
			getApp().setHandler(updateHandler);
			selectDMR(lastSelectedDMR);

			// update title
			UpdateTitle();

			// make Mirroring List
			if (mediaType == Media.MEDIA_TYPE_PHOTO) {
				// Only the bounds are decoded to test the file; a photo that yields no size adds
				// no entry, leaving playQueue empty on a first resume.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pdfPath, options);
				int srcwidth = options.outWidth;
				int srcheight = options.outHeight;
				if (srcwidth > 0 && srcheight > 0) {
					// Example: a pdfPath of /sdcard/a.jpg gives the folder name _sdcard_a_jpg
					// under tmpFolder.
					String folder = pdfPath
							.replace("/", "_").replace(".", "_");
					File savingDir = new File(tmpFolder + "/" + folder);
					if (!savingDir.exists()) {
						// File.mkdir creates only the last path level, so tmpFolder must already
						// exist for the folders to be made.
						savingDir.mkdir();
					}
					File savingThumbDir = new File(tmpFolder + "/" + folder
							+ "/thumb");
					if (!savingThumbDir.exists()) {
						savingThumbDir.mkdir();
					}

					playQueue.clear();
					// A photo is always a single page, written later by ExtractService through
					// resizePhoto to data0000.jpg in the document folder, with a thumbnail path
					// ending in thumb0.
					String filePath = savingDir.getAbsolutePath() + "/" + "data0000.jpg";
					final String idx = filePath.substring(filePath.lastIndexOf(".") - 4);

					Media temp = new Media()
					{
						@Override
						public int getType() {
							return Media.MEDIA_TYPE_PHOTO;
						}

						@Override
						public String getSecondLine() {
							return savingDir.getAbsolutePath() + "/thumb" + "/thumb" + 0;
						}

						@Override
						public String getFirstLine() {
							// The name after the last '/', e.g. data0000.jpg.
							return filePath.substring(filePath.lastIndexOf("/")+1);
						}
					} ;
					temp.setPath(filePath);
					playQueue.add(temp);
				}
			}
			else if (mediaType == Media.MEDIA_TYPE_PDF) {
				// The parser for this type is created only in initVar for a PDF. The
				// password is passed only when the intent marked the file as protected.
				if(passwordProtected) {
					pdfParser.setPDF(pdfPath, 2, password);
				}
				else {
					pdfParser.setPDF(pdfPath, 2);
				}


				// The page and thumbnail folders are created and handed to the parser through
				// setPath only when isValid reports success.
				if (pdfParser.isValid()) {
					String folder = pdfPath
							.replace("/", "_").replace(".", "_");
					File savingDir = new File(tmpFolder + "/" + folder);
					if (!savingDir.exists()) {
						savingDir.mkdir();
					}
					File savingThumbDir = new File(tmpFolder + "/" + folder
							+ "/thumb");
					if (!savingThumbDir.exists()) {
						savingThumbDir.mkdir();
					}			
					pdfParser.setPath(savingDir.getAbsolutePath());
				}

				// Entries point at page files that need not exist yet; ExtractService produces
				// each one later through getJpegAt and marks it with ".end".
				playQueue.clear();
				for (int i = 0; i < pdfParser.getPageCount(); i++) {
					String filePath = pdfParser.getJpegPathAt(i);
					// idx keeps the four characters before the last '.' and the extension, e.g. a
					// path ending p0012.jpg gives 0012.jpg and a thumbnail named thumb0012.jpg; a
					// name with fewer than four characters before the dot makes substring throw.
					final String idx = filePath.substring(filePath.lastIndexOf(".") - 4);

					Media temp = new Media()
					{
						@Override
						public int getType() {
							return Media.MEDIA_TYPE_PHOTO;
						}

						@Override
						public String getSecondLine() {
							return pdfParser.getThumbPath() + "/thumb" + idx;
						}

						@Override
						public String getFirstLine() {
							return filePath.substring(filePath.lastIndexOf("/")+1);
						}
					} ;
					temp.setPath(filePath);
					playQueue.add(temp);
				}

			}			
			else if (mediaType == Media.MEDIA_TYPE_HTD) {
				// A parse failure is only logged; folder creation and the entry loop below still
				// run against the parser.
				try {
					htdsParser.parseFile(pdfPath);
				}
				catch(IOException e) {
					e.printStackTrace();
				}

				String folder = pdfPath.replace("/", "_").replace(".", "_");
				File savingDir = new File(tmpFolder + "/" + folder);
				if (!savingDir.exists()) {
					savingDir.mkdir();
				}
				File savingThumbDir = new File(tmpFolder + "/" + folder + "/thumb");
				if (!savingThumbDir.exists()) {
					savingThumbDir.mkdir();
				}			
				htdsParser.setPath(savingDir.getAbsolutePath());

				playQueue.clear();
				for (int i = 0; i < htdsParser.getEntryNum(); i++) {
					String path = null;
					try {
						path = htdsParser.getJpegPathAt(i);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					final String filePath = path ;
					final String idx = filePath.substring(filePath.lastIndexOf(".") - 4);

					Media temp = new Media()
					{
						@Override
						public int getType() {
							return Media.MEDIA_TYPE_PHOTO;
						}

						@Override
						public String getSecondLine() {
							return htdsParser.getThumbPath() + "/thumb" + idx;
						}

						@Override
						public String getFirstLine() {
							return filePath.substring(filePath.lastIndexOf("/")+1);
						}
					} ;
					temp.setPath(filePath);
					playQueue.add(temp);
				}
			}

			// Collections.sort needs Media to be Comparable; the gallery, the seek bar and
			// ExtractService all use the sorted indexes.
			Collections.sort(playQueue);
			adapter.notifyDataSetChanged();


			// Strokes and pending preview notices from an earlier resume refer to old page
			// indexes, so they are dropped before the new session.
			arDrawInfo.clear();
			arWhiteboardInfo.clear();
			arExtractInfo.clear();

			// mirroringIdx -1 forces the first page to be sent, and previewingIdx -1 makes
			// PreviewService refresh DrawView on its first poll.
			mirroringIdx = -1;
			previewingIdx = -1;
			whiteboardIdx = 0;

			// changeMode also runs refreshUI, which queues a mirroring request and resets the page
			// text and seek bar.
			changeMode(ViewMode.GALLERY_FLIP_MODE);
			// Skipped for an empty queue, so the seek bar is not given a maximum of -1 here.
			if (playQueue.size() > 0) {
				mSeekBar.setMax(playQueue.size()-1);
				gallery.setSelection(0);
			}

			// The token waits until state becomes STATE_PLAYING; because a new MirroringService
			// starts paused, the first frame it consumes the token for is the black page.
			queueMirroring.add("mirroring");

			// MIN_PRIORITY keeps the polling threads behind the UI thread.
			mirroringService = new MirroringService(true);
			mirroringService.setPriority(Thread.MIN_PRIORITY);
			mirroringService.start();			

			extractService = new ExtractService(true);
			extractService.setPriority(Thread.MIN_PRIORITY);
			extractService.start();			

			previewService = new PreviewService(true);
			previewService.setPriority(Thread.MIN_PRIORITY);
			previewService.start();			

			whiteboardService = new WhiteboardService(true);
			whiteboardService.setPriority(Thread.MIN_PRIORITY);
			whiteboardService.start();			


		}
	}

	/**
	 * Stops streaming if connected, dismisses any spinner, flags each worker thread to end and
	 * detaches the handler; the threads finish on their own and onDestroy waits for them.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (state == STATE_PLAYING) {
			stop();
		}	

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}

		// stopThread only clears the loop flag. ExtractService deletes a page it was writing if
		// the flag drops mid-extraction, so no unfinished page gets an ".end" marker.
		// A resume that found the exit flag set started no threads.
		if (mirroringService != null) {
			extractService.stopThread();
			// Also returns MirroringService to its paused state, matching the play icon restored
			// below.
			mirroringService.onPause();
			mirroringService.stopThread();
			previewService.stopThread();
			whiteboardService.stopThread();
		}

		btnPlay.setBackgroundResource(R.drawable.buttonselector_play);

		getApp().setHandler(null);
	}

	/**
	 * Joins each worker thread after onPause flagged it, so a thread still inside a page
	 * extraction or socket write delays destruction until that call returns; fields stay null when
	 * the resume found the exit flag set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (mirroringService != null) {
				mirroringService.join();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if (extractService != null) {
				extractService.join();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if (previewService != null) {
				previewService.join();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if (whiteboardService != null) {
				whiteboardService.join();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only RESULT_OK from the renderer list with a RendererDevice extra switches renderers; any
	 * other result keeps the current one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_SELECT_DMR:
			switch (resultCode) {
			case RESULT_OK:
				if (data.getSerializableExtra(EXTRA_DMR) instanceof RendererDevice) {
					selectDMR((RendererDevice) data.getSerializableExtra(EXTRA_DMR));
				}
				break;
			}
			break;
		}
	}

	/**
	 * Leaving waits off the UI thread, behind a non-cancelable spinner, for ExtractService to
	 * finish its current page, then finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				if(progressDialog == null) {
					progressDialog= new ProgressDialog(OfficeShowActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getResources().getString(R.string.message_progressing));
					progressDialog.setCancelable(false);
				}				

				// show can throw BadTokenException once the window is gone; both exceptions are
				// ignored so finish still runs in onPostExecute.
				try {
					progressDialog.show();
				}
				catch (BadTokenException e) {
				}
				catch (Exception e) {
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				extractService.stopThread();

				try {
					if (extractService != null) {
						extractService.join();
					}
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				finish();
			}

		}.execute();
	}

	/**
	 * The application object holds the renderer list, the exit flag, the handler slot and the
	 * current renderer UDN used throughout this class.
	 */
	private nScreenApplication getApp() {
		return (nScreenApplication) getApplication();
	}

	/**
	 * Dialog id for onCreateDialog; the dialog's OK button and cancel both finish the activity.
	 */
	private final int DLG_NO_WIFI = 100;
	/**
	 * Receives renderer and connection events. HANDLE_UI_PLAY is the result posted by the
	 * selectDMR connect thread (arg1 0 means connected), and HANDLE_UI_STOP comes from stop() after
	 * the socket is closed.
	 */
	private MyHandler updateHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The renderer list changed: selectDMR() keeps the current renderer while it is still
			// listed, otherwise switches to the first one or clears every renderer field.
			case HANDLE_DATA_SET_CHANGED: {
				selectDMR();
				UpdateTitle();
				break;
			}
			case HANDLE_TIMEOUT: {
				getApp().refresh();
				break;
			}
			case HANDLE_PROGRESS_DIALOG_CANCEL: {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
				break;
			}
			// arg1 is the error code from the connect thread; 0 means the socket is open, while
			// any other value, including -1 after ten failed socket attempts, leaves the activity.
			case HANDLE_UI_PLAY:
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				}

				switch (msg.arg1) {
				case 0:
					uiPlay();
					break;
				default:
					state = STATE_STOPPED;
					onBackPressed();
				}
				break;
			// arg1 is 1 only for the message sent by stop(), whose spinner is dismissed here.
			case HANDLE_UI_STOP:
				uiStop();
				if (msg.arg1 == 1) {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						progressDialog = null;
					}
				}

				break;
			// If the renderer's media URI no longer contains this phone's Wi-Fi IP, the activity
			// stops and leaves unless oldFirmware is set.
			case HANDLE_GET_MEDIA_INFO: {
				String URI = (String)msg.obj;
				String curIp =  nScreenApplication.getWifiIpAddress();
				if(URI != null && curIp != null) {
					Log.e("STATE", URI + "  " + curIp);
					if(!URI.contains(curIp)) {
						if(!oldFirmware) {
							state = STATE_STOPPED;
							onBackPressed();		
						}
					}
				}
			}
			break;
			// A STOPPED event exits only while state is not already STATE_STOPPED; stop() and
			// selectDMR set that state before they tell the renderer to stop.
			case HANDLE_STATE_CHANGED: {
				String event = (String)msg.obj;
				if (event.contains("STOPPED")) {
					if (state != STATE_STOPPED) {
						state = STATE_STOPPED;
						onBackPressed();
					}	
				}
				else if (event.contains("TRANSITIONING")) {
					// getMediaInfo runs on an AsyncTask to keep the renderer request off the UI
					// thread.
					if (avTransport != null) {				
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... arg0) {
								avTransport.getMediaInfo(0);
								return null;
							}

						}.execute();
					}
				}
				break;
			}
			case HANDLE_SCREEN_OFF: {
				onBackPressed();
				break;
			}
			case HANDLE_RESTORE_UI: {
				state = STATE_STOPPED;
				onBackPressed();
				break;
			}
			// Clears the renderer fields so no reconnect is tried, then shows DLG_NO_WIFI, whose
			// OK and cancel both finish the activity.
			case HANDLE_NO_WIFI : {
				Log.e("STATE", "handle_no_wifi");
				avTransport = null;
				currentRenderer = null;
				getApp().curRendererUdn = null;

				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(DLG_NO_WIFI);
					}
				});
				break;
			}
			case HANDLE_TOAST_MESSAGE : {
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}
	};

	// no Dmr Selected
	private boolean checkDmrSelected() {
		return checkDmrSelected(true);
	}

	/**
	 * Returns whether a renderer is set, showing a toast only when asked; UpdateTitle passes false
	 * to stay silent.
	 */
	private boolean checkDmrSelected(boolean withNotification) {
		boolean res = true;

		if (currentRenderer == null) {
			if (withNotification) {
				Toast.makeText(this, "No DMR selected\nPlease select a DMR first", Toast.LENGTH_SHORT)
				.show();
			}
			res = false;
		}

		return res;
	}

	private void uiPlay() {

	}

	private void uiStatus() {
		switch (state) {
		case STATE_STOPPED:
			uiStop();
			break;
		case STATE_PLAYING:
			uiPlay();
			break;
		}
	}

	private void uiStop() {

	}

	private void setButtonPlay() {

	}

	/**
	 * Only acts when a renderer is selected. The socket close runs off the UI thread, and
	 * HANDLE_UI_STOP with arg1 1 dismisses the spinner afterwards.
	 */
	private void stop() {
		// Setting state first makes MirroringService and socketSend stop using the socket before
		// closeSocket runs on the background thread.
		if (currentRenderer != null) {
			state = STATE_STOPPED;
			if(progressDialog == null) {
				progressDialog= new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(R.string.message_progressing));
				progressDialog.setCancelable(false);
			}
			progressDialog.show();

			new Thread() {
				@Override
				public void run() {
					closeSocket();
					updateHandler.sendMessage(updateHandler.obtainMessage(MyHandler.HANDLE_UI_STOP, 1, 0));
				}
			}.start();
		}
	}

	/**
	 * Builds the whole view tree in code: gallery and DrawView fill the screen, the title bar sits
	 * on top, pen and play controls along the bottom, prev/next panels at the sides and the
	 * preview notice in the centre. Every size passes through PositionFromPixel, which scales it
	 * for the screen.
	 */
	private void initUI() {
		layoutDraw = new RelativeLayout(this);
		layoutDraw.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		layoutControl = new RelativeLayout(this);
		layoutControl.setBackgroundColor(0x7F3E3E3E);

		layoutLeft = new RelativeLayout(this);
		layoutRight = new RelativeLayout(this);

		layoutLeft.setBackgroundColor(0x7F3E3E3E);
		layoutRight.setBackgroundColor(0x7F3E3E3E);

		layoutExtract = new RelativeLayout(this);
		layoutExtract.setBackgroundColor(0x7F3E3E3E);

		drawview = new DrawView(this);

		gallery = new CustomGallery(this);
		gallery.setAnimationDuration(500);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{

			}

		});

		adapter = new ImageAdapter(this);		

		layoutTitle = new RelativeLayout(this);
		layoutTitle.setBackgroundColor(0x7F3E3E3E);

		txtTitle = new AutoResizeTextView(this);
		txtPage = new AutoResizeTextView(this);

		btnPlayList = new Button(this);
		btnSetting = new Button(this);

		txtExtract = new AutoResizeTextView(this);
		progressBar = new ProgressBar(this);

		txtTitle.setTextColor(Color.WHITE);
		txtPage.setTextColor(Color.WHITE);
		txtExtract.setTextColor(Color.WHITE);


		// Poisition From PixelSize
		int nLayoutTitleHeight = PositionFromPixel(60);
		int nLayoutControlHeight = PositionFromPixel(60);
		int nButtonWidth = PositionFromPixel(  50);
		int nButtonGap = PositionFromPixel(  0);
		// Centres a button vertically in the bar; with unscaled sizes 60 and 50 this is 5.
		int nTopMargin = (nLayoutControlHeight - nButtonWidth) / 2;
		int nLeftMargin = PositionFromPixel(  20);

		// A side panel is one button plus the left margin wide, 70 before scaling.
		int nLayoutLeftWidth = nLeftMargin + nButtonWidth;
		int nLayoutLeftHeight = PositionFromPixel(  100);

		int nSeekBarWidth = PositionFromPixel(  200);

		int nLayoutExtractWidth = PositionFromPixel(340);
		int nLayoutExtractHeight = PositionFromPixel(70);
		int nLayoutExtractProgressMargin = PositionFromPixel(15);

		btnMode = new Button(this);
		btnWhiteboard= new Button(this);

		mSeekBar = new SeekBar(this);
		btnPrev = new Button(this);
		btnNext = new Button(this);
		btnPlay = new Button(this);

		btnBlack = new Button(this);
		btnWhite = new Button(this);
		btnRed= new Button(this);
		btnBlue= new Button(this);
		btnHighlight = new Button(this);
		btnClear= new Button(this);

		btnPlayList.setBackgroundResource(R.drawable.list);
		btnSetting.setBackgroundResource(R.drawable.setting);

		btnMode.setBackgroundResource(R.drawable.buttonselector_draw);
		btnWhiteboard.setBackgroundResource(R.drawable.buttonselector_whiteboard);

		btnPrev.setBackgroundResource(R.drawable.prev);
		btnNext.setBackgroundResource(R.drawable.next);
		btnPlay.setBackgroundResource(R.drawable.buttonselector_play);

		btnBlack.setBackgroundResource(R.drawable.buttonselector_black);
		btnWhite.setBackgroundResource(R.drawable.buttonselector_white);
		btnRed.setBackgroundResource(R.drawable.buttonselector_red);
		btnBlue.setBackgroundResource(R.drawable.buttonselector_blue);
		btnHighlight.setBackgroundResource(R.drawable.buttonselector_florescent);
		btnClear.setBackgroundResource(R.drawable.buttonselector_clear);

		layoutTitle.setOnClickListener(this);
		layoutControl.setOnClickListener(this);
		layoutLeft.setOnClickListener(this);
		layoutRight.setOnClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(this);

		btnPlayList.setOnClickListener(this);

		btnMode.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnWhiteboard.setOnClickListener(this);

		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnPlay.setOnClickListener(this);

		btnBlack.setOnClickListener(this);
		btnWhite.setOnClickListener(this);
		btnRed.setOnClickListener(this);
		btnBlue.setOnClickListener(this);
		btnHighlight.setOnClickListener(this);
		btnClear.setOnClickListener(this);

		// Children added later draw on top; changeMode reorders them with bringToFront so the
		// overlay panels stay above the gallery or DrawView.
		layoutDraw.addView(gallery);
		layoutDraw.addView(drawview);
		layoutDraw.addView(layoutControl);
		layoutDraw.addView(layoutTitle);
		layoutDraw.addView(layoutLeft);
		layoutDraw.addView(layoutRight);
		layoutDraw.addView(layoutExtract);

		layoutControl.addView(btnBlack);
		layoutControl.addView(btnWhite);
		layoutControl.addView(btnRed);
		layoutControl.addView(btnBlue);
		layoutControl.addView(btnHighlight);
		layoutControl.addView(btnClear);
		layoutControl.addView(btnMode);
		layoutControl.addView(btnWhiteboard);
		layoutControl.addView(btnPlay);
		layoutControl.addView(mSeekBar);
		layoutControl.addView(txtPage);
		layoutTitle.addView(txtTitle);
		layoutTitle.addView(btnPlayList);
		layoutTitle.addView(btnSetting);
		layoutLeft.addView(btnPrev);
		layoutRight.addView(btnNext);
		layoutExtract.addView(txtExtract);
		layoutExtract.addView(progressBar);


		RelativeLayout.LayoutParams params_gallery = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gallery.setLayoutParams(params_gallery); 

		RelativeLayout.LayoutParams params_layoutcontrol = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nLayoutControlHeight);
		params_layoutcontrol.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutControl.setLayoutParams(params_layoutcontrol);

		RelativeLayout.LayoutParams params_btnMode = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnMode.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnMode.leftMargin = nLeftMargin;
		params_btnMode.topMargin = nTopMargin;
		btnMode.setLayoutParams(params_btnMode);

		// Bottom bar buttons form a row from the left, slot n at nLeftMargin +
		// n*(nButtonWidth+nButtonGap): mode 0, clear 1, black 2, red 3, blue 4, highlight 5, white
		// 6, whiteboard 7.
		RelativeLayout.LayoutParams params_btnClear = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnClear.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnClear.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 1 ;
		params_btnClear.topMargin = nTopMargin;
		btnClear.setLayoutParams(params_btnClear);

		RelativeLayout.LayoutParams params_btnBlack = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnBlack.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnBlack.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 2 ;
		params_btnBlack.topMargin = nTopMargin;
		btnBlack.setLayoutParams(params_btnBlack);

		RelativeLayout.LayoutParams params_btnRed = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnRed.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnRed.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 3;
		params_btnRed.topMargin = nTopMargin;
		btnRed.setLayoutParams(params_btnRed);

		RelativeLayout.LayoutParams params_btnBlue = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnBlue.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnBlue.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 4;
		params_btnBlue.topMargin = nTopMargin;
		btnBlue.setLayoutParams(params_btnBlue);

		RelativeLayout.LayoutParams params_btnHighlight = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnHighlight.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnHighlight.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 5;
		params_btnHighlight.topMargin = nTopMargin;
		btnHighlight.setLayoutParams(params_btnHighlight);

		RelativeLayout.LayoutParams params_btnWhite = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnWhite.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnWhite.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 6;
		params_btnWhite.topMargin = nTopMargin;
		btnWhite.setLayoutParams(params_btnWhite);

		RelativeLayout.LayoutParams params_btnWhiteboard = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnWhiteboard.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnWhiteboard.leftMargin = nLeftMargin + (nButtonWidth + nButtonGap) * 7;
		params_btnWhiteboard.topMargin = nTopMargin;
		btnWhiteboard.setLayoutParams(params_btnWhiteboard);

		RelativeLayout.LayoutParams params_SeekBar = new RelativeLayout.LayoutParams(nSeekBarWidth, WRAP_CONTENT);
		params_SeekBar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Right-aligned pieces count back from the right edge: play at nLeftMargin, page text at
		// two buttons plus the margin, seek bar at three buttons plus the margin.
		params_SeekBar.rightMargin = nButtonWidth * 3  + nLeftMargin;
		params_SeekBar.topMargin = (nLayoutControlHeight - 30) / 2;
		mSeekBar.setLayoutParams(params_SeekBar);

		RelativeLayout.LayoutParams paramsTxtPage = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		paramsTxtPage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsTxtPage.rightMargin = nButtonWidth * 2  + nLeftMargin;
		txtPage.setLayoutParams(paramsTxtPage); 
		txtPage.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams params_btnPlay = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnPlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_btnPlay.rightMargin = nLeftMargin;
		params_btnPlay.topMargin = nTopMargin;
		btnPlay.setLayoutParams(params_btnPlay);

		RelativeLayout.LayoutParams params_layoutExtract = new RelativeLayout.LayoutParams(nLayoutExtractWidth, nLayoutExtractHeight);
		params_layoutExtract.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_layoutExtract.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutExtract.setLayoutParams(params_layoutExtract);


		RelativeLayout.LayoutParams paramsTxtExtract = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// The text starts one panel height in, leaving a square slot on the left for the spinner;
		// unscaled, the spinner is 40 square at 15 from the corner and the text starts at 70.
		paramsTxtExtract.leftMargin = nLayoutExtractHeight;
		paramsTxtExtract.addRule(RelativeLayout.CENTER_VERTICAL);
		txtExtract.setLayoutParams(paramsTxtExtract); 

		RelativeLayout.LayoutParams paramsProgressBar = new RelativeLayout.LayoutParams(nLayoutExtractHeight-nLayoutExtractProgressMargin*2, nLayoutExtractHeight-nLayoutExtractProgressMargin*2);
		paramsProgressBar.leftMargin = nLayoutExtractProgressMargin;
		paramsProgressBar.topMargin = nLayoutExtractProgressMargin;
		progressBar.setLayoutParams(paramsProgressBar); 
		progressBar.setIndeterminate(true);

		RelativeLayout.LayoutParams params_layoutLeft = new RelativeLayout.LayoutParams(nLayoutLeftWidth, nLayoutLeftHeight);
		params_layoutLeft.addRule(RelativeLayout.CENTER_VERTICAL);
		params_layoutLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutLeft.setLayoutParams(params_layoutLeft);

		RelativeLayout.LayoutParams params_layoutRight = new RelativeLayout.LayoutParams(nLayoutLeftWidth, nLayoutLeftHeight);
		params_layoutRight.addRule(RelativeLayout.CENTER_VERTICAL);
		params_layoutRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutRight.setLayoutParams(params_layoutRight);

		RelativeLayout.LayoutParams params_btnPrev = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnPrev.addRule(RelativeLayout.CENTER_IN_PARENT);
		btnPrev.setLayoutParams(params_btnPrev);	

		RelativeLayout.LayoutParams params_btnNext = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnNext.addRule(RelativeLayout.CENTER_IN_PARENT);
		btnNext.setLayoutParams(params_btnNext);	

		RelativeLayout.LayoutParams paramsTop1 = new RelativeLayout.LayoutParams(MATCH_PARENT, nLayoutTitleHeight);
		paramsTop1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutTitle.setLayoutParams(paramsTop1);

		RelativeLayout.LayoutParams paramsTxtTitle = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		paramsTxtTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
		txtTitle.setLayoutParams(paramsTxtTitle); 
		txtTitle.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams params_btnPlayList = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_btnPlayList.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btnPlayList.leftMargin = nLeftMargin;
		params_btnPlayList.topMargin = (nLayoutTitleHeight - nButtonWidth) / 2;
		btnPlayList.setLayoutParams(params_btnPlayList);

		RelativeLayout.LayoutParams params_Setting = new RelativeLayout.LayoutParams(nButtonWidth, nButtonWidth);
		params_Setting.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_Setting.rightMargin = nLeftMargin;
		params_Setting.topMargin = (nLayoutTitleHeight - nButtonWidth) / 2;
		btnSetting.setLayoutParams(params_Setting);

		setContentView(layoutDraw);
	}

	/**
	 * Reads the launch intent and sets defaults; the intent must carry CURRENT_PDF, since pdfName
	 * is cut from it at once, and TEMP_FOLDER, from which every output path is built.
	 */
	private void initVar() {
		// Paint
		mPaint = new Paint();
		// mPaint is the live pen: DrawView draws with it, and each DrawInfo copies it because
		// changePenMode later changes it in place.
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(strokeWidth);

		// DrawInfo
		arDrawInfo = new ArrayList<DrawInfo>();
		arWhiteboardInfo = new ArrayList<DrawInfo>();
		playQueue = new ArrayList<Media>();
		// Wrapped synchronized because PreviewService scans and clears it on its own thread; its
		// scan also holds the list's lock.
		arExtractInfo = Collections.synchronizedList(new ArrayList<ExtractInfo>());

		// ViewMode
		curViewMode = ViewMode.GALLERY_FLIP_MODE;
		lastViewMode = ViewMode.NONE;
		// Red is the default pen, matching mPaint's initial color set above.
		penMode = PenMode.RED;

		Intent intent = getIntent();
		tmpFolder  = intent.getStringExtra("TEMP_FOLDER");
		pdfPath  = intent.getStringExtra("CURRENT_PDF");

		// set MirroringSize & Quality
		mirroringWidth = intent.getIntExtra("MIRRORING_WIDTH", 1024);
		mirroringHeight = intent.getIntExtra("MIRRORING_HEIGHT", 768);
		mirroringQuality = intent.getIntExtra("MIRRORING_QUALITY", 95);

		mediaType = intent.getIntExtra("MEDIA_TYPE", Media.MEDIA_TYPE_PDF);
		passwordProtected = intent.getBooleanExtra("PASSWORD_PROTECTED", false);
		if(passwordProtected) {
			password = intent.getStringExtra("PASSWORD");
		}
		// Every frame sent, whether black page, document page or whiteboard, is written to this
		// one file first.
		mirrorImage  = tmpFolder + "/" + "mirrorImage" + ".jpg";

		pdfName = pdfPath.substring(pdfPath.lastIndexOf("/")+1);
		if (mediaType == Media.MEDIA_TYPE_PDF) {
			pdfParser = new PDF();			
		}
		htdsParser = new HTDSParser();
	}

	/**
	 * Re-validates the current renderer against the application's list.
	 */
	private void selectDMR() {
		selectDMR(currentRenderer);
	}

	/**
	 * Resolves which renderer to use and, unless already connected to it, connects on a background
	 * thread. A null or unlisted renderer falls back to the first listed one through recursion; an
	 * empty list clears all renderer and socket fields. Connecting stops the renderer, points it
	 * at this phone's stream URL, starts playback, then opens the frame socket, and always reports
	 * through HANDLE_UI_PLAY.
	 */
	private void selectDMR(RendererDevice dmr) {
		// contains relies on RendererDevice equality; a renderer no longer listed is handled like
		// null.
		if (dmr == null || !getApp().getListDMR().contains(dmr)) {
			if (getApp().getListDMR().size() > 0) {
				selectDMR((RendererDevice) getApp().getListDMR().get(0));
			}
			else {				
				if (dmr == null) {
					Log.e("STATE", "selectdmr dmr=null");
				}
				if (getApp().getListDMR().size() <= 0) {
					Log.e("STATE", "getApp().getListDmR().size()" + Integer.toString(getApp().getListDMR().size()));
				}
				avTransport = null;
				currentRenderer = null;
				lastSelectedDMR = null;
				getApp().curRendererUdn = null;

				nwSocket = null;
				nwOutputStream = null;
			}
		}
		else {
			// reconnect unless already connected to this renderer
			if (avTransport == null || getApp().curRendererUdn == null || !getApp().curRendererUdn.equals(dmr.getUdn())) {
				// closeSocket runs only when a different renderer is playing; it also clears
				// avTransport, currentRenderer and lastSelectedDMR, which the next lines set
				// again.
				if (state == STATE_PLAYING && currentRenderer != null && currentRenderer.getUdn().equals(dmr.getUdn()) == false) {
					closeSocket();
				}

				// Streaming stays off until the connect thread confirms the socket.
				state = STATE_STOPPED;

				avTransport = new AVTransport(dmr.getUdn(), updateHandler);
				currentRenderer = dmr;

				lastSelectedDMR = dmr;

				getApp().curRendererUdn = dmr.getUdn();	

				if(progressDialog == null) {
					progressDialog= new ProgressDialog(this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getResources().getString(R.string.message_progressing));
					progressDialog.setCancelable(false);
				}
				// The spinner is dismissed by the HANDLE_UI_PLAY message the thread posts on
				// success or failure.
				progressDialog.show();

				new Thread() {
					@Override
					public void run() {
						if (avTransport != null) {
							avTransport.getTransportInfo();
						}
						// error starts at -1 and takes each renderer call's result; any nonzero
						// code skips the steps that follow.
						int error = -1;
						if (avTransport != null) {
							Log.e("STATE", "avTransport.stop in selectDMR");
							error = avTransport.stop();
							if (error == 0) {

								String localIpAddress = nScreenApplication.getWifiIpAddress();
								// The renderer is given a stream URL naming this phone's Wi-Fi IP
								// and mMirroringReceiverServerPort, while the frames then travel
								// over a socket this phone opens to the renderer's own IP on that
								// same port.
								String url = "stream://" + localIpAddress + ":" + mMirroringReceiverServerPort + "/test.mjpeg";
								error = avTransport.setAVTransportURI(url, "");							

								if (error == 0) {
									Log.e("STATE", "localIpAddress" + localIpAddress);
									error = avTransport.play();
									if (error == 0) {

										if (currentRenderer != null) {
											final String ip = currentRenderer.getIp();
											SocketAddress sockaddr = new InetSocketAddress(ip, mMirroringReceiverServerPort);
											error = -1;
											// Up to ten attempts, each with a RESEND_TIME connect
											// timeout and a 500 ms pause after a failure, about 55
											// seconds at most; the loop also ends once avTransport
											// is cleared elsewhere.
											int count = 10;
											while (avTransport != null) {
												try {
													nwSocket = new Socket();
													nwSocket.connect(sockaddr, RESEND_TIME);
													if (nwSocket.isConnected()) {
														error = 0;
														break;
													}
												}
												catch (IOException e) {
													e.printStackTrace();
												}
												try {
													Thread.sleep(500);
												}
												catch (InterruptedException e) {
													e.printStackTrace();
												}
												if (--count <= 0) {
													break;
												}
											}
											if (error == 0) {
												try {
													nwOutputStream = nwSocket.getOutputStream();
												}
												catch (IOException e) {
													e.printStackTrace();
												}
											}
										}else {
											error = -1;
										}
									}										
								}
							}
						}

						// state changes before the message is posted, so MirroringService may
						// begin sending while the handler is still dismissing the spinner.
						if (error == 0) {
							state = STATE_PLAYING;
						}
						updateHandler.sendMessage(updateHandler.obtainMessage(MyHandler.HANDLE_UI_PLAY, error, 0));
					}
				}.start();
			}
		}
	}

	private boolean checkOldversion(String modelNumber) {
		int startPos, endPos;
		// Everything after "M:" to the end is the model; compareToIgnoreCase == 0 below needs it
		// to match a name exactly, ignoring case.
		String modelVersion = modelNumber.substring(modelNumber.indexOf("M:")+2);
		String fwVersion = modelNumber.substring(modelNumber.indexOf("F:")+2, modelNumber.indexOf("H:")-1);

		startPos = 0;
		endPos = fwVersion.indexOf(".", startPos);
		String fwVer1 = fwVersion.substring(startPos, endPos);
		int nfwVer1 = Integer.valueOf(fwVer1);

		startPos = endPos+1;
		endPos = fwVersion.indexOf(".", startPos);
		String fwVer2 = fwVersion.substring(startPos, endPos);	
		int nfwVer2 = Integer.valueOf(fwVer2);

		startPos = endPos+1;		
		endPos = fwVersion.indexOf(".", startPos);
		String fwVer3 = fwVersion.substring(startPos, endPos);
		int nfwVer3 = Integer.valueOf(fwVer3);	

		startPos = endPos+1;
		String fwVer4 = fwVersion.substring(startPos);
		int nfwVer4 = Integer.valueOf(fwVer4);

		if (modelVersion.compareToIgnoreCase("ht_n002") == 0) {
			if (nfwVer1 <= 1 && nfwVer2 <= 0 && nfwVer3 <= 4 && nfwVer4 <= 3 ) {
				return true;
			}
		}
		else if (modelVersion.compareToIgnoreCase("of_a001") == 0) {
			if (nfwVer1 <= 1 && nfwVer2 <= 0 && nfwVer3 <= 4 && nfwVer4 <= 6 ) {
				return true;
			}
		}
		else if (modelVersion.compareToIgnoreCase("tena_n001") == 0) {
			if (nfwVer1 <= 1 && nfwVer2 <= 0 && nfwVer3 <= 4 && nfwVer4 <= 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Closes the output stream, then the socket, then tells the renderer to stop, and forgets the
	 * renderer in every field that stores it, so a later selectDMR connects afresh; stop() calls
	 * it on a background thread.
	 */
	private void closeSocket() {

		if (nwOutputStream != null) {
			try {
				nwOutputStream.close();
				nwOutputStream = null;
			}
			catch (IOException e) {

				e.printStackTrace();
			}
		}

		if (nwSocket != null && nwSocket.isConnected()) {
			try {
				nwSocket.close();
				nwSocket = null;
			}
			catch (IOException e) {

				e.printStackTrace();
			}
		}

		if (avTransport != null) {	
			Log.e("STATE", "avTransport.stop in closeSocket");
			avTransport.stop();
			avTransport = null;
		}

		currentRenderer = null;
		lastSelectedDMR = null;
		getApp().curRendererUdn = null;
	}


	/**
	 * Builds DLG_NO_WIFI; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_NO_WIFI: {
			dialog = new AlertDialog.Builder(this)
			.setTitle("Notice")
			.setMessage("WiFi is disconnected. Please check the WiFi connection.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					OfficeShowActivity.this.finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					OfficeShowActivity.this.finish();
				}
			})
			.create();
		}	
		default:
			break;
		}

		return dialog;
	}

	// EVENT Listner
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view: the mode and whiteboard buttons each flip one half of
		// ViewMode and queue a resend, prev/next move the whiteboard page or gallery selection,
		// color buttons enter the matching draw mode first, and the clear dialog offers three
		// eraser sizes or clearing the current page.
		if (v == btnMode) {
			ViewMode newViewMode = null;
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				newViewMode = ViewMode.GALLERY_DRAW_MODE;
			}
			else if (curViewMode == ViewMode.GALLERY_DRAW_MODE) {
				newViewMode = ViewMode.GALLERY_FLIP_MODE;
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				newViewMode = ViewMode.WHITEBOARD_DRAW_MODE;
			}
			else if (curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
				newViewMode = ViewMode.WHITEBOARD_FLIP_MODE;
			}
			// refreshUI inside changeMode already queues a token; the extra one is harmless
			// because MirroringService only tests the queue for being non-empty and clears it
			// whole.
			changeMode(newViewMode);			

			queueMirroring.add("mirroring");
		}
		else if (v == btnWhiteboard) {
			// Keeps the draw or flip half and swaps between gallery and whiteboard.
			ViewMode newViewMode = null;
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				newViewMode = ViewMode.WHITEBOARD_FLIP_MODE;
			}
			else if (curViewMode == ViewMode.GALLERY_DRAW_MODE) {
				newViewMode = ViewMode.WHITEBOARD_DRAW_MODE;
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				newViewMode = ViewMode.GALLERY_FLIP_MODE;
			}
			else if (curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
				newViewMode = ViewMode.GALLERY_DRAW_MODE;
			}
			changeMode(newViewMode);			

			queueMirroring.add("mirroring");
		}
		else if (v == btnPrev || v == layoutLeft){
			// WhiteboardService notices the new whiteboardIdx within about 200 ms and refreshes
			// the view and the mirrored frame.
			if (curViewMode == ViewMode.WHITEBOARD_DRAW_MODE || curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				if (whiteboardIdx > 0) {
					whiteboardIdx--;
				}
			}
			else {
				int pos = gallery.getSelectedItemPosition();
				if (pos > 0) {
					// PreviewService follows the new selection into previewingIdx, and
					// MirroringService sees it differ from mirroringIdx and sends the page.
					gallery.setSelection(pos-1, false);
				}
			}
		}
		else if (v == btnNext || v == layoutRight) {			
			if (curViewMode == ViewMode.WHITEBOARD_DRAW_MODE || curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				if (whiteboardIdx < whiteboardMaxPage-1) {
					whiteboardIdx++;
				}
			}
			else {		
				int pos = gallery.getSelectedItemPosition();
				if (pos < gallery.getCount()-1) {
					gallery.setSelection(pos+1, false);
				}
			}
		}
		else if (v == btnPlay) {
			if (checkDmrSelected()) {
				// Play toggles MirroringService between the black page and the document; the token
				// makes the switch go out on its next 100 ms pass.
				if (mirroringService.getPlaying()) {
					btnPlay.setBackgroundResource(R.drawable.buttonselector_play);
					mirroringService.onPause();
					queueMirroring.add("mirroring");
				}
				else {
					btnPlay.setBackgroundResource(R.drawable.buttonselector_pause);
					queueMirroring.add("mirroring");
					mirroringService.onResume();
				}
			}
		}
		else if (v == btnBlack) {
			// A pen chosen from a flip mode switches to the matching draw mode first, so the pen
			// works at once.
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				changeMode(ViewMode.GALLERY_DRAW_MODE);
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
			}
			penMode = PenMode.BLACK;
			changePenMode(penMode);
		}
		else if (v == btnWhite) {
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				changeMode(ViewMode.GALLERY_DRAW_MODE);
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
			}
			penMode = PenMode.WHITE;
			changePenMode(penMode);
		}
		else if (v == btnRed) {
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				changeMode(ViewMode.GALLERY_DRAW_MODE);
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
			}
			penMode = PenMode.RED;
			changePenMode(penMode);
		}
		else if (v == btnBlue) {
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				changeMode(ViewMode.GALLERY_DRAW_MODE);
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
			}
			penMode = PenMode.BLUE;
			changePenMode(penMode);
		}
		else if (v == btnHighlight) {
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
				changeMode(ViewMode.GALLERY_DRAW_MODE);
			}
			else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
				changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
			}
			penMode = PenMode.HIGHLIGHT;
			changePenMode(penMode);
		}
		else if (v == btnClear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_eraser);
			builder.setItems(R.array.eraser_style, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Items 0 to 2 pick the large, medium or small eraser, and item 3 removes the
					// current page's strokes.
					switch(which) {
					case 0 :
						if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
							changeMode(ViewMode.GALLERY_DRAW_MODE);
						}
						else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
							changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
						}
						penMode = PenMode.LARGE_ERASER;
						changePenMode(penMode);
						break;
					case 1 :
						if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
							changeMode(ViewMode.GALLERY_DRAW_MODE);
						}
						else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
							changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
						}
						penMode = PenMode.MEDIUM_ERASER;
						changePenMode(penMode);
						break;
					case 2 :
						if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
							changeMode(ViewMode.GALLERY_DRAW_MODE);
						}
						else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
							changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
						}
						penMode = PenMode.SMALL_ERASER;
						changePenMode(penMode);
						break;
					case 3 :
						if (curViewMode == ViewMode.GALLERY_FLIP_MODE) {
							changeMode(ViewMode.GALLERY_DRAW_MODE);
						}
						else if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE) {
							changeMode(ViewMode.WHITEBOARD_DRAW_MODE);
						}
						// Removes only strokes recorded for the page on screen, walking backwards
						// so each removal leaves the unchecked entries in place.
						if (curViewMode == ViewMode.GALLERY_DRAW_MODE) {
							int count = arDrawInfo.size();
							for (int i=count-1; i>=0; i--) {
								if (previewingIdx == arDrawInfo.get(i).page) {
									arDrawInfo.remove(i);
								}
							}
						}
						else {
							int count = arWhiteboardInfo.size();
							for (int i=count-1; i>=0; i--) {
								if (whiteboardIdx == arWhiteboardInfo.get(i).page) {
									arWhiteboardInfo.remove(i);
								}
							}
						}
						// clear repaints a blank whiteboard or a transparent overlay, and the next
						// frame is built from that cleared bitmap.
						drawview.clear();
						drawview.invalidate();
						queueMirroring.add("mirroring");
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if (v == btnPlayList) {
			onBackPressed();							
		}
		else if (v == btnSetting) {
			// Opens the renderer list with the current UDN, or an empty string, and receives the
			// choice in onActivityResult under REQUEST_CODE_SELECT_DMR.
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.putExtra(EXTRA_LIST_TYPE, DeviceListActivity.LIST_TYPE_DMR);
			if (currentRenderer != null) {
				intent.putExtra("CURRENT_RENDERER", currentRenderer.getUdn());		
			}
			else {
				intent.putExtra("CURRENT_RENDERER", "");		
			}
			startActivityForResult(intent, REQUEST_CODE_SELECT_DMR);
		}
		else if (v == layoutTitle) {
		}
	}


	// EVENT Listner (SeekBar)
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Acts only on user drags; the setProgress calls in UpdateSeekBar pass fromTouch false, so
		// a refresh never loops back into a selection change.
		if (fromTouch) {
			// Labels are one-based: progress 4 on the whiteboard reads "5/10". Whiteboard drags
			// set whiteboardIdx for WhiteboardService to pick up, while gallery drags move the
			// selection PreviewService follows.
			if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
				txtPage.setText(Integer.toString(progress+1)+"/"+Integer.toString(whiteboardMaxPage));
				whiteboardIdx = progress;
			}
			else {
				txtPage.setText(Integer.toString(progress+1)+"/"+Integer.toString(playQueue.size()));
				gallery.setSelection(seekBar.getProgress());
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Writes a resource image to mirrorImage at quality 100 and sends it, for MirroringService
	 * while paused; that thread counts the attempt as done either way, so a failure is retried
	 * only after RESEND_TIME or a new token.
	 */
	private void ShowBlackPage(){
		Bitmap dstBitmap;
		try {
			dstBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.black_screeen_64);

			File file = new File(mirrorImage);
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
			}
			catch (FileNotFoundException e) {
				return;
			}
			dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			dstBitmap.recycle();	
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}  
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			return;
		}

		try {
			socketSend(mirrorImage);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds where the page image sits inside the gallery view, fitted and centred, and uses that
	 * rectangle to crop the matching region of DrawView's bitmap as the stroke overlay;
	 * PictureSaveToBitmapFile merges both into mirrorImage, which is then sent. Returns true only
	 * when both the save and socketSend succeed.
	 */
	private boolean ShowCurPage(final int curPage) {
		boolean res = false;

		Bitmap drawBitmap= drawview.getDrawBitmap();
		Rect dstRect = new Rect();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(playQueue.get(curPage).getPath(), options);
		int srcwidth = options.outWidth;
		int srcheight = options.outHeight;

		if (srcwidth > 0 && srcheight > 0) {
			int viewwidth = gallery.getWidth();
			int viewheight = gallery.getHeight();

			// Before layout the gallery measures 0 by 0, and the empty rectangle set below makes
			// PictureSaveToBitmapFile skip the overlay.
			if (viewwidth > 0 || viewheight > 0) {
				int newwidth;
				int newheight;
				int shiftx;
				int shifty;

				// Compares aspect ratios by cross-multiplying. Example: view 1280x800, page
				// 600x800: 800*600 < 800*1280, so height fills at 800, scale 1000, width 600,
				// shiftx 340, giving the rectangle 340,0 to 940,800.
				if (viewheight * srcwidth < srcheight * viewwidth) {
					newheight = viewheight;
					// Scale is kept in thousandths to stay in integer arithmetic.
					int scale= viewheight * 1000 / srcheight;
					newwidth = srcwidth * scale / 1000;
					shiftx = (viewwidth- newwidth) / 2;
					shifty = 0;
				}
				else {
					newwidth = viewwidth;
					int scale= viewwidth * 1000 / srcwidth;
					newheight= srcheight * scale / 1000;
					shiftx = 0;
					shifty = (viewheight - newheight) / 2;
				}
				dstRect.set(shiftx, shifty, viewwidth-shiftx, viewheight-shifty);
			}
			else {
				dstRect.set(0, 0, 0, 0);
			}

			res = PictureSaveToBitmapFile(playQueue.get(curPage).getPath(), drawBitmap, dstRect, mirrorImage);
			if (res) {
				try {
					res = socketSend(mirrorImage) == 0;
				} catch (IOException e) {
					e.printStackTrace();
					res = false;
				}
			}
		}

		return res;
	}

	/**
	 * Scales the whiteboard area of DrawView's bitmap onto a whiteboardWidth by whiteboardHeight
	 * white canvas, saves it at mirroringQuality to mirrorImage and sends it; true only after a
	 * successful send.
	 */
	private boolean ShowWhiteboard() {
		boolean res = false;

		try{
			Bitmap drawBitmap= drawview.getDrawBitmap();
			Rect srcRect = drawview.getWhiteboardRect();
			int wantedWidth = whiteboardWidth;
			int wantedHeight = whiteboardHeight;
			int wantedQuality = mirroringQuality;

			Bitmap dstBitmap = Bitmap.createBitmap(wantedWidth, wantedHeight, Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);
			// Erased areas are transparent in DrawView's bitmap, so this white fill makes them
			// come out white in the frame.
			canvas.drawColor(Color.WHITE);

			RectF dstRect = new RectF();
			dstRect.set(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());
			canvas.drawBitmap(drawBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

			File file = new File(mirrorImage);
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
			}
			catch (FileNotFoundException e) {
				return res;
			}
			dstBitmap.compress(Bitmap.CompressFormat.JPEG, wantedQuality, fOut);
			dstBitmap.recycle();	
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}  		

		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		}

		try {
			res = socketSend(mirrorImage) == 0;
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}

		return res;

	}

	//파일 경로 -> 파일 명
	private String getNameFromPath(String path)
	{
		// Returns an empty string when the path has no '/'.
		String name = "";

		int pos = path.lastIndexOf("/");
		if (pos != -1) {
			name = path.substring(pos+1);
		}

		return name;
	}

	// update title
	private void UpdateTitle() {
		// Reads as the document name, an arrow and the renderer title, or "no device" when none is
		// selected.
		if (checkDmrSelected(false)) {
			txtTitle.setText(pdfName + " -> " + currentRenderer.getTitle());
		}
		else {
			txtTitle.setText(pdfName + " -> " + "no device");
		}
	}

	// update PageTxt
	private void UpdatePageTxt() {
		// Shows the page one-based over the total, e.g. whiteboardIdx 0 reads "1/10"; in gallery
		// mode previewingIdx is still -1 before PreviewService's first poll and reads "0/n".
		if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
			txtPage.setText(Integer.toString(whiteboardIdx+1)+"/"+Integer.toString(whiteboardMaxPage));
		}
		else {
			txtPage.setText(Integer.toString(previewingIdx+1)+"/"+Integer.toString(playQueue.size()));
		}
	}

	// update seekBar
	private void UpdateSeekBar() {
		// Switching modes moves the seek range between the whiteboard's pages and the document's
		// page count.
		if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
			mSeekBar.setMax(whiteboardMaxPage-1);
			mSeekBar.setProgress(whiteboardIdx);
		}
		else {
			mSeekBar.setMax(playQueue.size()-1);
			mSeekBar.setProgress(previewingIdx);
		}
	}

	/**
	 * Toggles the four overlay panels together, based on the control bar's visibility, sliding
	 * each out toward or in from its own screen edge by its own size over 300 ms.
	 */
	private void ShowLayoutControl() {
		if (layoutControl.getVisibility() == View.VISIBLE) {
			// layoutTitle Top Out
			Animation animationTopOut = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
			animationTopOut.setRepeatCount(0);
			animationTopOut.setDuration(300);
			// layoutControl Bottom Out
			Animation animationBottomOut = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			animationBottomOut.setRepeatCount(0);
			animationBottomOut.setDuration(300);
			// layoutLeft Left Out
			Animation animationLeftOut = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animationLeftOut.setRepeatCount(0);
			animationLeftOut.setDuration(300);
			// layoutRight Right Out
			Animation animationRightOut = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);		
			animationRightOut.setRepeatCount(0);
			animationRightOut.setDuration(300);

			layoutTitle.startAnimation(animationTopOut);
			layoutControl.startAnimation(animationBottomOut);
			layoutTitle.setVisibility(View.INVISIBLE);
			layoutControl.setVisibility(View.INVISIBLE);

			layoutLeft.startAnimation(animationLeftOut);
			layoutRight.startAnimation(animationRightOut);
			layoutLeft.setVisibility(View.INVISIBLE);
			layoutRight.setVisibility(View.INVISIBLE);
		}
		else {
			// layoutTitle Top In
			Animation animationTopIn = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animationTopIn.setRepeatCount(0);
			animationTopIn.setDuration(300);
			// layoutControl Bottom In
			Animation animationBottomIn = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animationBottomIn.setRepeatCount(0);
			animationBottomIn.setDuration(300);

			// layoutLeft Left In
			Animation animationLeftIn = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animationLeftIn.setRepeatCount(0);
			animationLeftIn.setDuration(300);
			// layoutRight Right In
			Animation animationRightIn = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);		
			animationRightIn.setRepeatCount(0);
			animationRightIn.setDuration(300);

			layoutTitle.startAnimation(animationTopIn);
			layoutControl.startAnimation(animationBottomIn);
			layoutTitle.setVisibility(View.VISIBLE);
			layoutControl.setVisibility(View.VISIBLE);

			layoutLeft.startAnimation(animationLeftIn);
			layoutRight.startAnimation(animationRightIn);
			layoutLeft.setVisibility(View.VISIBLE);
			layoutRight.setVisibility(View.VISIBLE);
		}
	}

	// ChangeMode
	private void changeMode(ViewMode viewmode) {
		// Every mode sets the mode button icon, the whiteboard button's selection and DrawView's
		// whiteboard flag before refreshUI, because DrawView.clear and reload branch on that flag;
		// then it lifts the active surface and every overlay panel to the front in a fixed order.
		lastViewMode = curViewMode;
		curViewMode = viewmode;
		if (viewmode == ViewMode.GALLERY_FLIP_MODE) {
			btnMode.setBackgroundResource(R.drawable.buttonselector_draw);
			btnWhiteboard.setSelected(false);
			// Flip mode hides DrawView so touches reach the gallery, and passes NULL so no pen
			// button shows as selected while penMode itself is kept.
			drawview.setVisibility(View.INVISIBLE);
			drawview.setWhiteboard(false);
			refreshUI();

			gallery.bringToFront();
			gallery.invalidate();
			layoutControl.bringToFront();
			layoutTitle.bringToFront();
			layoutLeft.bringToFront();
			layoutRight.bringToFront();
			layoutExtract.bringToFront();
			changePenMode(PenMode.NULL);
		}
		else if (viewmode == ViewMode.GALLERY_DRAW_MODE) {
			btnMode.setBackgroundResource(R.drawable.buttonselector_eye);
			btnWhiteboard.setSelected(false);
			drawview.setVisibility(View.VISIBLE);
			drawview.setWhiteboard(false);
			refreshUI();

			drawview.bringToFront();
			drawview.invalidate();
			layoutControl.bringToFront();
			layoutTitle.bringToFront();
			layoutLeft.bringToFront();
			layoutRight.bringToFront();
			layoutExtract.bringToFront();
			changePenMode(penMode);
		}
		else if (viewmode == ViewMode.WHITEBOARD_FLIP_MODE) {
			btnMode.setBackgroundResource(R.drawable.buttonselector_draw);
			btnWhiteboard.setSelected(true);
			drawview.setWhiteboard(true);
			drawview.setVisibility(View.VISIBLE);
			refreshUI();

			drawview.bringToFront();
			drawview.invalidate();
			layoutControl.bringToFront();
			layoutTitle.bringToFront();
			layoutLeft.bringToFront();
			layoutRight.bringToFront();
			layoutExtract.bringToFront();
			changePenMode(penMode);
		}
		else if (viewmode == ViewMode.WHITEBOARD_DRAW_MODE) {
			btnMode.setBackgroundResource(R.drawable.buttonselector_eye);
			btnWhiteboard.setSelected(true);
			drawview.setWhiteboard(true);
			drawview.setVisibility(View.VISIBLE);
			refreshUI();

			drawview.bringToFront();
			drawview.invalidate();
			layoutControl.bringToFront();
			layoutTitle.bringToFront();
			layoutLeft.bringToFront();
			layoutRight.bringToFront();
			layoutExtract.bringToFront();
			changePenMode(penMode);
		}
	}

	// ChangePenMode
	private void changePenMode(PenMode penmode) {
		// Deselects every pen button, then selects one and configures mPaint; the erasers keep the
		// last color but paint with alpha 0 in DST_IN mode, which clears the alpha of every pixel
		// they cover.
		btnClear.setSelected(false);

		btnBlack.setSelected(false);
		btnRed.setSelected(false);
		btnBlue.setSelected(false);
		btnHighlight.setSelected(false);
		btnWhite.setSelected(false);

		if (penmode == PenMode.BLACK) {
			btnBlack.setSelected(true);
			mPaint.setXfermode(null);
			// Alpha is reset to 255 because an eraser may have set it to 0; setColor afterwards
			// sets the alpha from the color value as well.
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(strokeWidth);
			mPaint.setColor(Color.BLACK);
		}
		else if (penmode == PenMode.WHITE) {
			btnWhite.setSelected(true);
			mPaint.setXfermode(null);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(strokeWidth);
			mPaint.setColor(Color.WHITE);
		}
		else if (penmode == PenMode.RED) {
			btnRed.setSelected(true);
			mPaint.setXfermode(null);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(strokeWidth);
			mPaint.setColor(Color.RED);
		}
		else if (penmode == PenMode.BLUE) {
			btnBlue.setSelected(true);
			mPaint.setXfermode(null);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(strokeWidth);
			mPaint.setColor(Color.BLUE);
		}
		else if (penmode == PenMode.HIGHLIGHT) {
			btnHighlight.setSelected(true);
			mPaint.setXfermode(null);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(24);
			// setColor replaces the alpha set just before with the color's own 0x7F, about half
			// opacity, so strokes let the page show through.
			mPaint.setColor(0x7F00FF00);
		}
		else if (penmode == PenMode.LARGE_ERASER) {
			btnClear.setSelected(true);
			mPaint.setAlpha(0);
			mPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
			mPaint.setStrokeWidth(48);
		}
		else if (penmode == PenMode.MEDIUM_ERASER) {
			btnClear.setSelected(true);
			mPaint.setAlpha(0);
			mPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
			mPaint.setStrokeWidth(24);
		}
		else if (penmode == PenMode.SMALL_ERASER) {
			btnClear.setSelected(true);
			mPaint.setAlpha(0);
			mPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
			mPaint.setStrokeWidth(12);
		}
	}

	/**
	 * Renders the source image fitted into the mirroring size, draws the stroke overlay over it in
	 * any mode but gallery flip, and writes a JPEG at mirroringQuality to fn. Returns true only
	 * when the file was written and closed; an empty fn, an undecodable source or running out of
	 * memory gives false.
	 */
	public boolean PictureSaveToBitmapFile(String srcPath, Bitmap drawBitmap, Rect drawRect, String fn) {
		int wantedWidth = mirroringWidth;
		int wantedHeight = mirroringHeight;
		int wantedQuality = mirroringQuality;

		boolean ret = false;

		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcPath, options);

			int scale0 = 1;
			// Picks the largest power-of-two sample size that keeps both sides at least the
			// target. Example: 4000x3000 into 1024x768: 2000>=1024 and 1500>=768 gives 2, then
			// 1000 fails, so the image decodes at 2000x1500.
			while (options.outWidth / scale0 / 2 >= wantedWidth && options.outHeight / scale0 / 2 >= wantedHeight) {
				scale0 *= 2;
			}

			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize = scale0;
			sampleOptions.inPurgeable = true;

			Bitmap srcBitmap = BitmapFactory.decodeFile(srcPath, sampleOptions);
			if (srcBitmap == null) {
				return false;
			}

			int srcwidth = srcBitmap.getWidth();
			int srcheight = srcBitmap.getHeight();

			int newwidth;
			int newheight;
			int shiftx;
			int shifty;

			// The output bitmap is exactly the fitted size. Example: 2000x1500 into 1024x768:
			// 768*2000 equals 1500*1024, not less, so width fills at 1024, scale 512, height 768.
			if (wantedHeight * srcwidth < srcheight * wantedWidth) {
				newheight = wantedHeight;
				int scale= wantedHeight * 1000 / srcheight;
				newwidth = srcwidth * scale / 1000;
				shiftx = (wantedWidth - newwidth) / 2;
				shifty = 0;
			}
			else {
				newwidth = wantedWidth;
				int scale= wantedWidth * 1000 / srcwidth;
				newheight= srcheight * scale / 1000;
				shiftx = 0;
				shifty = (wantedHeight - newheight) / 2;
			}

			Bitmap dstBitmap = Bitmap.createBitmap(newwidth, newheight, Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);
			canvas.drawColor(Color.BLACK);

			Rect srcRect = new Rect();
			RectF dstRect = new RectF();

			srcRect.set(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
			dstRect.set(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());
			canvas.drawBitmap(srcBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
			srcBitmap.recycle();	
			if (curViewMode != ViewMode.GALLERY_FLIP_MODE) {
				if (drawRect.width() > 0 && drawRect.height() > 0) {
					// drawRect picks the part of DrawView's bitmap that lay over the page, and it
					// is stretched onto the same output area as the page.
					canvas.drawBitmap(drawBitmap, drawRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
				}
			}
			// Nothing is written for a null or empty fn, which leaves ret false.
			if (fn != null && fn.length() >= 1) {
				FileOutputStream fOut = null;
				File file = new File(fn);
				try {
					fOut = new FileOutputStream(file);
				}
				catch (FileNotFoundException e) {
					return false;
				}
				dstBitmap.compress(Bitmap.CompressFormat.JPEG, wantedQuality, fOut);
				dstBitmap.recycle();

				try {
					fOut.flush();
					fOut.close();
					ret = true;
				}
				catch (IOException e) { }  
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Scales a layout size: screens under 800 pixels wide scale linearly by width, denser screens
	 * above 240 dpi scale by density, and others keep the value. Example: 60 on a 480-wide screen
	 * gives 36; on a 1080-wide 480 dpi screen it gives 120.
	 */
	private int PositionFromPixel(int px){
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int pos = 0;
		if (outMetrics.widthPixels < 800) {
			pos = px * outMetrics.widthPixels / 800;
		}
		else if (outMetrics.densityDpi > 240) {
			pos = px * outMetrics.densityDpi / 240;
		}
		else {
			pos = px;
		}
		return pos;
	}

	private int PixelFromDP(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
	}

	/**
	 * Redraws DrawView from the stroke list of the page on screen, queues a resend and updates the
	 * page text and seek bar, always on the UI thread because PreviewService and WhiteboardService
	 * call it from their own threads.
	 */
	private synchronized void refreshUI() {
		runOnUiThread(new Runnable() {
			public void run() {
				drawview.clear();
				drawview.reload();
				drawview.invalidate();
				queueMirroring.add("mirroring");
				UpdatePageTxt();
				UpdateSeekBar();
			}
		});
	}

	// Class

	// DrawView
	public class DrawView extends View {
		/**
		 * Holds one bitmap the size of the visible window: finished strokes are drawn into it, and
		 * the stroke in progress is drawn on top from mPath in onDraw. The same bitmap serves as
		 * the page overlay or the whiteboard, depending on mWhiteboard.
		 */
		private Bitmap mBitmap= null;
		private Canvas mCanvas= null;
		private boolean mWhiteboard= false;
		private Path mPath= new Path();
		private Paint mBitmapPaint= new Paint(Paint.DITHER_FLAG);
		/**
		 * The whiteboard's aspect box fitted and centred in the view; ShowWhiteboard crops this
		 * region for the frame.
		 */
		private Rect mWhiteboardRect;
		private Paint mWhiteboardPaint;

		public DrawView(Context c) {
			super(c);

			Rect rect= new Rect();
			Window window= OfficeShowActivity.this.getWindow();

			// The bitmap size is taken once, here, from the window's visible display frame;
			// onSizeChanged below does not resize it.
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int viewWidth= rect.width();
			int viewHeight= rect.height();

			mBitmap= Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);
			mCanvas= new Canvas(mBitmap);
			mCanvas.drawColor(Color.TRANSPARENT);

			int wbWidth= whiteboardWidth;
			int wbHeight= whiteboardHeight;
			int newheight, newwidth;
			int shiftx, shifty;
			// Same fit as ShowCurPage. Example: a 1280x736 view with the 1024x768 board: 736*1024
			// < 768*1280, so height 736, scale 958, width 980, shiftx 150.
			if (viewHeight * wbWidth < wbHeight * viewWidth) {
				newheight= viewHeight;
				int scale= viewHeight * 1000 / wbHeight;
				newwidth= wbWidth * scale / 1000;
				shiftx= (viewWidth- newwidth) / 2;
				shifty= 0;
			}
			else {
				newwidth= viewWidth;
				int scale= viewWidth * 1000 / wbWidth;
				newheight= wbHeight * scale / 1000;
				shiftx= 0;
				shifty= (viewHeight - newheight) / 2;
			}
			mWhiteboardRect= new Rect();
			mWhiteboardRect.set(shiftx, shifty, shiftx+newwidth, shifty+newheight);

			mWhiteboardPaint= new Paint();
			mWhiteboardPaint.setColor(Color.WHITE);
		}

		public void setWhiteboard(boolean wb) {
			mWhiteboard= wb;
		}

		public Rect getWhiteboardRect() {
			return mWhiteboardRect;
		}

		public Bitmap getDrawBitmap() {
			return mBitmap;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Resets the pending path and wipes the bitmap: whiteboard mode paints gray plus the white
		 * board area, and overlay mode makes every pixel transparent, because DST_IN with a
		 * transparent color zeroes the alpha.
		 */
		public void clear() {
			mPath.reset();
			if (mWhiteboard) {
				mCanvas.drawColor(Color.GRAY);
				mCanvas.drawRect(mWhiteboardRect, mWhiteboardPaint);	
			}
			else {
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_IN);
			}
		}

		/**
		 * Replays the saved strokes whose page matches whiteboardIdx or previewingIdx, each with
		 * its own paint copy, so earlier colors and erasers apply in recorded order.
		 */
		public void reload() {
			if (mWhiteboard) {
				for(int i=0; i<arWhiteboardInfo.size(); i++) {
					if(arWhiteboardInfo.get(i).page == whiteboardIdx) {
						mCanvas.drawPath(arWhiteboardInfo.get(i).path, arWhiteboardInfo.get(i).paint);
					}
				}
			}
			else {
				for(int i=0; i<arDrawInfo.size(); i++) {
					if(arDrawInfo.get(i).page == previewingIdx) {
						mCanvas.drawPath(arDrawInfo.get(i).path, arDrawInfo.get(i).paint);
					}
				}
			}
		}

		/**
		 * The whiteboard background is painted under the bitmap on each draw, and the live stroke
		 * uses the shared mPaint, so a pen change shows at once.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (mWhiteboard) {
				canvas.drawColor(Color.GRAY);
				canvas.drawRect(mWhiteboardRect, mWhiteboardPaint);
			}
			else {
				canvas.drawColor(Color.TRANSPARENT);
			}

			canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private float mX, mY;
		/**
		 * Moves under 4 pixels on both axes are ignored, so paths do not fill up with tiny
		 * segments.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		private static final float ERASE_MULTIPLY = 10;

		/**
		 * Also pads the redraw box around each segment, and sets the horizontal distance a
		 * whiteboard flip swipe must exceed.
		 */
		private static final float SWIPE_MIN_DISTANCE= 120;
		/**
		 * Starts a new path and redraws a box around the previous and new touch points, padded by
		 * SWIPE_MIN_DISTANCE on every side.
		 */
		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);

			float l,r,t,b;
			if (mX > x) l= x-SWIPE_MIN_DISTANCE;
			else l= mX-SWIPE_MIN_DISTANCE;
			if (mX > x) r= mX+SWIPE_MIN_DISTANCE;
			else r= x+SWIPE_MIN_DISTANCE;

			if (mY > y) t= y-SWIPE_MIN_DISTANCE;
			else t= mY-SWIPE_MIN_DISTANCE;
			if (mY > y) b= mY+SWIPE_MIN_DISTANCE;
			else b= y+SWIPE_MIN_DISTANCE;

			invalidate((int)l, (int)t, (int)r, (int)b);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Eraser strokes are committed segment by segment into the bitmap and recorded as
				// separate DrawInfo entries, so the erasing shows during the drag; the path then
				// restarts at the current point.
				if (penMode == PenMode.LARGE_ERASER || penMode == PenMode.MEDIUM_ERASER || penMode == PenMode.SMALL_ERASER) {
					mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
					mPath.lineTo( x,  y);

					mCanvas.drawPath(mPath, mPaint);
					if (mWhiteboard) {
						arWhiteboardInfo.add(new DrawInfo(whiteboardIdx, mPath, mPaint));
					}
					else {
						arDrawInfo.add(new DrawInfo(previewingIdx, mPath, mPaint));
					}

					mPath.reset();
					mPath.moveTo( x,  y);
				}
				else {
					// Pen strokes stay in mPath as quadratic curves through the midpoints until
					// touch_up commits them.
					mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
				}
				float l,r,t,b;
				if (mX > x) l= x-SWIPE_MIN_DISTANCE;
				else l= mX-SWIPE_MIN_DISTANCE;
				if (mX > x) r= mX+SWIPE_MIN_DISTANCE;
				else r= x+SWIPE_MIN_DISTANCE;

				if (mY > y) t= y-SWIPE_MIN_DISTANCE;
				else t= mY-SWIPE_MIN_DISTANCE;
				if (mY > y) b= mY+SWIPE_MIN_DISTANCE;
				else b= y+SWIPE_MIN_DISTANCE;

				invalidate((int)l, (int)t, (int)r, (int)b);
				mX = x;
				mY = y;
			}
		}

		/**
		 * Commits the stroke to the bitmap and to its page's stroke list, then queues a resend so
		 * the renderer sees it; the path ends at the last accepted move point, not at the release
		 * point.
		 */
		private void touch_up(float x, float y) {
			mPath.lineTo(mX, mY);

			mCanvas.drawPath(mPath, mPaint);
			if (mWhiteboard) {
				arWhiteboardInfo.add(new DrawInfo(whiteboardIdx, mPath, mPaint));
			}
			else {
				arDrawInfo.add(new DrawInfo(previewingIdx, mPath, mPaint));
			}

			mPath.reset();
			invalidate();
			queueMirroring.add("mirroring");
		}

		float pressedX, pressedY;
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning false in gallery flip mode lets touches fall through to the gallery.
			if (curViewMode == ViewMode.GALLERY_FLIP_MODE){
				return false;
			}

			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (curViewMode == ViewMode.GALLERY_DRAW_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
					touch_start(x, y);
				}

				pressedX = event.getX();
				pressedY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (curViewMode == ViewMode.GALLERY_DRAW_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
					touch_move(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (curViewMode == ViewMode.GALLERY_DRAW_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
					touch_up(x, y);
				}
				float deltaX = pressedX - event.getX();
				float deltaY = pressedY - event.getY();

				// In whiteboard flip mode a release more than 120 pixels left of the press turns
				// forward and one more than 120 right turns back, clamped to 0 through
				// whiteboardMaxPage-1.
				if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE && Math.abs(deltaX) > SWIPE_MIN_DISTANCE) {
					if (deltaX > 0) {
						if (whiteboardIdx < whiteboardMaxPage-1) {
							whiteboardIdx++;
						}
					}
					else {
						if (whiteboardIdx > 0) {
							whiteboardIdx--;
						}
					}
				}

				// Only a release at exactly the press point counts as a tap and toggles the
				// overlay panels.
				if (Math.abs(deltaX) == 0 && Math.abs(deltaY) == 0) {
					ShowLayoutControl();
				}

				break;
			}
			return true;
		}
	}

	// DrawInfo
	public class DrawInfo {
		/**
		 * page is previewingIdx or whiteboardIdx at the moment the stroke was recorded.
		 */
		int page;
		Path path;
		Paint paint;

		public DrawInfo(int _page, Path _path, Paint _paint) {
			page = _page;

			// Path and paint are copied because DrawView resets mPath after each stroke and
			// changePenMode changes mPaint in place.
			path = new Path();
			path.set(_path);

			paint = new Paint();
			paint.set(_paint);
		}
	}

	// ExtractInfo
	public class ExtractInfo {
		/**
		 * A gallery position whose image callback reported code 0; PreviewService shows the
		 * preparing notice while the selected page has such an entry.
		 */
		int page;
		String path;

		public ExtractInfo(int _page, String _path) {
			page = _page;
			path = _path;
		}
	}

	// Custom Gallery (Slideshow)
	public class CustomGallery extends Gallery {

		public CustomGallery(Context context) {
			super(context);
			setSoundEffectsEnabled(false);
		}

		public CustomGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2)
		{
			// True when the finger moved right, toward the previous item.
			return e2.getX() > e1.getX();
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ShowLayoutControl();			
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A fling moves exactly one item by simulating a D-pad key instead of a speed-based
			// scroll; the bounds checks stop it at the first and last page.
			if (isScrollingLeft(e1, e2))
			{
				if (getSelectedItemPosition() > 0)
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
			else
			{
				if (getSelectedItemPosition() < getCount() - 1)
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}            
			return true;
		}
	}

	// ImageAdapter for Gallery
	public class ImageAdapter extends BaseAdapter{
		/**
		 * Builds one full-screen ImageView per gallery position, filled from AsyncImageLoader's
		 * cache or later through its callback.
		 */
		private Context mContext;
		private AsyncImageLoader asyncImageLoader;
		public ImageAdapter(Context c){
			mContext = c;
			asyncImageLoader = new AsyncImageLoader();
		}

		/**
		 * Drops the loader's cached entries for every page path.
		 */
		public void clear() {
			for (int i=0; i<playQueue.size(); i++) {
				asyncImageLoader.removeKey(playQueue.get(i).getPath());
			}
		}

		public int getCount(){
			return playQueue.size();
		}

		public Object getItem(int position){
			return position;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ImageView i = new ImageView(mContext);

			int viewWidth = 1024;
			int viewHeight = 768;
			asyncImageLoader.setImageResolution(viewWidth, viewHeight);

			Bitmap cachedImage = asyncImageLoader.loadDrawable(playQueue.get(position).getPath(), new AsyncImageLoader.ImageCallback()
			{
				public void imageLoaded(int loaded, Bitmap imageDrawable, String imageUrl)
				{
					// Code 0 records the position in arExtractInfo, so PreviewService shows the
					// preparing notice until the page's ".end" marker appears and the gallery
					// views are rebuilt.
					i.setImageBitmap(imageDrawable);
					if(loaded == 0)
					{
						arExtractInfo.add(new ExtractInfo(position, imageUrl));	
					}
				}
			});

			if(cachedImage != null)
			{
				i.setImageBitmap(cachedImage);
			}

			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			i.setBackgroundColor(Color.GRAY);

			return i;
		}
		private void recycleDrawable(ImageView i){
			BitmapDrawable currentBitmapDrawable = (BitmapDrawable) i.getDrawable();
			if(currentBitmapDrawable != null)
				currentBitmapDrawable.getBitmap().recycle();
			System.gc();
		}
	}

	// Thread
	// MirroringService
	private class MirroringService extends Thread {
		/**
		 * Polls every 100 ms and sends only while state is STATE_PLAYING. Paused, it sends the
		 * black page on a pending token or after RESEND_TIME; playing, it sends the whiteboard or
		 * the selected page when the page changed, a token is pending or RESEND_TIME passed.
		 */
		private volatile boolean running = true;
		private long lastMirroringTime = 0;
		/**
		 * Starts paused, so a new thread mirrors the black page until the play button resumes it.
		 */
		boolean bPause = true;

		public MirroringService(boolean isPlay) {
			running= isPlay;
		}

		public void stopThread() {
			running= false;
		}

		public boolean getPlaying() {
			return !bPause;
		}

		public void onPause() {
			bPause = true;
		}

		public void onResume() {
			bPause = false;
		}

		public void run() {
			super.run();
			while (running) {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				// state 확인
				if (state == STATE_PLAYING) {
					// pause
					long curTime = System.currentTimeMillis();
					if (bPause) {					
						if (queueMirroring.size() > 0 || curTime - lastMirroringTime > RESEND_TIME) { 
							ShowBlackPage();
							queueMirroring.clear();
							lastMirroringTime = curTime;
						}
					}		
					// play
					else {
						if (mirroringIdx != OfficeShowActivity.this.gallery.getSelectedItemPosition() 
								|| queueMirroring.size() > 0 || curTime - lastMirroringTime > RESEND_TIME
								) {
							// 화이트보드 상태
							if (curViewMode == ViewMode.WHITEBOARD_FLIP_MODE || curViewMode == ViewMode.WHITEBOARD_DRAW_MODE) {
								// Success clears the token and resets the timer; a failure leaves
								// both, so the next pass retries.
								if (ShowWhiteboard()) {
									queueMirroring.clear();
									lastMirroringTime = curTime;
								}
							}
							// 미리보기 상태
							else {
								int curpage = OfficeShowActivity.this.gallery.getSelectedItemPosition();							
								// A document without pages has nothing to send.
								if (curpage < 0) {
									continue;
								}
								// A page is sent only after ExtractService marked it complete with
								// its ".end" file; until then the last frame file is resent every
								// RESEND_TIME.
								String endpath = playQueue.get(curpage).getPath() + ".end";
								File file = new File(endpath);

								if (file.exists() == true) {
									if (ShowCurPage(curpage)) {

										queueMirroring.clear();
										// mirroringIdx changes only after a successful send, so a
										// failed page is retried on the next pass.
										mirroringIdx = curpage;
										lastMirroringTime = curTime;
									}
								}
								else if (curTime - lastMirroringTime > RESEND_TIME) {
									try {
										if (socketSend(mirrorImage) == 0) {
											lastMirroringTime = curTime;		
										}
									}
									catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}					
			}
		}
	}

	// ExtractService
	private class ExtractService extends Thread {
		/**
		 * Renders page images in order of nearness to the gallery selection: the current page, the
		 * next, the previous, then the first missing page after the next, then the first missing
		 * from the start. A page counts as done when its ".end" marker exists; once no page is
		 * missing, the thread ends and a later resume starts a new one.
		 */
		private volatile boolean running= true;

		public ExtractService(boolean isPlay) {
			running= isPlay;
		}

		public void stopThread() {
			running= false;
		}

		public void run() {
			super.run();

			while(running == true) {
				int curpos = OfficeShowActivity.this.gallery.getSelectedItemPosition();			
				// A selection outside playQueue, such as -1 before any page exists, skips the
				// pass.
				if (curpos >= playQueue.size() || curpos < 0) {
					continue;
				}	
				if (curpos < 0) {
					continue;
				}
				int extractpos = -1;

				// cur
				if (extractpos == -1) {
					// Example with 10 pages and the selection at 3: pages 3, 4 and 2 are checked,
					// then 5 to 9, then 0 to 1.
					String curpath = playQueue.get(curpos).getPath() + ".end";
					File file = new File(curpath);
					if (file.exists() == false)
						extractpos = curpos;
				}

				// next
				if (extractpos == -1) {
					if (curpos + 1 < playQueue.size()) {
						String nextpath = playQueue.get(curpos +1).getPath() + ".end";
						File file = new File(nextpath);
						if (file.exists() == false)
							extractpos = curpos +1;
					}
				}

				// prev
				if (extractpos == -1) {
					if (curpos -1 >= 0) {
						String prevpath = playQueue.get(curpos -1).getPath() + ".end";
						File file = new File(prevpath);
						if (file.exists() == false)
							extractpos = curpos -1;
					}
				}

				// neareastNext	
				if (extractpos == -1) {
					if (curpos + 2 < playQueue.size()) {
						for (int i=curpos+2; i<playQueue.size(); i++) {
							String path = playQueue.get(i).getPath() + ".end";
							File file = new File(path);
							if (file.exists() == false) {
								extractpos = i;
								break;
							}
						}
					}
				}	

				// neareastPrev
				if (extractpos == -1) {
					if (curpos - 1 > 0) {
						for (int i=0; i<curpos-1; i++) {
							String path = playQueue.get(i).getPath() + ".end";
							File file = new File(path);
							if (file.exists() == false) {
								extractpos = i;
								break;
							}
						}
					}
				}

				if (extractpos == -1) {
					running= false;
					continue;
				}

				String extractPath = playQueue.get(extractpos).getPath();
				int viewWidth = mirroringWidth;
				int viewHeight = mirroringHeight;

				// A photo is resized from the original image into the page file. The parser types write
				// the page at the mirroring size.
				if(mediaType == Media.MEDIA_TYPE_PHOTO) {
					// Every media type writes to extractPath; the parser and resize results are
					// not checked here, as success is judged by whether that file exists
					// afterwards.
					resizePhoto(pdfPath, extractPath, viewWidth, viewHeight , mirroringQuality);
				}
				else if(mediaType == Media.MEDIA_TYPE_PDF) {
					try {
						pdfParser.getJpegAt(extractpos, viewWidth, viewHeight);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				else if(mediaType == Media.MEDIA_TYPE_HTD) {
					try {
						htdsParser.getJpegAt(extractpos, viewWidth, viewHeight);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The marker is an empty file, created and closed at once; its existence alone
				// tells MirroringService, PreviewService and this loop the page is ready.
				if (running) {
					File fileExtract = new File(extractPath);
					if (fileExtract.exists()) {
						String endpath = extractPath + ".end";
						File file = new File(endpath);
						FileOutputStream fOut = null;
						try {
							fOut = new FileOutputStream(file);
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						try {
							fOut.flush();
							fOut.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					File file = new File(extractPath);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	// PreviewService
	private class PreviewService extends Thread {
		/**
		 * Every 200 ms it syncs previewingIdx with the gallery selection and refreshes DrawView on
		 * a change, then shows the preparing notice while the selected page has a pending
		 * ExtractInfo; once that page's ".end" marker exists it clears every pending entry and
		 * rebuilds the gallery views.
		 */
		private volatile boolean running= true;

		public PreviewService(boolean isPlay) {
			running= isPlay;
		}

		public void stopThread() {
			running= false;
		}

		public void run() {
			super.run();
			while (running) {
				try {
					Thread.sleep(200);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				// previewingIdx Check
				if(OfficeShowActivity.this.previewingIdx != OfficeShowActivity.this.gallery.getSelectedItemPosition())
				{
					OfficeShowActivity.this.previewingIdx = OfficeShowActivity.this.gallery.getSelectedItemPosition();
					refreshUI();
				}

				// status Update		
				boolean findcurpage = false;
				int curpage = OfficeShowActivity.this.gallery.getSelectedItemPosition();
				// Iterating a synchronized list still needs its lock held by the caller, so the
				// scan holds it.
				synchronized (arExtractInfo) {
					for(int i = 0; i < arExtractInfo.size(); i++)
					{
						if(arExtractInfo.get(i).page == curpage)
						{
							findcurpage = true;
							break;
						}
					}
				}

				if(findcurpage)
				{			
					OfficeShowActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							txtExtract.setText("Preparing to preview...");
							layoutExtract.setVisibility(View.VISIBLE);
						}
					});

					String endpath = playQueue.get(curpage).getPath() + ".end";
					File file = new File(endpath);

					if(file.exists() == true) {
						// eraser all
						arExtractInfo.clear();

						// gallery redraw
						OfficeShowActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});	
					}
				}
				else {
					OfficeShowActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							layoutExtract.setVisibility(View.INVISIBLE);
						}
					});
				}
			}			
		}
	}

	private class WhiteboardService extends Thread {
		/**
		 * Every 200 ms compares whiteboardIdx with the last value seen and calls refreshUI on a
		 * change, which redraws that page's strokes and queues a frame; lastIdx starts at -1, so
		 * the first pass always refreshes.
		 */
		private volatile boolean running= true;
		private int lastIdx= -1;

		public WhiteboardService(boolean isPlay) {
			running= isPlay;
		}

		public void stopThread() {
			running= false;
		}

		public void run() {
			super.run();
			while (running) {
				try {
					Thread.sleep(200);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				// WhiteboardIdx Check
				if(lastIdx != whiteboardIdx)
				{
					lastIdx = whiteboardIdx;
					refreshUI();
				}
			}			
		}
	}

	// socketSend()
	private int socketSend(String imagePath) throws IOException{
		// Copies the file to nwOutputStream in 4096-byte blocks and then the remainder, e.g. a
		// 10000-byte JPEG goes as two blocks and 1808 bytes, with nothing written between frames.
		// Returns 0 on success and -1 when not playing or on any caught exception, including a
		// null stream.
		int ret = -1;

		if (state == STATE_PLAYING) {
			RandomAccessFile file = null;
			try{
				final int BUFFER_SIZE = 4096;

				file = new RandomAccessFile(new File(imagePath), "r");
				file.seek(0);

				final int blockNum = (int)(file.length() / BUFFER_SIZE);
				final int remain = (int)(file.length() % BUFFER_SIZE);

				final byte[] buffer = new byte[BUFFER_SIZE];			
				for (int blockIndex=0; blockIndex<blockNum; blockIndex++)
				{				
					file.read(buffer);
					nwOutputStream.write(buffer);
				}
				final byte[] remainder = new byte[remain];
				file.read(remainder);
				nwOutputStream.write(remainder);
				file.close();
				ret = 0;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// closed here too when the write failed
				if (file != null) {
					file.close();
				}
			}
		}
		return ret;
	}

	// resize Photo
	private boolean resizePhoto( String sourcePath, String destPath, int outWidth, int outHeight, int destQuality)
	{
		// Writes sourcePath as a JPEG at destQuality to destPath, shrunk to fit outWidth by
		// outHeight when larger on either side and otherwise re-encoded at its own size; false
		// when decoding or opening the output fails, or memory runs out.
		try
		{
			boolean ret = false;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourcePath, options);

			Bitmap dstBitmap;
			if ((options.outWidth > outWidth) || (options.outHeight > outHeight))
			{
				int scale0 = 1;
				// Same power-of-two sampling as PictureSaveToBitmapFile; createScaledBitmap then
				// reaches the exact fitted size.
				while (options.outWidth / scale0 / 2 >= outWidth && options.outHeight / scale0 / 2 >= outHeight)
				{
					scale0 *= 2;
				}

				BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = scale0;
				sampleOptions.inPurgeable = true;

				Bitmap srcBmp = BitmapFactory.decodeFile(sourcePath, sampleOptions);
				if (srcBmp == null)
				{
					Log.e("AsyncImageLoader", "Failed to decodeFile ");
					Log.e("AsyncImageLoader", sourcePath);
					return false;
				}

				int srcwidth = srcBmp.getWidth();
				int srcheight = srcBmp.getHeight();

				int newwidth;
				int newheight;
				int shiftx;
				int shifty;

				// Example: a 3000x4000 photo is sampled by 2 to 1500x2000, and into 1024x768
				// 768*1500 < 2000*1024, so height 768, scale 384, width 576.
				if (outHeight * srcwidth < srcheight * outWidth)
				{
					newheight= outHeight;
					int scale= outHeight * 1000 / srcheight;
					newwidth= srcwidth * scale / 1000;
					shiftx= (outWidth- newwidth) / 2;
					shifty= 0;
				}
				else
				{
					newwidth= outWidth;
					int scale= outWidth * 1000 / srcwidth;
					newheight = srcheight * scale / 1000;
					shiftx= 0;
					shifty= (outHeight - newheight) / 2;
				}
				dstBitmap = Bitmap.createScaledBitmap(srcBmp, newwidth, newheight, true);

				if (srcBmp != null && !srcBmp.isRecycled())
				{
					// createScaledBitmap can return the source itself when the size already
					// matches, so the source is recycled only when a new bitmap was made.
					if (srcBmp != dstBitmap)	srcBmp.recycle();
				}
			}
			else
			{
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inPurgeable = true;
				dstBitmap = BitmapFactory.decodeFile(sourcePath, decodeOptions);
				if (dstBitmap == null)
				{
					return false;
				}
			}

			File file = new File(destPath);
			FileOutputStream fOut = null;
			try
			{
				fOut = new FileOutputStream(file);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
			dstBitmap.compress(Bitmap.CompressFormat.JPEG, destQuality, fOut);
			dstBitmap.recycle();

			try
			{
				fOut.flush();
				fOut.close();
				ret = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ret = false;
			}
			return ret;
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
