/*
 * Shows the signed-in user's friends in an alphabetically sectioned list. loadFriends sends an
 * asynchronous Graph request for me/friends. On HTTP 200, parseFriends rebuilds the friends list
 * with the user first under key "#" and replaces the adapter. MyAdapter groups friends by the
 * uppercased first character of their key into sectionKeys and friendsBySection. It flattens them
 * into list positions, with one header row per section followed by that section's sorted friends.
 * getSectionAndItem and findPosition convert between positions and section/friend pairs; the
 * SectionIndexer methods build on them, and taps on friend rows go to OnSelectionChangedListener.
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
import android.widget.SectionIndexer;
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
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriends extends ListFragment {

    /**
     * Visible while a friends request is in flight; hidden by parseFriends or by the callback's
     * error branches.
     */
    ProgressBar progressBar;


    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;

    /**
     * Raw list rebuilt by parseFriends. MyAdapter copies it into sections only when it is
     * constructed, so any change here needs a new adapter.
     */
    ArrayList<Friend> friends = new ArrayList<Friend>();

    // Interface

    OnSelectionChangedListener listener;

    /**
     * Host callbacks for a chosen friend's id and name, and for the close button.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(String id, String name);
        void onClose();
    }

    public void setSelectionChangedListener(OnSelectionChangedListener l) {
        listener = l;
    }

    // UI
    private MyAdapter adapter;
    /**
     * Set once onCreateView has built the layout. parseFriends checks it before calling
     * getListView, which needs the view to exist.
     */
    private boolean viewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(FBMain.getIDLayout("fbfriend"), container, false);

        progressBar = (ProgressBar) rootView.findViewById(FBMain.getID("activity_circle"));

        // close
        Button closeButton = (Button) rootView.findViewById(FBMain.getID("close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        viewCreated = true;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // No adapter is set here; the list gets one only when parseFriends runs.
        super.onActivityCreated(savedInstanceState);

        // image options
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(FBMain.getIDDrawable("fbnofriend"))
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Image loading continues during a normal scroll and pauses only during a fling.
        PauseOnScrollListener pauseOnScroll = new PauseOnScrollListener(imageLoader, false, true);
        getListView().setOnScrollListener(pauseOnScroll);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are ignored when there is no host. The adapter field exists only after parseFriends
        // has run.
        if (listener == null)
            return;

        // Position uses the flattened header-plus-friend numbering, so it must go through the
        // adapter rather than index friends directly; header taps are dropped below.
        SectionAndItem<Friend> item = adapter.getSectionAndItem(position);
        if (item.getType() == SectionAndItem.Type.ITEM_OBJECT) {
            Friend f = item.object;

            listener.onSelectionChanged(f.id, f.name);
        }
    }


    // ==============================================================================================
    // Friends
    // ==============================================================================================


    public static class SectionAndItem<T>  {
        /**
         * Section the row belongs to; set for headers and friends alike.
         */
        public String sectionKey;
        /**
         * Null marks a section header; any non-null value marks a friend row.
         */
        public T object;

        public static enum Type {
            ITEM_OBJECT,
            SECTION_HEADER
        }

        public SectionAndItem(String sectionKey, T object) {
            this.sectionKey = sectionKey;
            this.object = object;
        }

        public Type getType() {
            if (object == null) {
                return Type.SECTION_HEADER;
            }
            return Type.ITEM_OBJECT;
        }
    }

    public static class MyAdapter
            extends BaseAdapter
            implements SectionIndexer
    {
        /**
         * Sections are derived from owner.friends once, in the constructor, through buildSections;
         * later edits to that list are not reflected.
         */
        final FBFriends owner;
        /**
         * Section keys in display order once buildSections has sorted them; each key maps to a
         * non-empty list in friendsBySection.
         */
        private List<String> sectionKeys = new ArrayList<String>();
        private Map<String, ArrayList<Friend>> friendsBySection = new HashMap<String, ArrayList<Friend>>();
        private LayoutInflater inflater;
        private ImageLoadingListener imageListener = new FriendFadeInListener();


        public MyAdapter(FBFriends context) {
            super();
            owner = context;
            inflater = LayoutInflater.from(FBMain.context);
            buildSections();
        }

        // ==============================================================================================
        // Adapter
        // ==============================================================================================

        @Override
        public int getCount() {
            // One header per section plus every friend, e.g. section A with 2 friends and B with 1
            // give 2 + 3 = 5 rows.
            int count = sectionKeys.size();
            for (List<Friend> friendList : friendsBySection.values()) {
                count += friendList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            SectionAndItem<Friend> obj = getSectionAndItem(position);
            // Header rows yield null.
            return (obj.getType() == SectionAndItem.Type.ITEM_OBJECT) ? obj.object : null;
        }

        /**
         * The section key is the first character of key, uppercased, e.g. "xyz" gives "X", and the
         * user's own entry stays "#". A null or empty key yields "", so all such friends share one
         * section.
         */
        protected String getSectionKeyOfGraphObject(Friend friend) {
            String key = friend.key;
            if (key != null && key.length() > 0) {
                key = key.substring(0, 1).toUpperCase();
            }
            return (key == null) ? "" : key;
        }

        @Override
        public long getItemId(int i) {
            SectionAndItem<Friend> obj = getSectionAndItem(i);
            // Headers, a null lookup and friends without an id give 0; otherwise the Graph id
            // string is parsed as a long.
            return (obj == null || obj.object == null || obj.object.id == null) ?
                    0 : Long.parseLong(obj.object.id);
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds: plain TextView headers and inflated friend rows.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result = convertView;
            SectionAndItem<Friend> item = getSectionAndItem(position);

            switch (item.getType()) {
                case SECTION_HEADER:
                    TextView headerView = null;
                    // A recycled view is reused as a header only when its class is exactly
                    // TextView. A recycled friend row fails that check, so a fresh header is
                    // inflated.
                    if ((result != null) && (result.getClass() == TextView.class)) {
                        headerView = (TextView) result;
                    }

                    if (headerView == null) {
                        headerView = (TextView) inflater.inflate(FBMain.getIDLayout("fblistheader"), null);
                        result = headerView;
                    }


                    headerView.setText(item.sectionKey);

                    break;

                case ITEM_OBJECT:
                    FriendViewHolder holder;

                    // A null view or a recycled header both need a new friend row; otherwise the
                    // holder stored in the tag is reused.
                    if (result == null || result.getClass() == TextView.class) {
                        result = inflater.inflate(FBMain.getIDLayout("fbfriend_row"), null);
                        holder = new FriendViewHolder(this);
                        holder.nameView = (TextView) result.findViewById(FBMain.getID("row_name"));
                        holder.photoView = (ImageView) result.findViewById(FBMain.getID("row_ico"));
                        result.setTag(holder);
                    } else {
                        holder = (FriendViewHolder) result.getTag();
                    }

                    Friend f = item.object;

                    holder.nameView.setText(f.name);
                    // The photo URL is the Graph picture path for the friend id plus the active
                    // session token, so a session must be active while rows bind.
                    owner.imageLoader.displayImage(FBMain.graphUrl + f.id + "/picture?access_token=" + Session.getActiveSession().getAccessToken(), holder.photoView, owner.displayOptions, imageListener);

                default:
                    break;
            }

            return result;
        }


        @Override
        public int getSectionForPosition(int position) {
            SectionAndItem<Friend> info = getSectionAndItem(position);
            // Index of the row's section, clamped to [0, size-1]. An unknown key (indexOf -1) and
            // an empty list both end up as 0.
            return (info == null) ? 0 : Math.max(0, Math.min(sectionKeys.indexOf(info.sectionKey), sectionKeys.size() - 1));
        }

        @Override
        public int getPositionForSection(int section) {
            // Clamps the requested section into range, e.g. 7 with 3 sections becomes 2. With no
            // sections it becomes 0, fails the size check, and 0 is returned; otherwise the result
            // is the header's position.
            section = Math.max(0, Math.min(section, sectionKeys.size() - 1));
            return (section < sectionKeys.size()) ? findPosition(sectionKeys.get(section), null) : 0;
        }

        @Override
        public Object[] getSections() {
            // Keys in display order, for the fast-scroll index.
            return sectionKeys.toArray();
        }


        // ==============================================================================================
        // Sections
        // ==============================================================================================

        int findPosition(String sectionKey, Friend obj) {
            // Each section passed adds its header and, unless it is the target, all its friends.
            // E.g. with A holding 2 friends and B holding 1, looking for B: after A the position
            // is 1 + 2 = 3, and B's header makes it 4.
            int position = 0;
            boolean foundSection = false;

            for (String itemSectionKey : sectionKeys) {
                position++;
                if (itemSectionKey.equals(sectionKey)) {
                    foundSection = true;
                    break;
                }

                position += friendsBySection.get(itemSectionKey).size();
            }

            // An unknown section key gives -1.
            if (!foundSection) {
                return -1;
            }

            // With a friend, counting continues until its id matches, e.g. B's first friend
            // returns 4. A friend not in that section gives -1.
            if (obj != null) {
                for (Friend i : friendsBySection.get(sectionKey)) {
                    if (!(i.id.equals(obj.id))) {
                        position++;
                    } else {
                        return position;
                    }
                }
                return -1;
            }

            // Without a friend the header's own position is wanted, one less than the count, e.g.
            // 4 - 1 = 3 for B.
            return position - 1;
        }

        /**
         * Groups friends in input order, sorts each section by key, then sorts the keys; both
         * sorts use the default-locale Collator.
         */
        private void buildSections() {
            sectionKeys = new ArrayList<String>();
            friendsBySection = new HashMap<String, ArrayList<Friend>>();

            for (Friend i : owner.friends) {
                String sectionKey = getSectionKeyOfGraphObject(i);
                // The first friend with a new key opens its section, so every key in sectionKeys
                // has a list.
                if (!friendsBySection.containsKey(sectionKey)) {
                    sectionKeys.add(sectionKey);
                    friendsBySection.put(sectionKey, new ArrayList<Friend>());
                }

                friendsBySection.get(sectionKey).add(i);
            }

            final Collator col = Collator.getInstance();
            for (List<Friend> friends : friendsBySection.values()) {
                Collections.sort(friends, new java.util.Comparator<Friend>() {
                    @Override
                    public int compare(Friend friend, Friend friend2) {
                        return compareFriends(friend, friend2);
                    }

                    public int compareFriends(Friend friend, Friend friend2) {
                        return FBFriends.compareFriendKeys(friend, friend2, col);
                    }
                });
            }

            // Section order is fixed only after all friends are grouped; findPosition and
            // getSectionAndItem both walk sections in this order.
            Collections.sort(sectionKeys, Collator.getInstance());
        }



        /**
         * Maps a flat position to its section and friend, or returns null when there are no
         * sections.
         */
        public SectionAndItem<Friend> getSectionAndItem(int position) {

            if (sectionKeys.size() == 0) {
                return null;
            }

            String sKey;
            Friend obj = null;

            Iterator<String> i = sectionKeys.iterator();
            while (true) {
                // past the last section: no match
                if (!i.hasNext()) {
                    sKey = null;
                    break;
                }
                sKey = i.next();
                // Each section first uses one position for its header. A position that is 0 here
                // is that header, and obj stays null.
                if (position-- == 0) {
                    break;
                }

                List<Friend> section = friendsBySection.get(sKey);
                // Otherwise the remaining position either falls inside this section's friends or
                // skips past them. E.g. with A(2) and B(1), position 2 gives A's second friend and
                // position 3 gives B's header.
                if (position < section.size()) {
                    obj = section.get(position);
                    break;
                }
                position -= section.size();
            }

            // Running out of sections means the position was at least getCount().
            if (sKey == null) {
                throw new IndexOutOfBoundsException("position");
            }

            return new SectionAndItem<Friend>(sKey, obj);
        }
    }

    // Parse json response

    private void parseFriends(Response response) {

        // Without a known user nothing is parsed and the current adapter is kept.
        if (FBMain.user != null) {
            friends.clear();
            progressBar.setVisibility(View.GONE);

            try {

                // me
                Friend me = new Friend();
                // The signed-in user is added first under key "#", so it gets its own section
                // instead of sorting under its name's first letter.
                me.key = "#";
                me.name = FBMain.user.getName();
                me.id = FBMain.user.getId();
                friends.add(me);

                JSONArray jsonData = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

                for (int i=0; i<jsonData.length(); i++) {
                    JSONObject jsonF = jsonData.getJSONObject(i);

                    Friend f = new Friend();
                    f.id = jsonF.getString("id");
                    f.name = jsonF.getString("name");
                    // The key is the name, so friends are sectioned and ordered by their names.
                    f.key = jsonF.getString("name");

                    friends.add(f);
                }
                // getListView needs the created view, so this step is skipped before onCreateView.
                if (viewCreated)
                    getListView().invalidateViews();

            } catch (JSONException e) {
                FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                // A bad response shows an alert and clears every entry, including the user's own,
                // so the adapter below is built empty.
                friends.clear();
            }
            // A new adapter is required because sections are computed only in its constructor. It
            // is built on both the success path and the JSON-error path.
            adapter = new MyAdapter(this);
            setListAdapter(adapter);

        }

    }

    /**
     * Requires an active session and the views from onCreateView, since the callback uses the
     * spinner.
     */
    public void loadFriends() {

        Session session = Session.getActiveSession();
        Request request = createFriendsRequest(session);
        if (request != null) {
            request.setCallback(new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    try {
                        // With no connection rc is -1, which takes the generic error branch, and
                        // 408 gets the timeout alert. Non-200 branches hide the spinner themselves
                        // because parseFriends does not run.
                        int rc = response.getConnection() == null ? -1 : response.getConnection().getResponseCode();
                        if (rc == 200) {
                            parseFriends(response);
                        } else if (rc == 408) {
                            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_TIMEOUT")));
                            progressBar.setVisibility(View.GONE);
                        } else {
                            FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (IOException ex) {
                        // getResponseCode can throw IOException; it is reported as a server error.
                        FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            request.executeAsync();
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    private Request createFriendsRequest(Session session) {
        // Requests the me/friends edge, limited to id and name, the only fields parseFriends
        // reads.
        Request request = Request.newGraphPathRequest(session, "me/friends", null);

        Set<String> fields = new HashSet<String>();
        String[] requiredFields = new String[] {
                "id",
                "name"
        };
        // The HashSet leaves the order of the two fields in the joined string unspecified.
        fields.addAll(Arrays.asList(requiredFields));

        Bundle parameters = request.getParameters();
        String f = TextUtils.join(",", fields);
        parameters.putString("fields", f);
        request.setParameters(parameters);

        return request;
    }

    /**
     * Orders by key with the given Collator. A null key sorts before a non-null one, and two null
     * keys compare equal.
     */
    static int compareFriendKeys(Friend f1, Friend f2, Collator c) {
        String s1 = f1.key;
        String s2 = f2.key;
        if ((s1 != null) && (s2 != null)) {
            int result = c.compare(s1, s2);
            if (result != 0) {
                return result;
            }
        } else if (s1 != null || s2 != null) {
            return (s1 == null) ? -1 : 1;
        }
        return 0;
    }
}
