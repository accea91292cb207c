/*
 * Fetches a URL over HTTP GET on a background thread, parses the body as JSON and reports its
 * boolean "activate" to a listener. The listener gets onTaskStart before the fetch and
 * onTaskComplete with the result afterwards. Any failure along the way yields false.
 */
package com.ixvevex.asr.promo;

import android.os.AsyncTask;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AsyncTaskCompleteListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoActivatorAsync extends AsyncTask<String, Boolean, Boolean> {
    String tag=this.getClass().getName();
    private AsyncTaskCompleteListener<Boolean> listener;

    public PromoActivatorAsync(AsyncTaskCompleteListener<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        this.listener.onTaskStart(null);
        AppHelper.Log(tag,"Promo Activator checking activation status");

    }

    @Override
    protected Boolean doInBackground(final String... args) {
        // Only the first argument is read, so execute must be given at least one URL.
        String url=args[0];
        AppHelper.Log(tag,"Promo Activator loading " + url);

        String serverResponse=readFromServer(url);
        AppHelper.Log(tag,"Promo Activator serverResponse was "+ serverResponse);
        // The default of false is returned when the body is empty, is not JSON or lacks
        // "activate".
        Boolean result=false;
        try {
            JSONObject jObject = new JSONObject(serverResponse);
            result=jObject.getBoolean("activate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AppHelper.Log(tag,"Promo Activator calling onTaskComplete with "+result);

        this.listener.onTaskComplete(result);
    }

    /**
     * Returns the body with line breaks removed, or an empty string on a non-200 status or any
     * exception. Both cases make the JSON parse fail.
     */
    public String readFromServer(String url){

        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try{
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null){

                    builder.append(line);
                }
            } else {
                AppHelper.Log(tag,"Failed to load url " + url);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return builder.toString();
    }
}
