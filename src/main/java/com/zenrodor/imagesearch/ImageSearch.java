/*
 * Hosts the image search screen: it builds its views from resources looked up by name, takes a
 * typed phrase, saves it for suggestions, runs the query on a worker thread through SearchTask,
 * and fills two parallel URL lists from the JSON reply. A grid adapter reads those lists and the
 * thumbnail cache to show results, and a tapped cell downloads the full image and hands it to the
 * static listener. The lists, cache and loading set are shared with the adapter and background
 * tasks, and startSearch empties them before each query. Errors from any thread go through
 * showError.
 */
package com.zenrodor.imagesearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageSearch extends Activity implements AdapterView.OnItemClickListener {
    
    /***********************************************************************************
     * PUBLIC INTERFACE
     * 
     ***********************************************************************************/
    
    /* assign your listener to this variable */
    public static ImageSearchListener listener = null;
    /* change this as per project if you want a background image on the search activity */
    public static int backgroundid = 0;

    
    /***********************************************************************************
     * MEMBERS
     *
     ***********************************************************************************/
    
    // activity layout elements
    ImageView searchButton;
    /**
     * Shown in place of the search button while a query runs; SearchUiUpdate swaps the two back.
     */
    ProgressBar progressBar;
    /**
     * SearchTask reads this text again on its worker thread, so it still holds the query after the
     * thread starts.
     */
    AutoCompleteTextView searchField;
    GridView resultGrid;
    /**
     * Set by SearchTask when a search fails; null means the last search had no error, and each run
     * resets it first.
     */
    String errorMessage;
    
    // bitmap cache
    ArrayList<String> thumbnailUrls = new ArrayList<String>();
    /**
     * Full-size image URL for each result, at the same index as its thumbnail URL; onItemClick
     * reads it by tapped position.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Decoded thumbnails keyed by thumbnail URL, filled by ThumbnailLoadTask and read by
     * MyAdapter.
     */
    HashMap<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();
    /**
     * URLs with a thumbnail download in flight, used as a set (every value is 1) so MyAdapter
     * starts one download per URL.
     */
    HashMap<String, Integer> loadingUrls = new HashMap<String, Integer>();
    /**
     * Drawn in grid cells whose thumbnail is not cached yet.
     */
    Bitmap placeholderBitmap;
    
    // UI/screen related stuff
    int screenWidth;
    /**
     * Read only to scale the optional background image.
     */
    private int screenHeight;
    
    // database
    AutoCompleteDbAdapter dbAdapter;
    private PhraseCursorAdapter suggestionAdapter;

    // server related stuff
    public static String searchUrl = "http://api.searchserver.example/websearch/image_v2.1.php?";
    
    
    /***********************************************************************************
     * ACTIVITY OVERRIDES
     *
     ***********************************************************************************/
    
    @SuppressWarnings("deprecation")
    @SuppressLint({ "NewApi", "InlinedApi" })
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let the window extend outside the screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // get screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists from HONEYCOMB_MR2; older versions fall back to the deprecated
        // width and height getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        // setup layout
        String packageName = this.getPackageName();
        // Resources are looked up by name at run time, so the layout and ids must exist under
        // these names in the host package; getIdentifier returns 0 for a missing name.
        int layoutId = this.getResources().getIdentifier("imagesearch", "layout", packageName);
        setContentView(layoutId);
        
        
        // Sizes the background to the full screen height and a width kept to the image's aspect
        // ratio; e.g. a 400×600 image on a 1200 px tall screen gets width 1200*400/600 = 800.
        if (backgroundid != 0) {
            int searchBack = this.getResources().getIdentifier("searchback", "id", packageName);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(searchBack).getLayoutParams();
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), backgroundid);
        	int height = screenHeight;
        	// Multiplying before dividing keeps precision in integer arithmetic.
        	int width = (height*bmp.getWidth()) / bmp.getHeight();
        	params.width = width;
        	params.height = height;
            findViewById(searchBack).setLayoutParams(params);
            findViewById(searchBack).setBackgroundResource(backgroundid);
        }
        
        ImageView clearButton = (ImageView) findViewById(this.getResources().getIdentifier("search_clear", "id", packageName));
        searchButton = (ImageView) findViewById(this.getResources().getIdentifier("search_do", "id", packageName));
        searchField = (AutoCompleteTextView) findViewById(this.getResources().getIdentifier("search_textfield", "id", packageName));
        progressBar = (ProgressBar) findViewById(this.getResources().getIdentifier("search_do_progress", "id", packageName));
        
        // setup placeholder bitmap
        int placeHolderId = this.getResources().getIdentifier("imagesearch_thumb", "drawable", packageName);
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), placeHolderId);
        
        resultGrid = (GridView) findViewById(this.getResources().getIdentifier("search_gridview", "id", packageName));

        // setup button listeners
        clearButton.setOnClickListener(new ClearTextListener(this));
        searchButton.setOnClickListener(new SearchClickListener(this));
        // The button and the keyboard's Done action both lead to startSearch.
        searchField.setOnEditorActionListener(new SearchEditorActionListener(this));

        // setup adapter for results grid
        resultGrid.setAdapter(new MyAdapter(this));
        // Cell taps are handled by onItemClick below.
        resultGrid.setOnItemClickListener(this);

        // setup database
        dbAdapter = new AutoCompleteDbAdapter(this);
    }

    @Override
    protected void onDestroy() {
        // Nulling the adapter makes PhraseCursorAdapter's background query return null from here
        // on.
        dbAdapter.close();
        dbAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches suggestions while paused, so the field holds no adapter until onRestart.
        suggestionAdapter = null;
        searchField.setAdapter(suggestionAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A fresh adapter starts with no cursor; its filter queries the database as the user
        // types.
        suggestionAdapter = new PhraseCursorAdapter(this, this, null);
        searchField.setAdapter(suggestionAdapter);
    }

    /***********************************************************************************
     * UTILS
     *
     ***********************************************************************************/

    @SuppressWarnings("unchecked")
	final void parseResults(String results) {
        // Runs on SearchTask's worker thread, so any error dialog reaches the UI only through
        // showError.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json;
        try {
            // findValue searches the whole tree, so a Results field at any depth is used, the
            // first one found.
            json = mapper.readTree(new StringReader(results)).findValue("Results");
            // A missing or empty Results node shows the no-results dialog and adds nothing to the
            // lists.
            if (json == null || json.size() == 0) {
            	String packageName = getPackageName();
                int notFoundId = this.getResources().getIdentifier("image_search_server_noresults", "string", packageName);
            	String noResults = this.getResources().getString(notFoundId);
            	showError(noResults);
            } else {
                // Results is read by index as an array, and items are appended to lists that
                // startSearch has already cleared.
                for(int i = 0; i < json.size(); i++) {
                    JsonNode item = json.get(i);
                    JsonNode thumb = item.get("Thumbnail");
                    // A result without a thumbnail is left out, keeping both lists in step.
                    if (thumb == null) continue;
                    // findValue again searches at any depth inside the item.
                    imageUrls.add(item.findValue("MediaUrl").asText());
                    thumbnailUrls.add(thumb.findValue("Url").asText());
                }
            }
        } catch (IOException e) {
        	// JSON that cannot be read shows the same no-results message as an empty reply.
        	String packageName = getPackageName();
            int notFoundId = this.getResources().getIdentifier("image_search_server_noresults", "string", packageName);
        	String noResults = this.getResources().getString(notFoundId);
        	showError(noResults);
        }
    }

    /***********************************************************************************
     * SERVER CALL
     * 
     ***********************************************************************************/

    final void startSearch() {
        // Only an exactly empty field is skipped; whitespace-only text still searches, and
        // SearchTask trims it.
        String search = searchField.getText().toString();
        if (!search.equals("")) {
            // save phrase to database
            dbAdapter.insertNewPhrase(searchField.getText().toString());
            
            // hide search button, display search progress
            searchButton.setVisibility(View.GONE);
            // Shows the progress bar and a second progress view found by name; SearchUiUpdate
            // hides both when the worker ends.
            progressBar.setVisibility(View.VISIBLE);
            int progressId = this.getResources().getIdentifier("search_progress", "id", getPackageName());
            findViewById(progressId).setVisibility(View.VISIBLE);
            
            // flush previous content, if any
            thumbnailUrls.clear();
            // Cleared on the UI thread before the worker starts, so parseResults appends to empty
            // lists; the grid learns of the change only when SearchUiUpdate calls
            // notifyDataSetChanged.
            imageUrls.clear();
            thumbnailCache.clear();
            loadingUrls.clear();

            // start a new thread for the actual search
            new Thread(new SearchTask(this, progressId)).start();
        }
        
    }

    
    /***********************************************************************************
     * UI UPDATES
     *
     ***********************************************************************************/
    
    final void showError(String message) {
        // Callable from any thread, because the dialog is built on the UI thread through
        // runOnUiThread.
        this.runOnUiThread(new ErrorDialogTask(this, message));
    }

    /***********************************************************************************
     * GRID ITEM CLICK FOR IMAGE SELECTION
     *
     ***********************************************************************************/
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shows the progress view while the full image downloads; SelectedImageTask finishes the
        // activity once a listener gets the image.
        int progressId = this.getResources().getIdentifier("search_progress", "id", getPackageName());
        findViewById(progressId).setVisibility(View.VISIBLE);

        // The position indexes imageUrls, which lines up with thumbnailUrls because parseResults
        // appends to both together.
        new SelectedImageTask(this).execute(new String[] { imageUrls.get(position) });
    }

}
