/*
 * Shows one user's photo albums in a list. loadAlbums sets the title, hides the list and sends an
 * asynchronous Graph request for the user's albums, limited to id, name, count and updated_time.
 * Its callback alerts on a timeout or other failure, or hands the response to parseAlbums.
 * parseAlbums refills the shared albums list, which MyAdapter reads for every row, and switches
 * between the list and the empty message. onCreateView must have run before loadAlbums, because
 * loadAlbums and the callback use the views it looks up. Row taps, the back icon and the close
 * button report through OnAlbumsListener.
 */
package com.zenrodor.fb;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBAlbums extends ListFragment {

    /**
     * Visible from when a request is queued until its callback finishes, whether it succeeds or
     * fails.
     */
    ProgressBar progressBar;

    private TextView titleView;
    private TextView messageView;


    /**
     * Shared loader instance, used by MyAdapter to load covers and by the pause-on-scroll
     * listener.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onActivityCreated before the adapter is set, so every row load receives these
     * options.
     */
    DisplayImageOptions displayOptions;

    /**
     * The only source of rows: index i here is list position i, which onListItemClick relies on.
     * It is cleared on each load, on back, and when parsing fails.
     */
    ArrayList<Album> albums = new ArrayList<Album>();


    // Interface

    OnAlbumsListener listener;

    /**
     * Host callbacks: a chosen album's id and name, the back icon and the close button.
     */
    public interface OnAlbumsListener {
        void onSelectionChanged(String id, String name);
        void onBack();
        void onClose();
    }

    public void setListener(OnAlbumsListener l) {
        listener = l;
    }

    // UI

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(FBMain.getIDLayout("fbalbum"), container, false);

        progressBar = (ProgressBar) rootView.findViewById(FBMain.getID("activity_circle"));

        titleView = (TextView) rootView.findViewById(FBMain.getID("title"));
        messageView = (TextView) rootView.findViewById(FBMain.getID("message"));

        // back
        ImageView backView = (ImageView) rootView.findViewById(FBMain.getID("back"));
        // Clears the rows before notifying the host, then redraws so no stale album rows stay
        // visible. With no listener set the tap does nothing.
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    albums.clear();
                    listener.onBack();
                    getListView().invalidateViews();
                }
            }
        });

        // close
        Button closeButton = (Button) rootView.findViewById(FBMain.getID("close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });



        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // image options
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(FBMain.getIDDrawable("fbnoalbum"))
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // The adapter reads albums directly, so later changes only need invalidateViews rather
        // than a new adapter.
        setListAdapter(new MyAdapter(this));

        // A white cache color hint is used while scrolling, and the transparent selector removes
        // the pressed-row highlight.
        getListView().setCacheColorHint(0xffffffff);
        getListView().setSelector(android.R.color.transparent);
        getListView().setDivider(FBMain.context.getResources().getDrawable(FBMain.getIDDrawable("fblistdivider")));

        // Arguments false, true: image loading continues during a normal scroll and pauses only
        // during a fling.
        PauseOnScrollListener pauseOnScroll = new PauseOnScrollListener(imageLoader, false, true);
        getListView().setOnScrollListener(pauseOnScroll);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position indexes albums directly because every row is an album and there are no header
        // rows.
        if (listener != null)
            listener.onSelectionChanged(albums.get(position).id, albums.get(position).name);
    }


    // ==============================================================================================
    // Albums
    // ==============================================================================================


    public static class MyAdapter extends BaseAdapter {

        /**
         * Keeps no copy of the data: count and rows are read from owner.albums each time, so they
         * follow its clears and refills.
         */
        final FBAlbums owner;
        private LayoutInflater inflater;
        private ImageLoadingListener imageListener = new AlbumFadeInListener();

        public MyAdapter(FBAlbums context) {
            super();
            owner = context;
            inflater = LayoutInflater.from(FBMain.context);
        }

        @Override
        public int getCount() {
            return owner.albums.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the boxed position itself, not the Album.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AlbumViewHolder holder;
            Album album = owner.albums.get(position);


            // A row is inflated and its child views looked up once. The holder stored in the tag
            // is then reused whenever the row is recycled for another position.
            if (convertView == null) {
                convertView = inflater.inflate(FBMain.getIDLayout("fbalbum_row"), null);
                holder = new AlbumViewHolder(this);
                holder.nameView = (TextView) convertView.findViewById(FBMain.getID("row_name"));
                holder.coverView = (ImageView) convertView.findViewById(FBMain.getID("row_ico"));
                holder.dateView = (TextView) convertView.findViewById(FBMain.getID("row_date"));
                holder.countView = (TextView) convertView.findViewById(FBMain.getID("row_tot"));
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }

            holder.nameView.setText(album.name);
            holder.dateView.setText(album.date);
            // The count is shown in parentheses, e.g. total 12 becomes "(12)".
            holder.countView.setText("("+album.total+")");
            // The cover URL is the Graph picture path of the album id plus the active session's
            // access token, so a session must be active while rows bind. The stub drawable shows
            // until the image arrives, and results are cached in memory and on disc.
            owner.imageLoader.displayImage(FBMain.graphUrl + album.id + "/picture?access_token=" + Session.getActiveSession().getAccessToken(), holder.coverView, owner.displayOptions, imageListener);
            return convertView;
        }
    }

    // Parse json response

    final void parseAlbums(Response response) {
        // Starts from an empty list so a reload never appends to the previous result. The spinner
        // is hidden whatever the outcome.
        albums.clear();
        progressBar.setVisibility(View.GONE);
        try {
            JSONArray jsonData = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

            for (int i=0; i<jsonData.length(); i++) {
                JSONObject jsonA = jsonData.getJSONObject(i);

                // Albums whose count is missing or null are skipped and never get a row.
                if (!jsonA.isNull("count")) {
                    Album a = new Album();
                    a.id = jsonA.getString("id");
                    a.name = jsonA.getString("name");
                    a.total = jsonA.getInt("count");
                    String d = jsonA.getString("updated_time");
                    // Keeps only the text before the first T, e.g. "abcTdef" becomes "abc". A
                    // value with no T makes indexOf return -1, so substring throws and the catch
                    // below treats the whole response as a server error.
                    d = d.substring(0, d.indexOf("T"));
                    a.date = d;
                    a.cover = "";

                    albums.add(a);
                }
            }

            // loadAlbums hid both views, so on success exactly one of the message or the list is
            // made visible here.
            if (albums.size() == 0) {
                messageView.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }

            getListView().invalidateViews();

        } catch (Exception e) {
            // Any failure while reading the response, including a missing data array, shows an
            // alert and leaves the list empty and still hidden.
            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
            albums.clear();
        }
    }

    /**
     * user is the Graph path whose albums are fetched; name only drives the title. Needs the views
     * from onCreateView and a non-null FBMain.user.
     */
    public void loadAlbums(String user, String name) {

        albums.clear();
        messageView.setVisibility(View.GONE);
        getListView().setVisibility(View.GONE);



        String title;
        // The user's own albums get a fixed title; anyone else's use a format string with the name
        // substituted.
        if (name.equals(FBMain.user.getName()))
            title = getString(FBMain.getIDString("FB_TITLE_ALBUMS_ME"));
        else
            title = String.format(getString(FBMain.getIDString("FB_TITLE_ALBUMS")), name);
        titleView.setText(title);

        Session session = Session.getActiveSession();
        Request request = createAlbumsRequest(user, session);
        if (request != null) {
            request.setCallback(new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    try {
                        // With no connection rc is -1, which falls to the generic error branch. A
                        // 408 gets its own timeout alert. Every non-200 branch hides the spinner
                        // itself, because parseAlbums does not run.
                        int rc = response.getConnection() == null ? -1 : response.getConnection().getResponseCode();
                        if (rc == 200) {
                            parseAlbums(response);
                        } else if (rc == 408) {
                            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_TIMEOUT")));
                            progressBar.setVisibility(View.GONE);
                        } else {
                            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (IOException ex) {
                        // getResponseCode can throw IOException; it is reported the same way as
                        // other errors.
                        FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            request.executeAsync();
            // The spinner is shown after the request is queued; the callback hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private Request createAlbumsRequest(String user, Session session) {
        // Requests the albums edge of user, with the fields parameter limited to the four values
        // parseAlbums reads.
        Request request = Request.newGraphPathRequest(session, user + "/albums", null);
        Set<String> fields = new HashSet<String>();
        String[] requiredFields = new String[]{
                "id",
                "name",
                "count",
                "updated_time"
        };
        // Collecting the fields in a HashSet means their order in the joined string is not fixed;
        // only which fields are present matters here.
        fields.addAll(Arrays.asList(requiredFields));
        Bundle parameters = request.getParameters();
        String f = TextUtils.join(",", fields);
        // Writes fields into the request's own parameter bundle, which is then stored back on the
        // request.
        parameters.putString("fields", f);
        request.setParameters(parameters);
        return request;
    }


}
