package com.belberex.chibi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.model.ChibiLayer;
import com.belberex.chibi.model.ChibiLayerOption;
import com.belberex.chibi.model.PositionsCoords;
import com.belberex.chibi.util.PacksUtils;
import com.qwerjk.better_text.MagicTextView;
import com.zenrodor.MyLog;
import com.zenrodor.SwipeDetector;
import com.zenrodor.SwipeDetector.SwipeListener;
import com.zenrodor.TouchImage.TouchImage;
import com.zenrodor.fb.FBMain;
import com.zenrodor.util.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The activity also serves as the accelerometer listener, as the scroll listener of all three
 * option strips and as the swipe listener of the touch area, so the callbacks further down are
 * dispatched from those sources.
 */
public class Studio extends Activity implements SensorEventListener, MyHorizontalScrollViewListener, SwipeListener{
	
	/**
	 * Character being edited, looked up in AppSettings.characters from the intent extra "chibi";
	 * its layer list drives the tabs, menus and every renderLayer call.
	 */
	ChibiCharacter character;
	
	/**
	 * Set once a picked image comes back with RESULT_OK and makes onBackPressed do nothing; in
	 * this class it is cleared only when decoding the picked image throws.
	 */
	boolean pickingImage = false;
	/**
	 * Guards showShake so a second trigger cannot start another shake while one is pending; also
	 * stops the delayed hideShakeTipSlow from onCreate while a shake runs. Cleared at the end of
	 * shakeCharacter.
	 */
	boolean shaking = false;
	
	/**
	 * Time of the last accelerometer sample that was evaluated; samples arriving within 100 ms of
	 * it are ignored.
	 */
	private long lastSampleTime;
	/**
	 * Time of the last shake that was acted on, used for the 2500 ms cool-down between shakes.
	 */
	private long lastShakeTime;
	/**
	 * Time of the last reading above the shake threshold; shakeCount is reset when more than 500
	 * ms have passed since it.
	 */
	private long lastShakeCheckTime;
	/**
	 * Axis readings of the last evaluated sample; their sum is subtracted from the new sum to
	 * measure the change.
	 */
	private float lastAccelX=-1, lastAccelY=-1, lastAccelZ=-1;
	private int shakeCount = 0;
	
	/**
	 * Set only by advance() in stage 3 so that the following onBackPressed finishes the activity
	 * instead of stepping back to stage 2.
	 */
	private boolean readyToExit = false;
	
	/**
	 * Placeholder frame zoomed and panned onto the character's face box; its on-screen rectangle
	 * clips the photo and its pan aligns the crop in advance().
	 */
	private TouchImage questionImage;
	/**
	 * Photo being framed in stage 1, shown only inside clipArea.
	 */
	TouchImage studioImage;	
	LinearLayout pickPanel;
	private LinearLayout pickButtonsPanel;
	FrameLayout editPanel;
	FrameLayout exportPanel;
	FrameLayout shakingPanel;
	/**
	 * Container of the composed character (background, body and head panels); it is sized to a 570
	 * by 730 aspect ratio and drawn into the export bitmap.
	 */
	private FrameLayout chibiPanel;
	private ImageView backgroundView;
	private FrameLayout bodyPanel;
	/**
	 * Shows the body volume image of the current pose, set in the pose branch of renderLayer.
	 */
	private ImageView bodyVolumeView;
	/**
	 * Masked crop of the photo placed on the character; updateFaceTransform positions it and
	 * applyColorFilter tints it.
	 */
	private TouchImage faceImage;
	private FrameLayout headPanel;
	/**
	 * Single slider shared by the four face adjustments; faceIndex decides which stored value it
	 * shows and changes.
	 */
	private SeekBar adjustSeekBar;
	
	FrameLayout tipsPanel;
	ImageView shakeTipView;
	ImageView swipeTipView;
	
	FrameLayout sharePanel;
	
	/**
	 * Top strip holds one tab per layer, bottom strip the options of the selected layer and the
	 * sub strip the thumbnails of the selected option.
	 */
	MyHorizontalScrollView topScroll;
	private LinearLayout topContent;
	MyHorizontalScrollView bottomScroll;
	private LinearLayout bottomContent;
	MyHorizontalScrollView subScroll;
	private LinearLayout subContent;	
		
	private ImageView topLeftArrow;
	private ImageView topRightArrow;
	private ImageView bottomLeftArrow;
	private ImageView bottomRightArrow;	
	private ImageView subLeftArrow;
	private ImageView subRightArrow;
	
	private SensorManager sensorManager;
	private Sensor accelerometer;	
			
	ProgressBar loadingBar;
	
	/**
	 * Bitmap decoded in onActivityResult from the chosen photo at a reduced sample size.
	 */
	Bitmap pickedBitmap;
	
	private ImageView finalView;
	/**
	 * Export image of fixed 597 by 767 pixels, filled when advancing to stage 3 and compressed by
	 * saveImage and the share methods.
	 */
	private Bitmap finalBitmap;
	/**
	 * Face cut-out mask, scaled in onCreate by the same factor as the face preview so it matches
	 * questionImage on screen.
	 */
	private Bitmap maskBitmap;
	
	/**
	 * Size of chibiPanel in pixels, set in onCreate; advance() and updateFaceTransform scale
	 * reference coordinates into it.
	 */
	private static int layoutWidth;
	private static int layoutHeight;
	
	private ImageView prevButton;
	ImageView nextButton;
	TextView nextText;
	
	private MagicTextView titleView;
	
	/**
	 * Camera output file on external storage; onActivityResult falls back to it when the camera
	 * result has no data Uri.
	 */
	File tempPhotoFile;
	/**
	 * True when the image to decode is tempPhotoFile rather than the Uri returned in the result.
	 */
	boolean usedCameraFile;
	
	/**
	 * Wires every view, loads the character, builds the face preview and the layout geometry, then
	 * builds the menus and renders the character; the last steps depend on langStrings, layerViews
	 * and the panels set up earlier.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this instance through AppSettings.studio; onDestroy sets it back to null.
		AppSettings.studio = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);	
		setContentView(AppSettings.getIDLayout("studio"));			
				
		topScroll = (MyHorizontalScrollView) findViewById(AppSettings.getID("scrolltop"));
		topScroll.listener = this;
		topContent = (LinearLayout) findViewById(AppSettings.getID("scrolltopcontent"));
		
		bottomScroll = (MyHorizontalScrollView) findViewById(AppSettings.getID("scrollbottom"));
		bottomScroll.listener = this;
		bottomContent = (LinearLayout) findViewById(AppSettings.getID("scrollbottomcontent"));	
		
		subScroll = (MyHorizontalScrollView) findViewById(AppSettings.getID("scrollbottomsub"));
		subScroll.listener = this;
		subContent = (LinearLayout) findViewById(AppSettings.getID("scrollbottomsubcontent"));
		
		topLeftArrow = (ImageView) findViewById(AppSettings.getID("scrollTopLeft"));
		// Starts disabled because the strip starts at scroll position 0; onScroll enables it once
		// the strip moves.
		topLeftArrow.setEnabled(false);
		topLeftArrow.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Each arrow tap scrolls its strip by 50 pixels in its direction.
				topScroll.smoothScrollBy(-50, 0);
			}
		});
		topRightArrow = (ImageView) findViewById(AppSettings.getID("scrollTopRight"));
		topRightArrow.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				topScroll.smoothScrollBy(50, 0);
			}
		});
		
		bottomLeftArrow = (ImageView) findViewById(AppSettings.getID("scrollBottomLeft"));
		bottomLeftArrow.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				bottomScroll.smoothScrollBy(-50, 0);
			}
		});
		bottomRightArrow = (ImageView) findViewById(AppSettings.getID("scrollBottomRight"));
		bottomRightArrow.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				bottomScroll.smoothScrollBy(50, 0);
			}
		});
		
		subLeftArrow = (ImageView) findViewById(AppSettings.getID("scrollSubLeft"));
		subLeftArrow.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				subScroll.smoothScrollBy(-50, 0);
			}
		});
		subRightArrow = (ImageView) findViewById(AppSettings.getID("scrollSubRight"));
		subRightArrow.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				subScroll.smoothScrollBy(50, 0);
			}
		});
		
		findViewById(AppSettings.getID("bt_another")).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("Edit Chibi", "Another", "", 1L);
				// Closes the editor so the previous screen can start another chibi.
				finish();
				overridePendingTransition(AppSettings.getIDAnim("grow_middle"), AppSettings.getIDAnim("shrink_middle"));
			}
		});	
		findViewById(AppSettings.getID("bt_save")).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("Share", "Save", "", 1L);
				saveImage();
			}
		});	
		findViewById(AppSettings.getID("bt_share")).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The share button toggles the panel holding the email, Facebook and Twitter
				// buttons.
				if(sharePanel.getVisibility() == View.VISIBLE){
					hideShareButtons();
				}else{
					showShareButtons();
				}
			}
		});
		findViewById(AppSettings.getID("bt_email")).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				hideShareButtons();
				shareEmail();
			}
		});
		findViewById(AppSettings.getID("bt_facebook")).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				hideShareButtons();
				shareFacebook();
			}
		});
		findViewById(AppSettings.getID("bt_twitter")).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				hideShareButtons();
				shareTwitter();
			}
		});
		
		tipsPanel = (FrameLayout) findViewById(AppSettings.getID("tipspanel"));
		shakeTipView = (ImageView) findViewById(AppSettings.getID("tipShake"));
		swipeTipView = (ImageView) findViewById(AppSettings.getID("tipSwipe"));
		chibiPanel = (FrameLayout) findViewById(AppSettings.getID("chibipanel"));
		backgroundView =  (ImageView) findViewById(AppSettings.getID("chibiback"));
		bodyPanel = (FrameLayout) findViewById(AppSettings.getID("panelbody"));
		bodyVolumeView = (ImageView) findViewById(AppSettings.getID("bodyvolume"));
		faceImage = (TouchImage) findViewById(AppSettings.getID("viewface"));
		// The face cannot be dragged; only updateFaceTransform moves it.
		faceImage.canDrag = false;
		headPanel = (FrameLayout) findViewById(AppSettings.getID("panelhead"));		
		adjustSeekBar = (SeekBar) findViewById(AppSettings.getID("seekbar"));
		exportPanel  = (FrameLayout) findViewById(AppSettings.getID("panel_export"));
		finalView = (ImageView) findViewById(AppSettings.getID("viewFinal"));
		// Tapping the final picture closes the share panel if it is open.
		finalView.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(sharePanel.getVisibility() == View.VISIBLE){
					hideShareButtons();
				}
			}
		});
		ImageView shakeButton = (ImageView) findViewById(AppSettings.getID("bt_shake"));
		shakeButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("Edit Chibi", "Shake", "Button", 1L);
				showShake();
			}
		});
		shakingPanel = (FrameLayout) findViewById(AppSettings.getID("shakingpanel"));
		sharePanel = (FrameLayout) findViewById(AppSettings.getID("panel_share_buttons"));
		// Horizontal swipes over this view reach onLeftSwipe and onRightSwipe, which step through
		// the thumbnails of the current option.
		findViewById(AppSettings.getID("viewTouch")).setOnTouchListener(new SwipeDetector(this));
		
		MagicTextView t = (MagicTextView) findViewById(AppSettings.getID("title_export")); 
		t.setTypeface(AppSettings.fontVolk);
		t.setStroke(5, Color.WHITE, Paint.Join.ROUND, 1);
		
		titleView = (MagicTextView) findViewById(AppSettings.getID("title")); 
		titleView.setTypeface(AppSettings.fontVolk);
		titleView.setStroke(5, Color.WHITE, Paint.Join.ROUND, 1);		
		((TextView) findViewById(AppSettings.getID("fb_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("cam_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("roll_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("prev_text"))).setTypeface(AppSettings.fontVolk);
		nextText = ((TextView) findViewById(AppSettings.getID("next_text")));
		nextText.setTypeface(AppSettings.fontVolk);		
		((TextView) findViewById(AppSettings.getID("another_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("save_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("share_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("email_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("facebook_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("twitter_text"))).setTypeface(AppSettings.fontVolk);
		((TextView) findViewById(AppSettings.getID("shakingtxt"))).setTypeface(AppSettings.fontVolk);
		
			
		//Resize panels						
		findViewById(AppSettings.getID("background")).setLayoutParams(AppSettings.backLayout);
		
		TouchImage chibiFace =  (TouchImage) findViewById(AppSettings.getID("chibiface"));						
		studioImage = (TouchImage) findViewById(AppSettings.getID("studio_image"));	
		questionImage = (TouchImage) findViewById(AppSettings.getID("question"));
				
		prevButton = (ImageView) findViewById(AppSettings.getID("bt_previous"));				
		nextButton = (ImageView) findViewById(AppSettings.getID("bt_next"));
		
		pickButtonsPanel = (LinearLayout) findViewById(AppSettings.getID("panel_pick_buttons"));
		pickPanel = (LinearLayout) findViewById(AppSettings.getID("panel_pick"));
		ImageView pickLibButton = (ImageView) findViewById(AppSettings.getID("bt_pick_lib"));
		editPanel  = (FrameLayout) findViewById(AppSettings.getID("panel_edit"));							
		
		loadingBar =  (ProgressBar) findViewById(AppSettings.getID("loading"));		
		
		pickLibButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// Request code 2 marks a gallery pick and 1 a camera shot; onActivityResult
				// switches on these values.
				startActivityForResult(photoPickerIntent, 2);
			}
		});		
		ImageView pickCamButton = (ImageView) findViewById(AppSettings.getID("bt_pick_cam"));
		ImageView pickFBButton = (ImageView) findViewById(AppSettings.getID("bt_pick_fb"));	
		pickFBButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("op", "get");        
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this, FBMain.class);   
				i.putExtras(params);
				// A Facebook photo comes back through fbListener.onPhotoSelected rather than
				// through onActivityResult's decoding branches.
				FBMain.setFBListener(fbListener);
				startActivityForResult(i, FBMain.REQUEST_CODE);
			}
		});		
		pickCamButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its picture to tempPhotoFile, which onActivityResult reads
				// when the result carries no Uri.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
				startActivityForResult(cameraIntent, 1);
			}
		});		
		
		//Get chibi character
		character = AppSettings.characters.get(getIntent().getExtras().getString("chibi"));					
		langStrings = PacksUtils.getLangStrings(character.version, character.name, "en.xml");
				
		// The face picture is copied to a mutable bitmap because the canvas below draws into it.
		Bitmap bmp = MiscUtils.convertToMutable(PacksUtils.getImage(character.version, character.name, "faceedit.png"), this.getFilesDir());
		
		Bitmap mask = BitmapFactory.decodeResource(getResources(), AppSettings.getIDDrawable("faceedit_mask"));				
		
	    Canvas mCanvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// DST_IN keeps the face picture's pixels only where the mask is opaque, trimming it to the
		// mask's shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.drawBitmap(mask, 0f, 0f, paint);
		
		// The mask was only needed for that one draw and is released here.
		mask.recycle();	
		
		// Height available for the character is the screen height minus the top and bottom bars
		// (67 and 98 dp on tablets, 48 and 76 dp otherwise). A 1280 px phone at density 2 gives
		// 1280 - 96 - 152 = 1032.
		int height;
		int width;
		if(AppSettings.isTab){
			height = (int) ((float) AppSettings.screenHeight - 67f*getResources().getDisplayMetrics().density -  98f*getResources().getDisplayMetrics().density);
		}else{
			height = (int) ((float) AppSettings.screenHeight - 48f*getResources().getDisplayMetrics().density -  76f*getResources().getDisplayMetrics().density);
		}
		// The 640 by 960 reference artwork is scaled to that height: 1032 gives width 688, on a
		// 720 px screen offset (720 - 688) / 2 = 16, and mod 1032 / 960 = 1.075.
		width = 640 * height / 960;
		int offset =  (AppSettings.screenWidth - width) / 2;
		float mod = ((float) height / (float) 960);
				
		chibiFace.setImageBitmap(bmp);		
		// Zooming by mod from the top-left corner, then panning by the centring offset, lines the
		// face preview up with the scaled reference artwork.
		chibiFace.zoomanchor(mod, 0, 0);
		chibiFace.canDrag = false;
		chibiFace.pan(-offset, 0);		
				
		questionImage.canDrag = false;		 			
		questionImage.zoomanchor(mod, 0, 0);
		// The placeholder is moved to the character's face box, whose coordinates are in reference
		// units and so are multiplied by mod.
		questionImage.pan(-(character.boxX*mod), -(character.boxY*mod));
		questionImage.pan(-offset, 0);
		
		// The photo is clipped to the on-screen rectangle of the placeholder so only the part
		// inside the face box shows.
		studioImage.clipArea  = questionImage.getImageRect();
		
		maskBitmap =  BitmapFactory.decodeResource(this.getResources(), AppSettings.getIDDrawable("mask"));		
		// The mask is sized 254 by 318 reference units times mod; with mod 1.075 that is 273 by
		// 341 pixels.
		maskBitmap = Bitmap.createScaledBitmap(maskBitmap, (int) ((float) 254*mod), (int) ((float)318*mod), false);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chibiPanel.getLayoutParams();
		// The chibi panel is the screen width minus 50 dp and keeps a 570 by 730 ratio; 720 - 100
		// = 620 wide gives 620 * 730 / 570 = 794 high.
		params.width = AppSettings.screenWidth - (int) (50f*getResources().getDisplayMetrics().density);
		params.height = (params.width * 730) / 570;		
		chibiPanel.setLayoutParams(params);
		
		layoutWidth = params.width;
		layoutHeight = params.height;
		
		// The final image view shares the panel's size so the export preview lines up with the
		// edited character.
		finalView.setLayoutParams(params);
		
		//Place shake button
		FrameLayout.LayoutParams shakeParams = (FrameLayout.LayoutParams) shakeButton.getLayoutParams();
		// The margins centre the shake button on the top-right corner of the chibi panel, assuming
		// the panel is centred on screen.
		shakeParams.rightMargin = ((AppSettings.screenWidth - layoutWidth) / 2) - shakeParams.width/2;
		shakeParams.topMargin = ((AppSettings.screenHeight - layoutHeight) / 2) - shakeParams.height/2;
		shakeButton.setLayoutParams(shakeParams);

		
		//Setup button listeners
		nextButton.setOnTouchListener(new OnTouchListener() {					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					EasyTracker.getTracker().sendEvent("Edit Chibi", "Next", "", 1L);
					advance();
				}
				return true;						
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {										
			}
		});
		prevButton.setOnTouchListener(new OnTouchListener() {					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					goBack();
				}
				return true;
			}
		});	
		prevButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {										
			}
		});
		
		// Both handlers return early while suppressSeekEvents is set, so programmatic setProgress
		// calls neither retint the face nor send events.
		adjustSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// On release, sends the final value under the adjustment selected by faceIndex (0
				// brightness, 1 contrast, 2 saturation, 3 hue).
				if(suppressSeekEvents) return;
				if(faceIndex == 0){					
					if(EasyTracker.getTracker() != null) EasyTracker.getTracker().sendEvent("Edit Chibi", "Brightness", adjustSeekBar.getProgress()+"", 1L);
				}else if(faceIndex == 1){
					if(EasyTracker.getTracker() != null) EasyTracker.getTracker().sendEvent("Edit Chibi", "Contrast", adjustSeekBar.getProgress()+"", 1L);
				}else if(faceIndex == 2){
					if(EasyTracker.getTracker() != null) EasyTracker.getTracker().sendEvent("Edit Chibi", "Saturation", adjustSeekBar.getProgress()+"", 1L);
				}else if(faceIndex == 3){
					if(EasyTracker.getTracker() != null) EasyTracker.getTracker().sendEvent("Edit Chibi", "Hue", adjustSeekBar.getProgress()+"", 1L);
				}				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {				
				if(suppressSeekEvents) return;				
				// Each movement of the slider retints the face at once.
				applyColorFilter(arg1);
			}
		});
		
		// Next stays disabled and dimmed until showEditMode is called once a photo is in place.
		nextButton.setEnabled(false);
		setNextAlpha(125);

		// Fixed export size in pixels; advance() scales the on-screen panel into it.
		finalBitmap = Bitmap.createBitmap(597, 767, Bitmap.Config.ARGB_8888);
		tempPhotoFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
		
		EasyTracker.getTracker().sendEvent("Edit Chibi", "Character", character.name, 1L);
		
		// Tabs must exist before initLayers and selectLayer, and initLayers must create the layer
		// views before anything is rendered or a menu is built.
		buildLayerTabs();
		initLayers();
		selectLayer(0);
				
		// The swipe tip appears after 300 ms; after 1200 ms the shake tip is shrunk away unless a
		// shake has started meanwhile.
		new Handler().postDelayed(new Runnable() {
		     public void run() {		    	 
		         showSwipeTip();
		     }
		}, 300);
		new Handler().postDelayed(new Runnable() {
		     public void run() {		    	 
		         if(!shaking) hideShakeTipSlow();
		     }
		}, 1200);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Unregisters the accelerometer and drops the manager so shakes stop while paused; onResume
	 * fetches and registers it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();		
		if(sensorManager != null){
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager = null;
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);						
	    if ( sensorManager != null ) {	    	
	    	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER );	    	
	    	// If registration fails the listener is unregistered again so no half-registered state
	    	// is left.
	    	if ( !sensorManager.registerListener( this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL ) ) {
	    		sensorManager.unregisterListener( this, accelerometer);
	    	}
	    }
	}		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AppSettings.studio = null;
	}
	
	/**
	 * Moves forward one stage: 1 to 2 builds the face crop, 2 to 3 renders the export image, and
	 * in stage 3 it marks the activity ready to exit and goes back, which then finishes.
	 */
	final void advance(){		
		if(stage == 1){//Go to edit panel
									
			stage = 2;		
			
			Paint paint = new Paint();
			// The crop canvas has the mask's size, so the mask drawn at 0,0 later covers it
			// exactly.
			Bitmap finalBmp = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);		
			Canvas finalCanvas = new Canvas(finalBmp);
			
			// The clip is lifted while drawing so the whole photo reaches the canvas, and restored
			// afterwards for on-screen display.
			RectF clipArea = studioImage.clipArea;
			studioImage.clipArea = null;	
						
			// Panning by the placeholder's pan moves the face box's corner to the canvas origin,
			// so the crop starts at the box; the opposite pan afterwards restores the on-screen
			// position.
			studioImage.pan(questionImage.getPan().x, questionImage.getPan().y);			
			studioImage.draw(finalCanvas);			
			studioImage.pan(-questionImage.getPan().x, -questionImage.getPan().y);
			
			studioImage.clipArea = clipArea;
			
			// DST_IN keeps the photo only where the mask is opaque, leaving a face-shaped cut-out.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));							
			finalCanvas.drawBitmap(maskBitmap, 0, 0, paint);
			
			// The crop is resized to 244/570 by 306/730 of the chibi panel; a 620 by 794 panel
			// gives 265 by 332 pixels.
			finalBmp = Bitmap.createScaledBitmap(finalBmp, layoutWidth * 244 / 570, layoutHeight * 306 / 730, false);
			
			faceImage.setImageBitmap(finalBmp);
			updateFaceTransform();
			
			slidePickerOut();
			slideEditRightIn();
		}else if(stage == 2){//Go to final							
			stage = 3;			
						
			// Drawing uses dest (the panel size) as the source rectangle and source (597 by 767)
			// as the target, so the whole panel capture is scaled into the full export bitmap.
			Rect source = new Rect(0, 0, 597, 767);
			Rect dest = new Rect(0, 0, layoutWidth, layoutHeight);
			
			Bitmap finalBmp = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888);		
			Canvas finalCanvas = new Canvas(finalBmp);
			chibiPanel.draw(finalCanvas);
			Canvas cFinal = new Canvas(finalBitmap);
			cFinal.drawBitmap(finalBmp, dest, source, new Paint());
			// The screen-size capture is only an intermediate and is released once copied into
			// finalBitmap.
			finalBmp.recycle();
			finalView.setImageBitmap(finalBitmap);
			
			slideEditRightOut();
			slideExportRightIn();
		}else{
			// readyToExit makes onBackPressed finish instead of stepping back.
			readyToExit = true;
			onBackPressed();
		}
	}
	
	/**
	 * Steps back one stage; from 2 to 1 it also restores the picker and resets the face
	 * adjustments, and in stage 1 it leaves through onBackPressed.
	 */
	final void goBack(){		
		if(stage == 3){//Go back to edit
			stage = 2;
			slideEditLeftIn();
			slideExportLeftOut();
		}else if(stage == 2){//Go back to picker			
			stage = 1;
			
			// All four adjustments return to 50, the value applyColorFilter treats as neutral.
			hue = 50;
			saturation = 50;
			brightness = 50;
			contrast = 50;			
		
			// The slider is reset with events suppressed so this setProgress does not run
			// applyColorFilter.
			suppressSeekEvents = true;
			adjustSeekBar.setProgress(50);
			suppressSeekEvents = false;
			
			// Next is disabled again until showEditMode runs.
			nextButton.setEnabled(false);
			setNextAlpha(125);
			
			questionImage.setVisibility(View.VISIBLE);
			
			pickButtonsPanel.setVisibility(View.VISIBLE);						
			
			titleView.setText(getResources().getString(AppSettings.getIDString("STR_CHOOSESOURCE")));	
			
			slidePickerIn();
			slideEditLeftOut();
		}else{
			onBackPressed();
		}
	}
	
	/**
	 * Hands the export bitmap to FBMain through its static field and asks it to post; FBMain runs
	 * as its own activity.
	 */
	final void shareFacebook(){						
		Bundle params = new Bundle();
        params.putString("op", "post");        
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, FBMain.class);
	    FBMain.photoToUpload = finalBitmap;
	    FBMain.isKindle = AppSettings.isKindle;
	    i.putExtras(params);
	    startActivity(i);
	}
	
	/**
	 * Writes the export as a quality-100 JPEG to twitter.jpg in AppSettings.dataRoot and passes
	 * the File to TwitterActivity; a failure opening or writing the file shows a short error
	 * toast.
	 */
	final void shareTwitter(){
		File file = new File(AppSettings.dataRoot, "twitter.jpg");			
    	try {
    	    FileOutputStream outStream = new FileOutputStream(file);
    	 	finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
    	 	outStream.close();
    	 	Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, TwitterActivity.class);
    	 	i.putExtra("file", file);
    	 	startActivity(i);
    	}catch (FileNotFoundException e) {
    	 	Toast.makeText(this, getResources().getString(AppSettings.getIDString("STR_TWITTER_ERROR")), Toast.LENGTH_SHORT).show();
    	}catch (IOException e) {
    	 	Toast.makeText(this, getResources().getString(AppSettings.getIDString("STR_TWITTER_ERROR")), Toast.LENGTH_SHORT).show();
    	}    
	}
	
	/**
	 * Saves the export as a quality-100 JPEG named with the current millisecond time, in a
	 * ChibiMachine folder on external storage when it is mounted or in the app's files folder
	 * otherwise, then asks the media scanner to index it and shows a result dialog.
	 */
	final void saveImage(){
		File storageDir = getFilesDir();
		String state = Environment.getExternalStorageState();
	    
	    // The folder is created on first use; mkdir creates only the last directory level.
	    if(Environment.MEDIA_MOUNTED.equals(state)) {	    	
	    	storageDir = new File(Environment.getExternalStorageDirectory() + "/ChibiMachine");
	        if(!storageDir.exists()) {
	            storageDir.mkdir();	            
	        }	        
	    }
		try{
			File mediaFile = new File(storageDir, "chibi" + System.currentTimeMillis() + ".jpg");
			// Without mounted external storage the file goes to internal storage and is made
			// readable by other apps, through setReadable on Gingerbread and later or
			// MODE_WORLD_READABLE before.
			if(!Environment.MEDIA_MOUNTED.equals(state)) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
					mediaFile.createNewFile();
					mediaFile.setReadable(true, false);				
					FileOutputStream outStream = new FileOutputStream(mediaFile);
					finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.close();
				}else{
					OutputStream fOut = openFileOutput("chibi" + System.currentTimeMillis() + ".jpg", Context.MODE_WORLD_READABLE);
					finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
				}									
			}else{
				FileOutputStream outStream = new FileOutputStream(mediaFile);
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.close();
			}									
											
			// Before Froyo a media-mounted broadcast triggers scanning; later versions scan the
			// single file through MediaScannerConnection.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(mediaFile.getAbsolutePath())));
			}else{				
				MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] {mediaFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener(){				    
				    public void onScanCompleted(String path, Uri uri) {				       
				    }
				 });
			}						
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(AppSettings.getIDString("STR_MSG_SAVE_OK_TITLE")))
		       .setMessage(getResources().getString(AppSettings.getIDString("STR_MSG_SAVE_OK")))
		       .setCancelable(false)
		       .setPositiveButton(getResources().getString(AppSettings.getIDString("STR_OK")), new DialogInterface.OnClickListener() {					
				
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
					}
		       });	
			// Dialogs are only shown while the activity is not finishing, since a dialog needs a
			// live window.
			if(!isFinishing()){
				AlertDialog alert = builder.create();
				alert.show();
			}
		}catch(Exception e){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(AppSettings.getIDString("STR_MSG_SAVE_ERR_TITLE")))
		       .setMessage(getResources().getString(AppSettings.getIDString("STR_MSG_SAVE_ERR")))
		       .setCancelable(false)
		       .setPositiveButton(getResources().getString(AppSettings.getIDString("STR_OK")), new DialogInterface.OnClickListener() {					
				
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
					}
		       });
			if(!isFinishing()){
				AlertDialog alert = builder.create();
				alert.show();
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the export to mail.jpg at the external storage root and offers it through ACTION_SEND
	 * with a subject and body text; a missing handler and a write failure both show the same
	 * failure toast.
	 */
	final void shareEmail(){			
    	try{
			File myDir = new File(Environment.getExternalStorageDirectory().toString());
    		File file = new File (myDir, "mail.jpg");    			
	    	FileOutputStream outStream = new FileOutputStream(file);			
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/jpeg");
			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(AppSettings.getIDString("STR_MSG_EMAIL_SUBJECT")));
			// Kindle devices get a separate body text string.
			if(AppSettings.isKindle){				
				i.putExtra(Intent.EXTRA_TEXT, getResources().getString(AppSettings.getIDString("STR_MSG_EMAIL_MESSAGE_KINDLE")));
			}else{
				i.putExtra(Intent.EXTRA_TEXT, getResources().getString(AppSettings.getIDString("STR_MSG_EMAIL_MESSAGE")));		
			}
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); 

			// FLAG_ACTIVITY_CLEAR_TOP is set on the send intent.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			try{				
				startActivity(i);								
			}catch(ActivityNotFoundException exc){
				Toast.makeText(this, getResources().getString(AppSettings.getIDString("STR_MSG_EMAIL_FEEDBACK_FAILURE")), Toast.LENGTH_SHORT).show();
			}
    	}catch(Exception e){
    		Toast.makeText(this, getResources().getString(AppSettings.getIDString("STR_MSG_EMAIL_FEEDBACK_FAILURE")), Toast.LENGTH_SHORT).show();
		}		
    }
	
	/**
	 * Places the face for the current pose: poseIndex is 1-based, so pose 1 reads positions[0];
	 * the pose coordinates are in the 597 by 767 export space and are scaled to the panel, e.g.
	 * posX 300 on a 620 px panel gives about 311.
	 */
	private void updateFaceTransform(){		
		PositionsCoords p = character.positions.get(poseIndex-1);
	
		float x =  p.posX*layoutWidth/597;
		float y =  p.posY*layoutHeight/767;
	
		// The angle is converted to radians and straight back to degrees for rotateCenter, so the
		// face turns by the pose angle.
		float angle = (float) ((p.angle*Math.PI) / 180.0);
		
		// Resetting first makes the rotation and pans absolute rather than added to the previous
		// pose's transform.
		faceImage.reset();
		faceImage.rotateCenter((float) Math.toDegrees(angle));
		faceImage.pan(faceImage.getPan().x, faceImage.getPan().y);	
		faceImage.pan(-x, -y);		
	}
	
	/**
	 * Index of the selected layer tab; also the layer that applyOption re-renders and the swipe
	 * handlers change.
	 */
	int layerIndex = 0;
	/**
	 * Current pose as a 1-based number used in image file names, so the pose layer's variation 0
	 * is pose 1.
	 */
	int poseIndex = 0;
	/**
	 * Selected option in the bottom strip; -1 tells buildOptionMenu to use the layer's remembered
	 * currentViewOption.
	 */
	int optionIndex = -1;
	/**
	 * Selected variation of the hair or of a frames layer's lead option, used to pick
	 * hair-dependent image files.
	 */
	private int hairIndex = 0;
	/**
	 * Which face adjustment the slider controls: 0 brightness, 1 contrast, 2 saturation, 3 hue.
	 */
	private int faceIndex = 0;
	/**
	 * Current screen: 1 photo picker, 2 editor, 3 export.
	 */
	private int stage = 1;
	/**
	 * Face adjustment values set by the slider; 50 is neutral for each in applyColorFilter.
	 */
	private int brightness = 50;
	private int contrast = 50;
	private int saturation = 50;
	private int hue = 50;
	
	/**
	 * Clearing optionIndex makes buildOptionMenu restore the option the layer last showed.
	 */
	final void selectLayer(int layer){
		layerIndex = layer;
		optionIndex = -1;
		buildOptionMenu();
	}
	
	/**
	 * Remembers the option on the layer so returning to the tab reopens it, then refreshes the
	 * thumbnail strip and the option highlight.
	 */
	final void selectOption(int o){		
		optionIndex = o;
		character.layers.get(layerIndex).currentViewOption = o;		
		buildThumbnails();
		refreshOptionColors();		
	}	
		
	@SuppressLint("NewApi")
	final void applyOption(int layer, int option, int selected, boolean force){
		ChibiLayer l = character.layers.get(layer);			
			
		l.currentOption = option;
		ChibiLayerOption op = l.options.get(option);
		op.currentSelected = selected;
		
		// Layer 0 is treated as the pose layer; variation 2 sets poseIndex 3, which renderLayer
		// turns into 0003 in file names.
		if(layer == 0){
			poseIndex = selected + 1;			
		}
		
		if(l.name.equals("hair")){				
			hairIndex = selected;
		}			
		
		// With force the face is re-placed for a possibly new pose and the layer at layerIndex is
		// rendered; shakeCharacter passes false and renders once at the end.
		if(force){
			updateFaceTransform();				
			renderLayer(layerIndex);			
		}		
		
		// Thumbnails are matched by child position, so child i marks variation i.
		for(int i=0; i<subContent.getChildCount(); i++){
			LinearLayout thumbView = (LinearLayout)subContent.getChildAt(i);
			if(op.currentSelected == i){
				thumbView.findViewById(AppSettings.getID("m_thumb_s")).setVisibility(View.VISIBLE);
			}else{
				thumbView.findViewById(AppSettings.getID("m_thumb_s")).setVisibility(View.GONE);
			}
		}
		
		//Erase variations from all options
		if(l.type != null && !l.type.contains("frames")){
			for(int i=0; i<l.options.size(); i++){
				if(i != option) l.options.get(i).currentSelected = -1;
			}
		}
	}
	
	/**
	 * Shows the loading bar and applies the choice 100 ms later on the UI thread, which lets the
	 * bar become visible before the image work runs; renderLayer hides it again.
	 */
	private void scheduleOptionLoad(final int selected,final boolean force){		
		loadingBar.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
		     public void run() {		    	
		    	 applyOption(layerIndex,  optionIndex,  selected, force);
		     }
		}, 100);
	}	
	
	/**
	 * Label table from the character pack's en.xml, keyed by the label fields of layers and
	 * options.
	 */
	private HashMap<String, String> langStrings;
	
	@SuppressLint("NewApi")
	final void buildOptionMenu(){	
		ChibiLayer layer = character.layers.get(layerIndex);
		
		for(int i=0; i<topContent.getChildCount(); i++){			
			LinearLayout topView = (LinearLayout)topContent.getChildAt(i);			
			if(i == layerIndex){
				((TextView) topView.findViewById(AppSettings.getID("m_text"))).setTextColor(Color.WHITE);				
				topView.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.VISIBLE);
			}else{
				((TextView) topView.findViewById(AppSettings.getID("m_text"))).setTextColor(Color.parseColor("#bababa"));
				topView.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
			}						
		}	
		
		bottomContent.removeAllViews();		
		
		OnClickListener itemclick = new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Each option view's id is its option index, so the click selects that option.
				selectOption(v.getId());				
			}
		};
		
		// The face layer has no thumbnails: the sub strip is replaced by the slider, and the four
		// entries carry ids 0 to 3 matching faceIndex.
		if(layer.name.equals("face")){
			subScroll.setVisibility(View.GONE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			LinearLayout menu = (LinearLayout)   this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_text"), null);
			menu.setOnClickListener(itemclick);
			menu.setId(0); 	
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setText(getResources().getString(AppSettings.getIDString("STR_SLIDERBRIGHTNES")));
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTypeface(AppSettings.fontVolk);
			menu.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
			bottomContent.addView(menu);
			
			menu = (LinearLayout) this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_text"), null);
			menu.setOnClickListener(itemclick);
			menu.setId(1); 	
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setText(getResources().getString(AppSettings.getIDString("STR_SLIDERCONTRAST")));
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTypeface(AppSettings.fontVolk);
			menu.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
			bottomContent.addView(menu);		
			
			menu = (LinearLayout)  this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_text"), null);
			menu.setOnClickListener(itemclick);
			menu.setId(2); 	
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setText(getResources().getString(AppSettings.getIDString("STR_SLIDERSATURATION")));
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTypeface(AppSettings.fontVolk);
			menu.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
			bottomContent.addView(menu);
			
			menu = (LinearLayout)  this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_text"), null);
			menu.setOnClickListener(itemclick);
			menu.setId(3); 	
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setText(getResources().getString(AppSettings.getIDString("STR_SLIDERHUE")));
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTypeface(AppSettings.fontVolk);
			menu.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
			menu.findViewById(AppSettings.getID("m_right")).setVisibility(View.GONE);			
			bottomContent.addView(menu);
			
			// The face menu opens with its first entry highlighted.
			optionIndex = 0;	
			
		}else{				
			subScroll.setVisibility(View.VISIBLE);
			adjustSeekBar.setVisibility(View.GONE);
			for(int i=0; i<layer.options.size(); i++){
				ChibiLayerOption option = layer.options.get(i);				
				
				LinearLayout menu =  (LinearLayout) this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_text"), null);
				menu.setOnClickListener(itemclick);
				menu.setId(i);				
				((TextView) menu.findViewById(AppSettings.getID("m_text"))).setText(langStrings.get(option.label));
				((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTypeface(AppSettings.fontVolk);
				menu.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
				bottomContent.addView(menu);	
				
				// The last entry hides its m_right view.
				if(i == layer.options.size()-1){
					menu.findViewById(AppSettings.getID("m_right")).setVisibility(View.GONE);
				}
			}
			if(optionIndex == -1) optionIndex = layer.currentViewOption;
		}	
		
		// measure(0, 0) measures the strip without limits to get its natural width; a scroll view
		// width of 0 means it has not been laid out yet, and then the arrows stay hidden.
		bottomContent.measure(0, 0);
		if(bottomContent.getMeasuredWidth() > bottomScroll.getWidth() && bottomScroll.getWidth() != 0){
			bottomLeftArrow.setVisibility(View.VISIBLE);
			bottomRightArrow.setVisibility(View.VISIBLE);			
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomContent.getLayoutParams();
			layoutParams.gravity = Gravity.NO_GRAVITY;			
			// Called with position 0 so the arrows start with the left one disabled.
			onScroll(bottomScroll, 0, 0);
		}else{
			bottomLeftArrow.setVisibility(View.GONE);
			bottomRightArrow.setVisibility(View.GONE);
			
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomContent.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;			
		}
		
		refreshOptionColors();
		
		buildThumbnails();
	}
	
	/**
	 * Colours the selected option white and the rest grey, matching by child position.
	 */
	private void refreshOptionColors(){
		for(int i=0; i<bottomContent.getChildCount(); i++){
			LinearLayout menuView = (LinearLayout) bottomContent.getChildAt(i);
			if(i == optionIndex){
				((TextView) menuView.findViewById(AppSettings.getID("m_text"))).setTextColor(Color.WHITE);
			}else{
				((TextView) menuView.findViewById(AppSettings.getID("m_text"))).setTextColor(Color.parseColor("#bababa"));
			}
		}
	}
		
	/**
	 * Set around programmatic slider changes so the slider listener ignores them.
	 */
	boolean suppressSeekEvents = false;
	
	/**
	 * For the face layer, moves the slider to the stored value of the selected adjustment;
	 * otherwise fills the sub strip with one thumbnail per variation of the selected option and
	 * marks the current one.
	 */
	private void buildThumbnails(){
		ChibiLayer layer = character.layers.get(layerIndex);
		
		if(layer.name.equals("face")){
			faceIndex = layer.currentViewOption;			
			suppressSeekEvents = true;
			if(faceIndex == 0){
				adjustSeekBar.setProgress(brightness);
			}else if(faceIndex == 1){				
				adjustSeekBar.setProgress(contrast);
			}else if(faceIndex == 2){				
				adjustSeekBar.setProgress(saturation);
			}else if(faceIndex == 3){				
				adjustSeekBar.setProgress(hue);
			}
			suppressSeekEvents = false;
			
			subLeftArrow.setVisibility(View.GONE);
			subRightArrow.setVisibility(View.GONE);
		}else{
			ChibiLayerOption option = layer.options.get(optionIndex);
					
			subContent.removeAllViews();
			ArrayList<String> thumbs = new ArrayList<String>();
			// Options of type 1 and 3 show image thumbnails from tnsrc; type 2 shows colour
			// swatches from the color list.
			if(option.optionType == 1) thumbs = option.tnsrc;
			else if(option.optionType == 3) thumbs = option.tnsrc;			
			else if(option.optionType == 2) thumbs = option.color;			
			OnClickListener itemclick = new OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Thumbnail ids are variation indexes, so a tap loads that variation and
					// re-renders.
					scheduleOptionLoad(v.getId(), true);
				}
			};
			for(int i=0; i<thumbs.size(); i++){
				LinearLayout menuThumb = (LinearLayout)   this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_pic"), null);
				menuThumb.setId(i);
				menuThumb.setOnClickListener(itemclick);
				
				if(option.optionType == 2){
					// The colour code is used from its third character on, after a "#" is added,
					// for Color.parseColor.
					menuThumb.findViewById(AppSettings.getID("m_pic")).setBackgroundColor(Color.parseColor("#"+thumbs.get(i).substring(2)));
				}else{
					((ImageView) menuThumb.findViewById(AppSettings.getID("m_pic"))).setImageBitmap(PacksUtils.getImage(character.version, character.name, thumbs.get(i)));
				}
				subContent.addView(menuThumb);
				
				if(option.currentSelected == i){
					menuThumb.findViewById(AppSettings.getID("m_thumb_s")).setVisibility(View.VISIBLE);
				}else{
					menuThumb.findViewById(AppSettings.getID("m_thumb_s")).setVisibility(View.GONE);
				}
			}			
			
			subContent.measure(0, 0);
			// Arrows appear only when the thumbnails are wider than the laid-out strip; the strip
			// is then left-aligned so scrolling starts at its first item.
			if(subContent.getMeasuredWidth() > subScroll.getWidth() && subScroll.getWidth() != 0){
				subLeftArrow.setVisibility(View.VISIBLE);
				subRightArrow.setVisibility(View.VISIBLE);				
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subContent.getLayoutParams();
				layoutParams.gravity = Gravity.LEFT;			
				onScroll(subScroll, 0, 0);
			}else{
				subLeftArrow.setVisibility(View.GONE);
				subRightArrow.setVisibility(View.GONE);
				
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subContent.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER;					
			}
		}
	}
	
	/**
	 * Adds one tab per layer with the layer index as its view id; a tap selects that layer and
	 * switches the title to the choose-things text.
	 */
	final void buildLayerTabs(){
		OnClickListener itemclick = new OnClickListener() {				
			@Override
			public void onClick(View v) {
				selectLayer(v.getId());
				titleView.setText(getResources().getString(AppSettings.getIDString("STR_CHOOSENTHINGS")));
			}
		};
		
		for(int i=0; i<character.layers.size(); i++){
			ChibiLayer layer = character.layers.get(i);
			LinearLayout menu = (LinearLayout)  this.getLayoutInflater().inflate(AppSettings.getIDLayout("menu_text"), null);
			menu.setOnClickListener(itemclick);
			menu.setId(i);
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setText(langStrings.get(layer.label));
			((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTypeface(AppSettings.fontVolk);
			// At build time tab 0 is the highlighted one with its arrow visible, matching the
			// selectLayer(0) in onCreate.
			if(i == 0){
				((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTextColor(Color.WHITE);				
			}else{
				((TextView) menu.findViewById(AppSettings.getID("m_text"))).setTextColor(Color.parseColor("#bababa"));
			}		
			
			if(i > 0){
				menu.findViewById(AppSettings.getID("m_arrow")).setVisibility(View.GONE);
			}
			
			topContent.addView(menu);
			
			if(i == character.layers.size()-1){
				menu.findViewById(AppSettings.getID("m_right")).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Resets every layer to its defaults, creates the image views that renderLayer fills, and
	 * renders the whole character once.
	 */
	final void initLayers(){	
		// Layers listed before the face layer belong to the head panel and those after it to the
		// body panel.
		boolean head = true;
		
		for(int i=0; i<character.layers.size(); i++){				
			ChibiLayer l = character.layers.get(i);
						
			// Each layer reopens on its first option unless the frames handling below picks
			// another.
			l.currentViewOption = 0;			
			
			if(l.name.equals("face")){
				head = false;
				continue;
			}
			
			l.isHead = head;
			
			// The pose and background layers draw into bodyVolumeView and backgroundView, so they
			// get no view of their own.
			if(l.name.equals("poses") || l.name.equals("background") || l.name.equals("face")){
								
			}else{
				// Frames layers also get a volume view in the head panel; the layer view added
				// next at index 0 pushes it up one place, so the volume is drawn above the layer.
				if(l.type.contains("frames")){
					ImageView volumeView = new ImageView(this);
					volumeView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));									
					layerViews.put(l.name+"volume", volumeView);					
					headPanel.addView(volumeView, 0);
				}
				
				ImageView layerView = new ImageView(this);
				layerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));				
				layerViews.put(l.name, layerView);			
				
				if(head){
					// Inserting at index 0 puts each later layer beneath the ones already added.
					headPanel.addView(layerView, 0);
				}else{
					bodyPanel.addView(layerView, 0);
				}															
			}			
			
			for(int j=0; j<l.options.size(); j++){
				ChibiLayerOption option = l.options.get(j);
				
				// The pose option takes the layer's default as its variation, and a default of 0
				// still means pose 1 because poses are 1-based.
				if(l.name.equals("poses")){
					option.currentSelected = l.defaultValue;
					poseIndex = l.defaultValue;
					if(poseIndex == 0) poseIndex = 1;					
					l.currentOption = 0;
				}else{
					// Frames layers have no single current option; the option shown first is the
					// last one of type 1.
					if(l.type.contains("frames")){
						l.currentOption = -1;
						if(option.optionType == 1)
							l.currentViewOption = j;
					}else{
						// Other layers make the last option with a default their current option.
						if(option.defaultOption > 0 || option.defaultOptionStr != null){
							l.currentOption = j;
						}
					}
				}
				
				// For colour options the default is looked up by its colour string; if it is
				// missing, the first colour is used.
				if(option.optionType == 2){
					option.currentSelected = -1;
					for(int k=0; k<option.color.size(); k++){
						if(option.color.get(k).equals(option.defaultOptionStr)){
							option.currentSelected = k;
							break;
						}						
					}
					if(option.currentSelected  < 0) option.currentSelected = 0;
				}else{
					// Other defaults are 1-based, so default 3 selects variation 2 and default 0
					// gives -1, no selection.
					option.currentSelected = option.defaultOption-1;
				}
			}									
		}		
		// Rendering layer 0 renders the pose and every layer between the first and the last; the
		// last layer is outside that loop and is rendered separately.
		renderLayer(0);
		renderLayer(character.layers.size()-1);
	}
	
	/**
	 * Layer image views keyed by layer name, with frames layers also keyed by name plus "volume".
	 */
	private HashMap<String, ImageView> layerViews = new HashMap<String, ImageView>();
		
	/**
	 * True while the pose branch re-renders all layers, so frames layers do not start their own
	 * re-render of the layers after them; reset at the end of the general branch.
	 */
	private boolean rendering = false;		
	/**
	 * Builds the picture of one layer from pack images for the current pose and selections and
	 * sets it on the layer's view; the pose and frames branches also re-render later layers.
	 */
	final void renderLayer(int layer){
		ChibiLayer l = character.layers.get(layer);
		
		if(l.name.equals("face")){			
			
		}else{		
			ChibiLayerOption o = null;
			// Only non-frames layers have one current option to read.
			if(l.type != null && !l.type.contains("frames")) o = l.options.get(l.currentOption);
		
			if(l.name.equals("poses")){			
				// Pose 3 loads "volumebody0003.png"; if the pack has no such file, the layer
				// instance is used in the name instead.
				Bitmap bodyVolume = PacksUtils.getImage(character.version, character.name, String.format("volumebody%04d.png", poseIndex));
				if(bodyVolume == null){
					bodyVolume = PacksUtils.getImage(character.version, character.name, String.format("volume%s%04d.png", l.instance, poseIndex));
				}
				
				bodyVolumeView.setImageBitmap(bodyVolume);
				
				MyLog.d("CHIBIMACHINE", "poses");
				
				rendering = true;
				// Layers 1 to size-2 are re-rendered because their file names depend on the pose;
				// the first and last layers are left out.
				for(int i=1; i<character.layers.size()-1; i++){
					renderLayer(i);
				}
			}else if(l.type.contains("frames")){		
				if(l.extra == null) l.extra = "";
								
				int selected = 0;
				String image;
				// In a frames layer the type-1 option chooses the frame number for the options
				// after it; options before it use frame 1.
				for(int i=0; i<l.options.size(); i++){					
					ChibiLayerOption op = l.options.get(i);
					if(op.optionType == 1){
						selected = op.currentSelected;
						// With variation 1 selected and pose 3, the volume file is "volume", the
						// instance, then "20003.png".
						Bitmap volume = PacksUtils.getImage(character.version, character.name, String.format("volume%s%d%04d.png", l.instance, selected + 1, poseIndex));							
						
						ImageView volumeView = layerViews.get(l.name+"volume");
						volumeView.setImageBitmap(volume);						
						
					}else{
						if(l.extra == null) l.extra = "";
						
						// An image named with the layer's extra text is preferred; without it in
						// the pack the plain instance name is used.
						image = String.format("%s%s_%d%04d.png", l.instance, l.extra, selected + 1, poseIndex);
						if(!PacksUtils.checkExists(character.version, character.name, image)){
							image = String.format("%s%d%04d.png", l.instance, selected + 1, poseIndex);
						}
						MyLog.d("CHIBIMACHINE", image);
						
						// Type 3 fills the frame's shape with a texture image, other types fill it
						// with the selected colour.
						if(op.optionType == 3){
							Bitmap s = PacksUtils.getImage(character.version, character.name, image);							
							if(s == null){
								layerViews.get(l.name).setImageBitmap(null);
							}else{
								Bitmap t = PacksUtils.getImage(character.version, character.name, op.src.get(op.currentSelected));
								// The view is emptied before the new bitmap is set, then the
								// source bitmaps are recycled.
								layerViews.get(l.name).setImageBitmap(null);								
								layerViews.get(l.name).setImageBitmap(maskImage(t, s));
								t.recycle();
								s.recycle();
							}
						}else{
							Bitmap input = PacksUtils.getImage(character.version, character.name, image);
							if(input == null){
								layerViews.get(l.name).setImageBitmap(null);
							}else{								
								layerViews.get(l.name).setImageBitmap(null);
								layerViews.get(l.name).setImageBitmap(tintImage(op.color.get(op.currentSelected), input)); 
								input.recycle();
							}
						}
					}
				}
				// The frame number becomes hairIndex so later layers pick matching hair-dependent
				// files.
				hairIndex = selected;
				MyLog.d("CHIBIMACHINE", l.name);
				// A frames change outside the pose re-render updates the layers after it, up to
				// the one before the last, since they may use hairIndex.
				if(!rendering){
					for(int i=layer+1; i<character.layers.size()-1; i++){
						renderLayer(i);
					}
				}
			}else if(l.name.equals("background")){
				// A type-3 background shows an image; otherwise the image is removed and the
				// view's background colour shows instead.
				if(o.optionType == 3){
					backgroundView.setImageBitmap(PacksUtils.getImage(character.version, character.name, o.src.get(o.currentSelected)));
				}else{
					backgroundView.setImageBitmap(null);
					backgroundView.setBackgroundColor(Color.parseColor("#"+o.color.get(o.currentSelected).substring(2)));
				}				
				MyLog.d("CHIBIMACHINE", "background");
			}else if(l.name.equals("symbols")){
				// Symbols use the file of the instance, the selected variation plus one and the
				// pose number.
				layerViews.get(l.name).setImageBitmap(PacksUtils.getImage(character.version, character.name, String.format("%s%d%04d.png", l.instance, o.currentSelected + 1, poseIndex)));
				MyLog.d("CHIBIMACHINE", "symbols");
			}else if(l.name.equals("skin")){
				// Skin uses a pose-only file when the pack has one, else the file matching the
				// current hair variation, tinted with the selected colour.
				Bitmap input = PacksUtils.getImage(character.version, character.name, String.format("%s%04d.png", l.instance, poseIndex));
				if(input == null){
					input = PacksUtils.getImage(character.version, character.name, String.format("%s%d%04d.png", l.instance, hairIndex + 1, poseIndex));
				}
				layerViews.get(l.name).setImageBitmap(null);
				if(input != null){
					layerViews.get(l.name).setImageBitmap(tintImage(o.color.get(o.currentSelected), input));
					input.recycle();
				}
				MyLog.d("CHIBIMACHINE", l.name);
			}else{			
				if(l.extra == null) l.extra = "";
				
				String image;
				// Body layers try the name with extra text and fall back to the plain instance
				// name.
				if(!l.isHead){
					image = String.format("%s%s_%04d.png", l.instance, l.extra, poseIndex);
					if(!PacksUtils.checkExists(character.version, character.name, image)){
						image = String.format("%s%04d.png", l.instance, poseIndex);
					}
				}else{
					// Head layers try four names in turn: with extra then plain, each first
					// without and then with the hair number; hairIndex 2 at pose 3 adds
					// "30003.png" instead of "0003.png".
					String extraPrefix = String.format("%s%s_", l.instance, l.extra);				
					image = extraPrefix + String.format("%04d.png", poseIndex);
					if(!PacksUtils.checkExists(character.version, character.name, image)){
						image = extraPrefix + String.format("%d%04d.png", hairIndex + 1, poseIndex);
					}
					if(!PacksUtils.checkExists(character.version, character.name, image)){
						String instancePrefix = String.format("%s", l.instance);
						image = instancePrefix + String.format("%04d.png", poseIndex);					
						if(!PacksUtils.checkExists(character.version, character.name, image)){					
							image = instancePrefix + String.format("%d%04d.png", hairIndex + 1, poseIndex);
						}						
					}
					MyLog.d("CHIBIMACHINE", image);
				}
								
				if(o.optionType == 3){
					Bitmap s = PacksUtils.getImage(character.version, character.name, image);
					if(s == null){
						layerViews.get(l.name).setImageBitmap(null);
					}else{
						Bitmap t = PacksUtils.getImage(character.version, character.name, o.src.get(o.currentSelected));
						layerViews.get(l.name).setImageBitmap(null);
						layerViews.get(l.name).setImageBitmap(maskImage(t, s));
						s.recycle();
						t.recycle();
					}
				}else{
					Bitmap input = PacksUtils.getImage(character.version, character.name, image);
					if(input == null){
						layerViews.get(l.name).setImageBitmap(null);
					}else{
						layerViews.get(l.name).setImageBitmap(null);
						layerViews.get(l.name).setImageBitmap(tintImage(o.color.get(o.currentSelected), input));
						input.recycle();
					}
				}									
				MyLog.d("CHIBIMACHINE", l.name);
				// Cleared after every layer rendered through this branch.
				rendering = false;
			}				
			// Every branch except the face layer ends here, so the loading bar from
			// scheduleOptionLoad is hidden once the layer is drawn.
			loadingBar.setVisibility(View.GONE);
		}	
	}	
	
	/**
	 * Shows the shaking panel, the shake tip after 200 ms and the random change after 1000 ms;
	 * while shaking is set further calls do nothing.
	 */
	final void showShake(){
		if(!shaking){
			shakingPanel.setVisibility(View.VISIBLE);			
			shaking = true;
			
			new Handler().postDelayed(new Runnable() {
			     public void run() {		    	 	
			    	 showShakeTip();
			     }
			}, 200);
			new Handler().postDelayed(new Runnable() {
			     public void run() {
			    	 shakeCharacter();
			     }
			}, 1000);
		}
	}
	
	/**
	 * Picks another variation at random for every layer's option (one option of a layer that
	 * shows one, all of a frames layer), renders the whole character again and ends the shake.
	 */
	final void shakeCharacter(){
		// A fresh Random is created on each shake.
		Random random = new Random();
		// The visible tab is remembered so the menus can be rebuilt for it once the loop has
		// changed layerIndex.
		int shownLayer = layerIndex;
		for(int i=0; i<character.layers.size(); i++){
			ChibiLayer l = character.layers.get(i);
			// The face layer has no variations and a layer without options has nothing to pick.
			if(l.name.equals("face") || l.options.isEmpty()) continue;
			boolean frames = l.type != null && l.type.contains("frames");
			// A frames layer changes every option; other layers change one option chosen at
			// random.
			int first = frames ? 0 : random.nextInt(l.options.size());
			int last = frames ? l.options.size() - 1 : first;
			for(int j=first; j<=last; j++){
				ChibiLayerOption o = l.options.get(j);
				int count = o.optionType == 1 ? o.tnsrc.size() : (o.optionType == 3 ? o.src.size() : o.color.size());
				// With one variation or none there is no other choice, and nextInt(0) would throw.
				if(count > 1){
					layerIndex = i;
					// Adding 1 to count-1 steps to the current variation skips it: with 4
					// variations and variation 1 selected the result is 2, 3 or 0.
					applyOption(i, j, (o.currentSelected + 1 + random.nextInt(count - 1)) % count, false);
				}
			}
		}
		// The whole character is re-rendered once after all choices are made, through the pose
		// layer and then the last layer.
		updateFaceTransform();
		renderLayer(0);
		renderLayer(character.layers.size()-1);
		// Rebuilding the menus for the remembered tab moves the thumbnail markers to the new
		// choices.
		selectLayer(shownLayer);
		
		hideShakeTipFast();
		shakingPanel.setVisibility(View.GONE);
		shaking = false;
	}
			
	/**
	 * Fills a new bitmap with the colour, then DST_IN keeps the colour only where s is opaque,
	 * giving s's shape in a flat colour; s is left untouched for the caller to recycle.
	 */
	private Bitmap tintImage(String  color, Bitmap s) {				
		Bitmap result  = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);		    		    
	    Canvas finalCanvas = new Canvas(result);
	    finalCanvas.drawColor(Color.parseColor("#"+color.substring(2)));
	    
	    Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));		
		finalCanvas.drawBitmap(s, 0f, 0f, paint);
		
	    return result;			
	}
	
	/**
	 * Stretches the texture s to the mask's size, then DST_IN keeps it only where the mask is
	 * opaque; both inputs are left for the caller to recycle.
	 */
	private Bitmap maskImage(Bitmap s, Bitmap mask){
		Bitmap result =  Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);		    
	    Canvas finalCanvas = new Canvas(result);
	    
	    Paint paint = new Paint();	    
		finalCanvas.drawBitmap(s, null, new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));		
		finalCanvas.drawBitmap(mask, 0f, 0f, paint);
		
		return result;
	}
	
	/**
	 * Switches stage 1 to framing: enables Next at full opacity and swaps the placeholder for the
	 * photo.
	 */
	final void showEditMode(){
		titleView.setText(getResources().getString(AppSettings.getIDString("STR_EDITPHOTO")));
		nextButton.setEnabled(true);
		setNextAlpha(255);
		questionImage.setVisibility(View.GONE);
		studioImage.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Alpha 125 dims the Next button and its text for the disabled state; any other value shows
	 * them normally. setImageAlpha exists from Jelly Bean on, older versions use setAlpha.
	 */
	private void setNextAlpha(int a){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) nextButton.setImageAlpha(a);
		else nextButton.setAlpha(a);			
		if(a == 125){
			((TextView) findViewById(AppSettings.getID("next_text"))).setTextColor(Color.parseColor("#774F6056"));
		}else{
			((TextView) findViewById(AppSettings.getID("next_text"))).setTextColor(Color.parseColor("#4F6056"));
		}
	}
	
	@SuppressLint("NewApi")
	final void applyColorFilter(int value){
		if(faceImage == null) return;
		
		ColorMatrix matrix = new ColorMatrix();					
				
		float brightness2;
		float saturation2;
		float contrast2;
		float hue2;
		
		// 9999 re-applies the stored values without changing any of them
		if(value != 9999){
			if(faceIndex == 0){
				brightness = value;												
			}else if(faceIndex == 1){
				contrast = value;							
			}else if(faceIndex == 2){				
				saturation = value;							
			}else if(faceIndex == 3){				
				hue = value;							
			}
		}
		
		// At 50 each value is neutral: brightness offset 0, contrast factor 1, saturation 1.
		// Brightness 70 adds 20 to each colour channel and contrast 75 multiplies them by 1.5.
		brightness2 = brightness - 50;
		contrast2 =  (((float)contrast) * 1f) / 50f; 
		saturation2 =   (((float)saturation) * 2f) / 100f;
		// Integer arithmetic maps hue to degrees: 75 gives 25 * 360 / 100 = 90, and 51 gives 3.
		hue2 =  (hue - 50) * 360 / 100;
				
		matrix.setSaturation(saturation2);			
		
		float[] m = matrix.getArray();			
		float c = contrast2;
		float b = brightness2;
		// Scales the red, green and blue rows by the contrast factor and adds the brightness to
		// their offsets; the alpha row is kept.
		matrix.set(new float[] { c*m[0], c*m[1], c*m[2], c*m[3], b+c*m[4], 
				 c*m[5], c*m[6], c*m[7], c*m[8], b+c*m[9],
				 c*m[10], c*m[11], c*m[12], c*m[13], b+c*m[14],
				 m[15], m[16], m[17], m[18], m[19]});
								
	    // The angle is clamped to -180..180 degrees before conversion to radians, so 90 degrees
	    // becomes pi/2.
	    hue2 = cleanValue(hue2, 180f) / 180f * (float) Math.PI;
		float a1, a2, a3;
		float cosVal = (float) Math.cos(hue2);
		float sinVal = (float) Math.sin(hue2);
		// Hue rotation around the luminance axis with luminance weights 0.213, 0.715 and 0.072; at
		// angle 0 the matrix is the identity.
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;			
		a1 = lumR + cosVal * (1 - lumR) + sinVal * (-lumR);
		a2 = lumG + cosVal * (-lumG) + sinVal * (-lumG);
		a3 = lumB + cosVal *  (-lumB) + sinVal * (1 - lumB);
		float b1 = lumR + cosVal * (-lumR) + sinVal * (0.143f);
		float b2 = lumG + cosVal * (1 - lumG) + sinVal * (0.140f);
		float b3 = lumB + cosVal * (-lumB) + sinVal * (-0.283f);
		float c1 = lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR));
		float c2 = lumG + cosVal * (-lumG) + sinVal * (lumG);
		float c3 = lumB + cosVal * (1 - lumB) + sinVal * (lumB);
			 
		float[] mat = new float[] {
			      a1, a2, a3, 0, 0,
			      b1, b2, b3, 0, 0,
			      c1, c2, c3, 0, 0,
			      0f, 0f, 0f, 1f, 0f,
			      0f, 0f, 0f, 0f, 1f
		};
			 
		ColorMatrix cmat = new ColorMatrix(mat);
		// postConcat applies the hue rotation after the saturation, contrast and brightness steps.
		matrix.postConcat(cmat);
					
		faceImage.setColorFilter(new ColorMatrixColorFilter(matrix));			
	}
	
	/**
	 * Clamps value to -limit..limit.
	 */
	protected float cleanValue(float value, final float limit) {              
	        return Math.min(limit, Math.max(-limit, value));
    }

	/**
	 * Enables or disables a strip's arrows from its scroll position; the strip is identified by
	 * which scroll view reports.
	 */
	@Override
	public void onScroll(HorizontalScrollView scrollView, int scrollX, int scrollY) {
		
		LinearLayout scrollContent;
		ImageView leftArrow;
		ImageView rightArrow;
		
		if(scrollView == topScroll){			
			scrollContent = topContent;
			leftArrow = topLeftArrow;
			rightArrow = topRightArrow;
		}else if(scrollView == bottomScroll){			
			scrollContent = bottomContent;
			leftArrow = bottomLeftArrow;
			rightArrow = bottomRightArrow;
		}else{
			scrollContent = subContent;
			leftArrow = subLeftArrow;
			rightArrow = subRightArrow;
		}		
				
		// Arrows change only when the content is wider than the view; with content 900 and view
		// 600 the left arrow is off at 0 and the right one off from 300.
		if(scrollContent.getWidth() > scrollView.getWidth()){		
			if(scrollX <= (0)){
				leftArrow.setEnabled(false);
			}else{
				leftArrow.setEnabled(true);
			}
			if(scrollX >= (scrollContent.getWidth() - scrollView.getWidth())){
				rightArrow.setEnabled(false);
			}else{
				rightArrow.setEnabled(true);
			}
		}
	}
	
	/**
	 * Shows the swipe tip on the first three calls, counted in the "chibiPrefs" preferences,
	 * sizing both tip views to the chibi panel's width 60 dp from the top.
	 */
	final void showSwipeTip(){
		SharedPreferences sharedPreferences = getSharedPreferences("chibiPrefs", Context.MODE_PRIVATE);
		int tipsView = sharedPreferences.getInt("tipsView", 0);		
		if(tipsView < 3){
			tipsView++;
			SharedPreferences.Editor editor  = sharedPreferences.edit();
			editor.putInt("tipsView", tipsView);
			editor.commit();
			
			float density = getResources().getDisplayMetrics().density;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeTipView.getLayoutParams();
			int containerWidth = AppSettings.screenWidth - (int) (50f*density);
			params.width = containerWidth;
			params.topMargin = (int) (60f*density);
			params.leftMargin = (AppSettings.screenWidth - params.width) / 2;
			swipeTipView.setLayoutParams(params);
			shakeTipView.setLayoutParams(params);
			tipsPanel.setVisibility(View.VISIBLE);
			swipeTipView.setVisibility(View.VISIBLE);
			Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("grow"));
			bar.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationEnd(Animation animation) {
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationStart(Animation animation) {			    	
			    }
			});
			swipeTipView.startAnimation(bar);
		}
	}


	@Override
	public void onUpSwipe(View view) {	
	}

	/**
	 * Steps the current option to the previous variation, wrapping from the first (or from no
	 * selection) to the last; the face layer ignores swipes.
	 */
	@Override
	public void onRightSwipe(View view) {
		EasyTracker.getTracker().sendEvent("Edit Chibi", "Change Element", "Swipe", 1L);		
		
		ChibiLayer l = character.layers.get(layerIndex);
		if(!l.name.equals("face")){				
			ChibiLayerOption option = l.options.get(optionIndex);
			if(option.currentSelected > 0){									
				scheduleOptionLoad(option.currentSelected-1, true);
			}else{																		
				ChibiLayerOption o = l.options.get(optionIndex);
				int optionsCount = 0;
				// The count of variations depends on the option type: thumbnails for type 1,
				// images for type 3, colours otherwise.
				if(o.optionType == 1) optionsCount = o.tnsrc.size();
				else if(o.optionType == 3) optionsCount = o.src.size();
				else optionsCount = o.color.size();
				scheduleOptionLoad(optionsCount-1, true);
			}
		}
	}

	@Override
	public void onLeftSwipe(View view) {
		EasyTracker.getTracker().sendEvent("Edit Chibi", "Change Element", "Swipe", 1L);
		ChibiLayer l = character.layers.get(layerIndex);
		if(!l.name.equals("face")){								
			ChibiLayerOption option = l.options.get(optionIndex);
			int select = option.currentSelected;
			int maxLen = 0;
			if(option.optionType == 1) maxLen = (option.tnsrc.size() - 1);
			else if(option.optionType == 3) maxLen = (option.src.size() - 1);
			else maxLen = (option.color.size() - 1);
			if(select < maxLen){						
				scheduleOptionLoad(option.currentSelected+1, true);
			}else{						
				scheduleOptionLoad(0, true);
			}								
		}
		
	}

	@Override
	public void onDownSwipe(View view) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(stage != 2) return;
		
		long curTime = System.currentTimeMillis();

		// More than 500 ms since the last strong reading resets the count.
		if((curTime - lastShakeCheckTime) > 500){
			shakeCount = 0;
		}
		
		//Check if its ready for a shake
    	if ( (curTime - lastSampleTime ) > 100 ) {
    		long diffTime = (curTime - lastSampleTime);    	
    		
    		// The change per millisecond is scaled by 10000: a sum changing by 8 over 120 ms gives
    		// 8 / 120 * 10000 = 667, above 650. The very first sample compares against a time of
    		// 0, so its result is close to zero.
    		float acceleration = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastAccelX - lastAccelY - lastAccelZ) / diffTime * 10000;
    	    if ( acceleration > 650 ) {
    	    	shakeCount++;
    	    	// A single reading above the threshold is enough, and shakes closer than 2500 ms
    	    	// to the last one are ignored.
    	    	if(shakeCount >= 1){
    	    		if(curTime - lastShakeTime > 2500){
    	    			lastShakeTime = curTime;
    	    			
    	    			shakeCount = 0;    	    			
    	    			
    	    			EasyTracker.getTracker().sendEvent("Edit Chibi", "Shake", "Sensor", 1L);
	    	    		showShake();
    	    		}
    	    	}
    	    	
    	    	lastShakeCheckTime = curTime;
	    	}
    	    // Time and readings are stored only for samples that passed the 100 ms gap, so the
    	    // next comparison is against them.
    	    lastSampleTime = curTime;
    	    lastAccelX = event.values[0];
    	    lastAccelY = event.values[1];
    	    lastAccelZ = event.values[2];
    	}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Back is ignored while a picked image is processed; stage 1 leaves the editor, stage 2 goes
	 * back, and stage 3 goes back unless advance() has set readyToExit.
	 */
	@Override
    public void onBackPressed() {
		if(pickingImage) return;
		
		if(stage == 1){
			this.finish();
			overridePendingTransition(AppSettings.getIDAnim("push_left_in"), AppSettings.getIDAnim("push_left_out"));
		}else if(stage == 2){
			goBack();
		}else{
			if(!readyToExit){
				goBack();
			}else{
				this.finish();
				overridePendingTransition(AppSettings.getIDAnim("grow_middle"), AppSettings.getIDAnim("shrink_middle"));
			}
		}		
    }		
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Uri selectedImageUri = null;
		boolean isFILE = true;
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			pickingImage = true;
			usedCameraFile = false;
	    	switch (requestCode) {
	        // When a result has no data Uri the picture is read from tempPhotoFile; other request
	        // codes leave the Uri null.
	        case 1:	 
	        	if(data != null && data.getData() != null){
	        		selectedImageUri = data.getData();
	        		break;
	        	}
	        	usedCameraFile = true;
	        	selectedImageUri = Uri.fromFile(tempPhotoFile);
	        	break;
	        case 2:
	        	if(data != null && data.getData() != null){
	        		selectedImageUri = data.getData();
	        		break;
	        	}
	        	usedCameraFile = true;
	        	selectedImageUri = Uri.fromFile(tempPhotoFile);
	        	break;
	        default:
	        	break;
	    	}
	    	
	    	String filename;
	    	// File Uris are read by path; other Uris are resolved to a path for ImageRotateTask
	    	// and read through the content resolver.
	    	if(!usedCameraFile){
	    		if(selectedImageUri != null && selectedImageUri.toString().startsWith("file:")){
	    			filename = selectedImageUri.getPath();
	    		}else if(selectedImageUri != null && selectedImageUri.getScheme().contains("file")){
	    			filename = selectedImageUri.getPath();
	    		}else{
	    			filename = MiscUtils.getRealPathFromURI(selectedImageUri, this);
	    			isFILE = false;
	    		}		
	    	}else{
	    		filename = tempPhotoFile.getAbsolutePath();
	    	}
	    	
	    	try {
	    		// The image is read twice: the first stream lets MiscUtils pick an inSampleSize
	    		// for the screen width, then a fresh stream is decoded, since the first one has
	    		// been consumed.
	    		BitmapFactory.Options o = new BitmapFactory.Options();
	    		if(!isFILE){
	    			InputStream in = getContentResolver().openInputStream(selectedImageUri);
	    			o.inSampleSize = MiscUtils.loadPrescaledBitmapSize(in, AppSettings.screenWidth);
	    			in.close();
	    			in = getContentResolver().openInputStream(selectedImageUri);
	    			pickedBitmap = BitmapFactory.decodeStream(in, null, o);	        			
	    			in.close();
	    		}else{
	    			InputStream in = new FileInputStream(filename);
	    			o.inSampleSize = MiscUtils.loadPrescaledBitmapSize(in, AppSettings.screenWidth);
	    			in.close();
	    			in = new FileInputStream(filename);
	    			pickedBitmap = BitmapFactory.decodeStream(in, null, o);
	    			in.close();
	    		}
	    		ImageRotateTask imageTask = new ImageRotateTask(this);
	    		imageTask.execute(new String[] {filename});					
	    	} catch (Exception e) {
	    		pickingImage = false;
	    	}
		}
    }
	 
	 /**
	  * Shows the share panel with its animation unless it is already visible.
	  */
	 final void showShareButtons(){
		 if(sharePanel.getVisibility() != View.VISIBLE){
			sharePanel.setVisibility(View.VISIBLE);			
			Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("share_show"));			
			sharePanel.startAnimation(bar);
		 }
	 }
	 
	 /**
	  * Fades the share panel and hides it when the fade ends; an already hidden panel is left
	  * alone.
	  */
	 final void hideShareButtons(){
		 if(sharePanel.getVisibility() != View.GONE){			 
			 Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("fade_out"));
			 bar.setAnimationListener(new Animation.AnimationListener() {
			    	public void onAnimationEnd(Animation animation) {
			    		sharePanel.setVisibility(View.GONE);
			    	}
			    	public void onAnimationRepeat(Animation animation) {}
			    	public void onAnimationStart(Animation animation) {}
			 });
			 sharePanel.startAnimation(bar);				  
		 }
	 }
	 
	 final void showShakeTip(){
		 shakeTipView.setVisibility(View.VISIBLE);
			Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("grow"));
			bar.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationEnd(Animation animation) {
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationStart(Animation animation) {			    	
			    }
			});
			shakeTipView.startAnimation(bar);
	 }
	 
	 /**
	  * Shrinks the shake tip with the shrink100 animation and hides it when done; the slow variant
	  * uses the shrink animation.
	  */
	 final void hideShakeTipFast(){
		 Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("shrink100"));
			bar.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationEnd(Animation animation) {	
			    	shakeTipView.setVisibility(View.GONE);
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationStart(Animation animation) {			    	
			    }
			});
			shakeTipView.startAnimation(bar);
	 }
	 
	 final void hideShakeTipSlow(){
		 Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("shrink"));
			bar.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationEnd(Animation animation) {
			    	shakeTipView.setVisibility(View.GONE);
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationStart(Animation animation) {			    	
			    }
			});
			shakeTipView.startAnimation(bar);
	 }
	 
	 /**
	  * Same as the shake tip versions, for the swipe tip.
	  */
	 final void hideSwipeTipFast(){
		 Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("shrink100"));
			bar.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationEnd(Animation animation) {
			    	swipeTipView.setVisibility(View.GONE);
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationStart(Animation animation) {			    	
			    }
			});
			swipeTipView.startAnimation(bar);
	 }
	 
	 final void hideSwipeTipSlow(){
		 Animation bar = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("shrink"));
			bar.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationEnd(Animation animation) {
			    	swipeTipView.setVisibility(View.GONE);
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationStart(Animation animation) {			    	
			    }
			});
			swipeTipView.startAnimation(bar);
	 }
	 
	 final void showFacePanel(){
		 pickButtonsPanel.setVisibility(View.VISIBLE);
		 Animation fadeIn = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("fade_in"));
		 pickButtonsPanel.startAnimation(fadeIn);
	}
	
	/**
	 * Starts the fade and hides the pick buttons right away.
	 */
	final void hideFacePanel(){
		Animation fadeOut = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("fade_out"));
	    pickButtonsPanel.startAnimation(fadeOut);
	    pickButtonsPanel.setVisibility(View.GONE);
	}	
	
	/**
	 * The panels leaving the screen are hidden when their slide ends, and the entering panels are
	 * made visible when their slide starts.
	 */
	private void slidePickerOut(){
		 Animation outAnimation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_right_out"));
		 pickPanel.startAnimation(outAnimation);
		 outAnimation.setAnimationListener(new AnimationListener() {				
				@Override
				public void onAnimationStart(Animation animation) {					
				}				
				@Override
				public void onAnimationRepeat(Animation animation) {					
				}				
				@Override
				public void onAnimationEnd(Animation animation) {
					pickPanel.setVisibility(View.GONE);					
				}
		 });
	}
	
	private void slideEditRightOut(){
		Animation outAnimation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_right_out"));
		editPanel.startAnimation(outAnimation);
		outAnimation.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {					
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {
				editPanel.setVisibility(View.GONE);					
			}
		 });
	}
	
	private void slideExportLeftOut(){
		Animation outAnimation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_left_out"));
		exportPanel.startAnimation(outAnimation);
		outAnimation.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {					
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {
				exportPanel.setVisibility(View.GONE);					
			}
		 });
	}
	
	private void slideEditLeftOut(){
		Animation outAnimation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_left_out"));
		editPanel.startAnimation(outAnimation);
		outAnimation.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {			
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {
				editPanel.setVisibility(View.GONE);					
			}
		 });		
	}
	
	private void slidePickerIn(){
		Animation anim = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_left_in"));	    	
	    pickPanel.startAnimation(anim);
	    anim.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {				
				pickPanel.setVisibility(View.VISIBLE);					
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {										
			}
		});
	}
	
	private void slideEditRightIn(){
		Animation anim = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_right_in"));	    	
		editPanel.startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {				
				editPanel.setVisibility(View.VISIBLE);					
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {										
			}
		});
	}
	
	private void slideEditLeftIn(){
		Animation anim = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_left_in"));	    	
		editPanel.startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {				
				editPanel.setVisibility(View.VISIBLE);					
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {													
			}
		});
	}
	
	private void slideExportRightIn(){
		Animation anim = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_right_in"));	    	
		exportPanel.startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {				
			@Override
			public void onAnimationStart(Animation animation) {				
				exportPanel.setVisibility(View.VISIBLE);					
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}				
			@Override
			public void onAnimationEnd(Animation animation) {										
			}
		});
	}
	
	/**
	 * Callbacks from FBMain: a picked photo goes to ImageRotateTask.show, a failed login shows a
	 * toast on the UI thread, and a login result either posts the export or closes the share
	 * panel.
	 */
	FBMain.OnFBListener fbListener = new FBMain.OnFBListener() {		
		@Override
		public void onPhotoSelected(Bitmap photo) {
			ImageRotateTask.show(Studio.this, photo);
		}
		
		public void onUpdate() {			
		}
		
		public void onPostSuccess() {			
		}
		
		public void onPostFail() {			
		}
		
		public void onPendingStatus() {			
		}
		
		public void onLogout() {			
		}
		
		public void onLoginFail() {
			// The toast is posted with runOnUiThread and skipped when the activity is finishing.
			if(!isFinishing()) runOnUiThread(new Runnable() {
	   			@Override
	   			public void run() {
	   				Toast.makeText(Studio.this, getResources().getString(AppSettings.getIDString("STR_LOGINFBFAIL")), Toast.LENGTH_SHORT).show();
	   			}
	   		});
		}
		
		public void onLogin(boolean newSession, boolean success) {
			// A successful login goes on to post the export image through shareFacebook.
			if(success){
				shareFacebook();
			}else{
				if(sharePanel.getVisibility() == View.VISIBLE){
					hideShareButtons();
				}
			}
		}
		
		public void onInitComplete(boolean hasSession) {
			
		}
	};
}
