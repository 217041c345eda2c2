/*
 * Fetches one thumbnail URL in the background, decodes it into thumbnailCache, clears its
 * loadingUrls mark and posts ThumbnailUpdateRunnable so the grid redraws. On a non-200 status or a
 * network error nothing is cached.
 */
package com.zenrodor.imagesearch;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

class ThumbnailLoadTask extends AsyncTask {

        final ImageSearch search;

        ThumbnailLoadTask(ImageSearch search) {
            super();
            this.search = search;
        }

        @Override
        protected Object doInBackground(Object... files) {
            // Only the first URL of the array that MyAdapter passes is fetched.
            return downloadThumbnail((String[]) files);
        }

        protected Boolean downloadThumbnail(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();
            // A read taking over ten seconds fails with an IOException and takes the catch path
            // below.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            boolean bitmapDownloaded = true;
            try {
                HttpResponse response = httpClient.execute(new HttpGet(urls[0]));
                // A non-200 status is turned into an IOException so it takes the same failure
                // path.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    throw new IOException(response.getStatusLine().toString());
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
                // Stored under the same URL key that MyAdapter checks, and added before the
                // loading mark is removed.
                search.thumbnailCache.put(urls[0], BitmapFactory.decodeStream(bufferedEntity.getContent(), null, null));
                search.loadingUrls.remove(urls[0]);
                // Posting keeps notifyDataSetChanged on the UI thread.
                search.runOnUiThread(new ThumbnailUpdateRunnable(this));
            } catch (IOException e) {
                // Not marked loading any more, so the cell tries again when it is next shown.
                search.loadingUrls.remove(urls[0]);
                bitmapDownloaded = false;
            }
            httpClient.getConnectionManager().shutdown();
            return bitmapDownloaded;
        }
    }
