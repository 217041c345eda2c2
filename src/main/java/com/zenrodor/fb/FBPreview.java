/*
 * Fragment that shows one photo at full size and lets the user pick it, go back or close.
 * loadPhoto clears the preview, shows the spinner and starts an image load. Its
 * PreviewFadeInListener hides the spinner on completion, after which the choose button passes the
 * drawn bitmap to the listener's onSelect. The spinner is a static field so that the load listener
 * can reach it, which ties it to the last view this class created.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class FBPreview extends Fragment {

    OnPreviewListener listener;

    ImageView previewView;
    private DisplayImageOptions displayOptions;

    /**
     * Assigned in onCreateView and read by PreviewFadeInListener; both loadPhoto and that listener
     * need it to be non-null.
     */
    static ProgressBar progressBar;

    protected ImageLoader imageLoader = ImageLoader.getInstance();


    public interface OnPreviewListener {
        public void onSelect(Bitmap bitmap);
        public void onClose();
        public void onBack();
    }

    public void setListener(OnPreviewListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(FBMain.getIDLayout("fbpreview"), container, false);

        progressBar = (ProgressBar) view.findViewById(FBMain.getID("activity_circle"));

        previewView = (ImageView) view.findViewById(FBMain.getID("preview"));

        ImageView imageView = (ImageView) view.findViewById(FBMain.getID("choose"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the bitmap currently drawn in the preview, once the photo has loaded.
                Drawable shown = previewView.getDrawable();
                // A cleared or unfinished preview holds no bitmap, so the click is ignored in that
                // case.
                if (FBPreview.this.listener != null && shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null) {
                    FBPreview.this.listener.onSelect(((BitmapDrawable) shown).getBitmap());
                }
            }
        });

        imageView = (ImageView) view.findViewById(FBMain.getID("back"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FBPreview.this.listener != null) {
                    FBPreview.this.listener.onBack();
                }
            }
        });

        Button button = (Button) view.findViewById(FBMain.getID("close"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FBPreview.this.listener != null)
                    FBPreview.this.listener.onClose();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the grid options, there is no stub image, so the preview stays blank until the
        // load ends.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Needs onCreateView to have run, because it uses progressBar and previewView, and needs an
     * active session for the token. urlS is a full-size photo URL, and the access token is
     * appended to it as a query parameter.
     */
    public void loadPhoto(String urlS) {
        progressBar.setVisibility(View.VISIBLE);

        // Clears the previous photo so it is neither shown nor chosen while the new one loads.
        previewView.setImageBitmap(null);

        // A new listener is made per call, but its loadedUrls list is static, so a photo previewed
        // before is shown without a fade.
        imageLoader.displayImage(urlS + "?access_token=" + Session.getActiveSession().getAccessToken(),
                previewView, displayOptions, new PreviewFadeInListener());
    }

}
