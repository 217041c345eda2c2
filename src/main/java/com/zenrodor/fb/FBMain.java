/*
 * Hosts a browser over four fragments (friends, albums, photos and a photo preview), plus a post
 * panel that uploads a photo or video. onCreate wires each fragment's listener back to the show
 * methods. Each show method displays one fragment, hides the rest and records in currentScreen
 * where back should lead. Login goes through a session whose callback and lifecycle helper lead to
 * fetchMe, and its result picks browsing or posting from the operation read from the intent.
 * Static fields (context, user, listener, photoToUpload) are shared with the listener classes, and
 * the resource lookup helpers need onCreate to have set context first.
 */
package com.zenrodor.fb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FBMain extends FragmentActivity {

	/**
	 * OnFBListener interface for taking a photo from Facebook´s application
	 *
	 */
	public interface OnFBListener {

		public void onPhotoSelected(Bitmap photo);

	}

	/**
	 * Kept statically, so it outlives this activity; if it is still null when a photo is chosen,
	 * the photo is dropped and the activity just finishes.
	 */
	public static void setFBListener(OnFBListener l) {
		FBMain.listener = l;
	}

	/**
	 * Resolves a drawable id by name in the app package through the static context; getIdentifier
	 * returns 0 when no such drawable exists.
	 */
	public static int getIDDrawable(String icon) {
		return context.getResources().getIdentifier(icon, "drawable",
				context.getPackageName());
	}

	public static final int REQUEST_CODE = 0xFB01;
	// Graph server that friend pictures and album covers are fetched from
	public static String graphUrl = "https://graph.facebook.com/";
	//FBMedia upload utility
	public static Bitmap photoToUpload;
	/**
	 * Set through setFBListener and read by PreviewListener when a photo is picked.
	 */
	static OnFBListener listener;
	/**
	 * Shown by PostClickListener during an upload and dismissed by the result callback, the
	 * failure branches or onDestroy.
	 */
	ProgressDialog progressDialog;
	/**
	 * "get" means browse and pick a photo; any other value shows the post panel after login
	 * instead.
	 */
	String operation = "get";
	/**
	 * "image" posts photoToUpload; any other value makes PostClickListener upload videoFile.
	 */
	String mediaType = "image";
	File videoFile = null;
	/**
	 * Set in onCreate and used by every static helper, so those helpers throw a
	 * NullPointerException if called before the first onCreate.
	 */
	public static FBMain context;
	//Android checking and issues
	public static boolean isKindle;
	private ImageView loginButton;
	private ImageView logoutButton;
	private final int stateStart = 1;
	private final int stateFriends = 2;
	private final int stateAlbums = 3;
	private final int statePhotos = 4;
	private final int statePreview = 5;
	/**
	 * Read by onBackPressed and set by each show method after its transaction; it stays at
	 * stateStart until some fragment is shown.
	 */
	private int currentScreen = stateStart;
	//Fragments and OnSelected implementations
	FBFriends friendsFragment;
	FBAlbums albumsFragment;
	FBPhotos photosFragment;
	FBPreview previewFragment;
	//Screen´s Components
	private ProfilePictureView profilePictureView;
	FrameLayout postLayout;
	//Login
	Session.StatusCallback sessionCallback = new LoginStatusCallback(this);
	final ArrayList<String> readPermissions = new ArrayList<String>(Arrays.asList(new String[]{"friends_photos", "user_photos"}));
	final ArrayList<String> publishPermissions = new ArrayList<String>(Arrays.asList(new String[]{"publish_stream", "photo_upload"}));
	/**
	 * Completion handler for every upload request built by PostClickListener.
	 */
	Request.Callback postCallback = new PostResultCallback(this);
	private UiLifecycleHelper uiLifecycleHelper;
	/**
	 * Last user returned by the me request, kept statically so a new instance with an open session
	 * can go straight to the friends list.
	 */
	public static GraphUser user = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// context must already be set here, because getIDLayout and every later id lookup go
		// through it.
		setContentView(getIDLayout("fbmain"));

		//GET INTENT VALUES
		if (getIntent().getExtras() != null) {
			this.operation = getIntent().getExtras().getString("op");
			if (operation == null)
				operation = "get";
			this.mediaType = getIntent().getExtras().getString("type");
			if (mediaType == null)
				mediaType = "image";
			// May be null; only the video upload path reads it.
			videoFile = (File) getIntent().getExtras().getSerializable("file");
		}
		FragmentManager fManager = getSupportFragmentManager();

		LinearLayout win = (LinearLayout) findViewById(FBMain.getID("win"));
		win.setOnClickListener(new CloseClickListener(this));

		uiLifecycleHelper = new UiLifecycleHelper(this, sessionCallback);
		uiLifecycleHelper.onCreate(savedInstanceState);
		Settings.clearLoggingBehaviors();

		Session session = Session.getActiveSession();

		postLayout = (FrameLayout) findViewById(getID("layout_post"));
		FrameLayout bar = (FrameLayout) findViewById(getID("topbar"));
		// Gives the top bar a listener that does nothing, so its clicks are consumed there.
		bar.setOnClickListener(new NoOpClickListener(this));
		//bt_post
		ImageView post = (ImageView) findViewById(getID("bt_post"));
		post.setOnClickListener(new PostClickListener(this));
		//############## Login/Logout implementation ###########
		profilePictureView = (ProfilePictureView) findViewById(getID("profilePicture"));

		logoutButton = (ImageView) findViewById(getID("btLogout"));
		logoutButton.setOnClickListener(new LogoutClickListener(this));
		loginButton = (ImageView) findViewById(getID("btLogin"));
		loginButton.setOnClickListener(new LoginClickListener(this));

		// Links between fragments and selection listeners
		albumsFragment = (FBAlbums) fManager.findFragmentById(getID("falbums"));
		albumsFragment.setListener(new AlbumsListener(this));
		photosFragment = (FBPhotos) fManager.findFragmentById(getID("fphotos"));
		photosFragment.setListener(new PhotosListener(this));
		friendsFragment = (FBFriends) fManager.findFragmentById(getID("ffriends"));
		friendsFragment.setSelectionChangedListener(new FriendsSelectionListener(this));
		previewFragment = (FBPreview) fManager.findFragmentById(getID("fpreview"));
		previewFragment.setListener(new PreviewListener(this));

		//FRAGMENTS VISIBILITY SETTING
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.hide(friendsFragment);
		transaction.hide(photosFragment);
		transaction.hide(previewFragment);
		transaction.hide(albumsFragment);
		transaction.commit();

		// An already open session goes straight to the logged-in state: a cached user with
		// operation "get" opens and loads the friends list, and every other case shows the post
		// panel.
		if (session.isOpened()) {
			logoutButton.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
			updateUserView();
			if (operation.equals("get") && user != null)
				showFriends(true);
			else
				postLayout.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	public static int getIDString(String name) {
		return context.getResources().getIdentifier(name, "string",
				context.getPackageName());
	}

	/**
	 * Looks up a view id by name in the app package; returns 0 when the name is unknown.
	 */
	public static int getID(String name) {
		return context.getResources().getIdentifier(name, "id",
				context.getPackageName());
	}

	public static int getIDLayout(String name) {
		return context.getResources().getIdentifier(name, "layout",
				context.getPackageName());
	}

	/**
	 * setCancelable(false) means back cannot dismiss the alert; only the OK button closes it, by
	 * cancelling it.
	 */
	public static void doAlert(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(
						getIDString("FB_BUTTON_OK")),
						new CancelDialogListener());
		// Skips showing while the activity is finishing, since its window may already be going
		// away.
		if (!context.isFinishing()) {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Back walks one level up the friends, albums, photos and preview chain, and from friends or
	 * the start screen the default back handling runs. The null ids re-show the previous fragment
	 * with the data it already holds instead of reloading it.
	 */
	@Override
	public void onBackPressed() {
		switch (currentScreen) {
			case stateFriends:
			case stateStart:
				super.onBackPressed();
				break;
			case stateAlbums:
				showFriends(false);
				break;
			case statePhotos:
				showAlbums(null, null);
				break;
			case statePreview:
				showPhotos(null, null);
				break;
		}
	}

	/**
	 * A non-null friend id reloads albums for that friend; null, as from back navigation, keeps
	 * the current list.
	 */
	final void showAlbums(String idFriend, String friend) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.show(albumsFragment);
		transaction.hide(friendsFragment);
		transaction.hide(photosFragment);
		transaction.hide(previewFragment);
		// commitAllowingStateLoss avoids the exception a plain commit throws after
		// onSaveInstanceState; while finishing, the transaction is never committed, yet
		// currentScreen still changes.
		if (!isFinishing())
			transaction.commitAllowingStateLoss();
		if (idFriend != null) {
			albumsFragment.loadAlbums(idFriend, friend);
		}
		currentScreen = stateAlbums;
	}

	/**
	 * loadData true asks the fragment to fetch the list; false only reveals what it already holds.
	 */
	void showFriends(boolean loadData) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.show(friendsFragment);
		transaction.hide(photosFragment);
		transaction.hide(albumsFragment);
		transaction.hide(previewFragment);
		if (!isFinishing())
			transaction.commitAllowingStateLoss();
		if (loadData)
			friendsFragment.loadFriends();
		currentScreen = stateFriends;
	}

	/**
	 * Same pattern as showAlbums: a null album id keeps the photos already loaded.
	 */
	final void showPhotos(String idAlbum, String titleAlbum) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.show(photosFragment);
		transaction.hide(albumsFragment);
		transaction.hide(friendsFragment);
		transaction.hide(previewFragment);
		if (!isFinishing())
			transaction.commitAllowingStateLoss();

		if (idAlbum != null)
			photosFragment.loadPhotos(idAlbum, titleAlbum);
		currentScreen = statePhotos;
	}

	/**
	 * Unlike the other show methods this one always loads, so it needs a photo id on every call.
	 */
	void showPreview(String id) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.show(previewFragment);
		transaction.hide(albumsFragment);
		transaction.hide(friendsFragment);
		transaction.hide(photosFragment);
		if (!isFinishing())
			transaction.commitAllowingStateLoss();
		previewFragment.loadPhoto(id);
		currentScreen = statePreview;
	}

	/**
	 * With a user, shows the "me" block with name and picture and offers logout; with null, shows
	 * the "how" block, offers login and clears the picture.
	 */
	final void updateUserView() {
		if (user != null) {
			((TextView) findViewById(FBMain.getID("me_name")))
					.setText(user.getName());
			findViewById(FBMain.getID("how")).setVisibility(View.GONE);
			findViewById(FBMain.getID("me")).setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.VISIBLE);
			profilePictureView.setProfileId(user.getId());
		} else {
			findViewById(FBMain.getID("how")).setVisibility(View.VISIBLE);
			findViewById(FBMain.getID("me")).setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			profilePictureView.setProfileId(null);
		}

	}

	/**
	 * Called once the session holds every permission: fetches the user.
	 */
	void SetSession(Session session) {
		fetchMe(session);
	}

	/**
	 * Runs the me request asynchronously and passes this session to MeRequestCallback, so a result
	 * that arrives after the active session has changed is not acted on.
	 */
	void fetchMe(Session session) {
		Request request = Request.newMeRequest(session, new MeRequestCallback(
				this, session));
		request.executeAsync();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the lifecycle helper hand the login activity's result to the session,
		// which then reports through sessionCallback.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each lifecycle step is forwarded to uiLifecycleHelper so it tracks the active session
		// alongside the activity.
		uiLifecycleHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		uiLifecycleHelper.onSaveInstanceState(savedState);

	}

	@Override
	public void onPause() {
		super.onPause();
		uiLifecycleHelper.onPause();

	}

	@Override
	public void onDestroy() {
		// Dismissing here stops an upload still running from leaving a dialog on a destroyed
		// activity; nulling it makes the later callback skip its own dismiss.
		uiLifecycleHelper.onDestroy();

		if (progressDialog != null)
			this.progressDialog.dismiss();
		progressDialog = null;
		super.onDestroy();
	}
	/**
	 * Configures the shared image loader singleton, which must happen before the loader is used.
	 * The memory cache gets an eighth of the heap limit, so a 64 MB limit gives 8 MB. LIFO order
	 * loads the most recently requested images first, on five threads at priority NORM_PRIORITY -
	 * 2 = 3.
	 */
	public static void initImageLoader(Context context) {
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		// Chooses LruMemoryCache on Gingerbread and later and LRULimitedMemoryCache on older
		// versions, both capped at memoryCacheSize.
		MemoryCacheAware<String, Bitmap> memoryCache = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD? new LruMemoryCache(memoryCacheSize) : new LRULimitedMemoryCache(memoryCacheSize);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.memoryCache(memoryCache)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.enableLogging()
			.threadPoolSize(5)
			.build();
		ImageLoader.getInstance().init(config);
	}

}
