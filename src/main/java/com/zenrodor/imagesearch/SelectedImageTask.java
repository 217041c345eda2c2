/*
 * Downloads the full image for a tapped result in the background, decodes it, hands the bitmap to
 * ImageSearch.listener, then finishes the activity. With no listener set, the download still runs
 * but nothing is delivered and the activity stays open. Any IOException shows the server error
 * dialog.
 */
package com.zenrodor.imagesearch;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

class SelectedImageTask extends AsyncTask {

        final ImageSearch search;

        SelectedImageTask(ImageSearch search) {
            super();
            this.search = search;
        }

        @Override
        protected Object doInBackground(Object... files) {
            // The varargs array is the String[] that onItemClick passes to execute; only its first
            // URL is used.
            return downloadImage((String[]) files);
        }

        protected Boolean downloadImage(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();
            // Reads time out after ten seconds; only this timeout is set on the client.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            boolean bitmapDownloaded = true;
            try {
                HttpResponse response = httpClient.execute(new HttpGet(urls[0]));
                // Buffers the whole body so decodeStream reads from memory.
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
                if (ImageSearch.listener != null) {
                    // Runs on the worker thread, so the listener is called off the UI thread.
                    ImageSearch.listener.onImageSearchItemSelected(BitmapFactory.decodeStream(bufferedEntity.getContent(), null, null));
                    search.finish();
                }
            } catch (IOException e) {
                // A network failure is said, and turns the return value to false.
                search.showError(search.getString(search.getResources().getIdentifier("image_search_server_error", "string", search.getPackageName())));
                bitmapDownloaded = false;
            }
            httpClient.getConnectionManager().shutdown();
            return bitmapDownloaded;
        }
    }
