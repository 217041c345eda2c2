/*
 * Fragment that lists one album's photos in a grid and reports the chosen photo's full-size URL to
 * its listener. loadPhotos sends an asynchronous graph request for the album's photos. Its
 * callback either alerts on a failed response or passes the response to parsePhotos, which refills
 * the photos list and notifies the adapter. The adapter draws each thumbnail through the image
 * loader, and grid clicks index that same list. onCreateView must run before loadPhotos, because
 * loadPhotos uses the title and progress views found there.
 */
package com.zenrodor.fb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBPhotos extends Fragment {

    OnPhotosListener listener;

    public interface OnPhotosListener {
        public void onSelectionChanged(String url);
        public void onClose();
        public void onBack();
    }

    public void setListener(OnPhotosListener listener) {
        this.listener = listener;
    }

    GridView gridView;
    MyAdapter adapter;
    DisplayImageOptions displayOptions;
    ProgressBar progressBar;
    private TextView titleView;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Backing list for both the adapter and the click handler. It is cleared on each parse, on a
     * parse error and by the back button.
     */
    ArrayList<Photo> photos = new ArrayList<Photo>();

    /**
     * Column count that the adapter uses to size cells; onCreateView sets it to 3 or 5.
     */
    int columns = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared by every grid cell: shows a stub drawable while loading and caches images in
        // memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(FBMain.getIDDrawable("fbnophoto"))
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Created once per fragment instance, so its cached cell size is kept across later view
        // rebuilds.
        adapter = new MyAdapter();
    }

    /**
     * Needs an active session and a created view. id names the album whose photos are fetched, and
     * name becomes the title. If no request is built, the method returns before the spinner is
     * shown.
     */
    public void loadPhotos(String id, String name) {
        this.titleView.setText(name);

        Request request = Request.newGraphPathRequest(Session.getActiveSession(), id + "/photos", null);
        if (request == null)
            return;

        // The fields parameter limits the response to the four values parsePhotos reads. They come
        // from a set joined with commas, so their order is not fixed.
        Set<String> fields = new HashSet<String>();
        String[] requiredFields = new String[] {
                "id",
                "picture",
                "source",
                "created_time",
        };
        fields.addAll(Arrays.asList(requiredFields));
        Bundle parameters = request.getParameters();
        parameters.putString("fields", TextUtils.join(",", fields));
        request.setParameters(parameters);

        request.setCallback(new Request.Callback() {
            public void onCompleted(Response response) {
                try {
                    // A missing connection or any status other than 200 counts as a failure. A 408
                    // gets the timeout message and every other case the generic server error. The
                    // spinner is hidden here because parsePhotos, which would also hide it, is
                    // skipped.
                    if (response.getConnection() == null || response.getConnection().getResponseCode() != 200) {
                        if (response.getConnection() != null && response.getConnection().getResponseCode() == 408)
                            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_TIMEOUT")));
                        else
                            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                        FBPhotos.this.progressBar.setVisibility(View.GONE);
                    } else
                        parsePhotos(response);
                } catch (IOException e) {
                    // Reading the response code can throw IOException, which is handled the same
                    // way as a server error.
                    FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                    FBPhotos.this.progressBar.setVisibility(View.GONE);
                }

            }
        });
        // The request runs in the background, so the spinner shown next stays visible until the
        // callback hides it.
        request.executeAsync();

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the photos list with the response's data array. Each entry's source becomes urlS
     * and picture becomes urlN, and created_time is cut to the text before the first T. A
     * JSONException shows an alert and discards whatever was parsed so far. The adapter is
     * notified on both paths, so the grid follows the list.
     */
    final void parsePhotos(Response response) {
        photos.clear();

        progressBar.setVisibility(View.GONE);

        try {
            JSONObject object = response.getGraphObject().getInnerJSONObject();

            JSONArray array = object.getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                Photo photo = new Photo();

                photo.id = jsonObject.getString("id");

                photo.urlS = jsonObject.getString("source");
                photo.urlN = jsonObject.getString("picture");

                String date = jsonObject.getString("created_time");
                photo.date = date.substring(0, date.indexOf("T"));

                photos.add(photo);
            }
        } catch (JSONException e) {
            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
            photos.clear();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up on every start and bound to the same adapter, so a rebuilt view gets the
        // existing adapter and list.
        gridView = (GridView) getView().findViewById(FBMain.getID("gridview"));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (FBPhotos.this.listener != null) {
                    // Positions map straight into photos because getCount returns photos.size().
                    // The listener receives the full-size source URL.
                    FBPhotos.this.listener.onSelectionChanged(FBPhotos.this.photos.get(position).urlS);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(FBMain.getIDLayout("fbphotos"), container, false);

        // If the inflated layout contains a view with the FBLARGER id, the grid uses 5 columns;
        // otherwise it uses 3.
        if (view.findViewById(FBMain.getID("FBLARGER")) != null)
            columns = 5;
        else
            columns = 3;

        progressBar = (ProgressBar) view.findViewById(FBMain.getID("activity_circle"));

        titleView = (TextView) view.findViewById(FBMain.getID("title"));

        ImageView imageView = (ImageView) view.findViewById(FBMain.getID("back"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FBPhotos.this.listener != null) {
                    // The list is cleared before onBack and the adapter is notified after it, so
                    // the grid stops showing the old album. Nothing happens when no listener is
                    // set.
                    FBPhotos.this.photos.clear();
                    FBPhotos.this.listener.onBack();
                    FBPhotos.this.adapter.notifyDataSetChanged();
                }
            }
        });

        Button button = (Button) view.findViewById(FBMain.getID("close"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FBPhotos.this.listener != null)
                    FBPhotos.this.listener.onClose();
            }
        });

        return view;
    }

    public class MyAdapter extends BaseAdapter {

        private ImageLoadingListener loadingListener = new PhotoFadeInListener();

        /**
         * Cell edge in pixels, worked out on the first getView call and kept for the adapter's
         * lifetime.
         */
        private int photoSize;

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Photo; the click handler reads photos directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Photo item = photos.get(position);

            // Subtracts the gaps between columns, 5 dp each, from the grid width and splits the
            // rest evenly. Example: density 2, 3 columns and a 720 px width give spacing (3 - 1) *
            // 10 = 20 and a size of (720 - 20) / 3 = 233 px.
            if (photoSize == 0) {
                float density = getResources().getDisplayMetrics().density;
                int spacing = (int)((FBPhotos.this.columns - 1) * (5 * density));
                photoSize = (FBPhotos.this.gridView.getWidth() - spacing ) / FBPhotos.this.columns;
            }

            ImageView imageView;
            // New cells get a square photoSize layout and center crop; recycled cells keep the
            // settings they were given.
            if (convertView == null) {
                imageView = new ImageView(FBMain.context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(photoSize, photoSize));
            } else {
                imageView = (ImageView) convertView;
            }

            // The thumbnail URL carries the current access token as a query parameter. The loader
            // shows the stub, then the image, and PhotoFadeInListener fades it in on first load.
            imageLoader.displayImage(item.urlN + "?access_token=" + Session.getActiveSession().getAccessToken(),
                    imageView, displayOptions, loadingListener);

            return imageView;
        }
    }
}
