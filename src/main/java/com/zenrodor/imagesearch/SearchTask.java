package com.zenrodor.imagesearch;

import com.zenrodor.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Runs one search on a worker thread. It fetches JSON, lets parseResults fill the URL lists,
 * records any failure in errorMessage and always ends by posting SearchUiUpdate.
 */
class SearchTask implements Runnable {

    final ImageSearch search;
    /**
     * Resource id of the overlay progress view, which SearchUiUpdate hides again.
     */
    final int progressId;

    SearchTask(ImageSearch search, int progressId) {
        this.search = search;
        this.progressId = progressId;
    }

    @Override
    public void run() {
        // forget the error of a previous search
        search.errorMessage = null;

        //Create a new HttpClient with timeouts
        HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            // Both limits are 10 s. A read timeout surfaces as the SocketTimeoutException caught
            // below.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse response;
        
        //get the phrase typed into the textbox for searching
        String query = search.searchField.getText().toString().trim();

        //encode for the request url
        String encodedQuery;
        try {
            // The trimmed query is form-encoded, so "red car" becomes "red+car".
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // fall back to unencoded text
            encodedQuery = search.searchField.getText().toString().trim();
        }
        
        // add query to search url
        StringBuilder url = new StringBuilder(100);
        // Builds, for example, "...?q=red+car&s=0&p=80". s and p are always these fixed values.
        url.append(ImageSearch.searchUrl);
        url.append("q=");
        url.append(encodedQuery);
        url.append("&s=0&p=");
        url.append(80); 
        HttpGet httpGet = new HttpGet(url.toString());
        MyLog.d(url.toString());
        httpGet.addHeader("Content-Type", "application/json");
        
        try {
            response = httpclient.execute(httpGet);

            // A non-200 status is a server error.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    String resultJson = EntityUtils.toString(entity);
                    if (resultJson != null && !resultJson.equals("")) {
                        MyLog.d(resultJson);
                        // parseResults may show its own error dialog. In that case errorMessage
                        // stays null here.
                        search.parseResults(resultJson);
                    } else {
                        // empty response
                        String packageName = search.getPackageName();
                        int notFoundId = search.getResources().getIdentifier("image_search_server_noresults", "string", packageName);
                        search.errorMessage = search.getResources().getString(notFoundId);
                    }
                } else {
                    // counted as 200 status code, but no things returned
                    String packageName = search.getPackageName();
                    int notFoundId = search.getResources().getIdentifier("image_search_server_noresults", "string", packageName);
                    search.errorMessage = search.getResources().getString(notFoundId);
                }
            } else {
                search.errorMessage = search.getResources().getString(search.getResources().getIdentifier("image_search_server_error", "string", search.getPackageName()));
            }
        } catch (SocketTimeoutException timeout) {
            //server too slow
            String packageName = search.getPackageName();
            int timeoutId = search.getResources().getIdentifier("image_search_server_timeout", "string", packageName);
            search.errorMessage = search.getResources().getString(timeoutId);
        } catch (IOException e) {
            //server response error
            String packageName = search.getPackageName();
            int errorId = search.getResources().getIdentifier("image_search_server_error", "string", packageName);
            search.errorMessage = search.getResources().getString(errorId);            
        }
        httpclient.getConnectionManager().shutdown();

        // fix up progress bar, update UI
        search.runOnUiThread(new SearchUiUpdate(this));
        // showError also posts to the UI thread, so the error dialog appears after the reset
        // queued above.
        if (search.errorMessage != null) {
            search.showError(search.errorMessage);
        }
    }

}
