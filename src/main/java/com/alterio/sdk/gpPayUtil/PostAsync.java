/*
 * Sends postData as a UTF-8, form-encoded POST body to uri on the AsyncTask's background thread
 * and returns the whole reply, decoded as UTF-8. Both setters must be called before execute,
 * because doInBackground reads the fields without checking them. A null uri or postData lands in
 * the catch and yields "". Any other failure is printed and also turned into "", including an
 * error status that makes getInputStream throw, so a failed request looks the same as an empty
 * reply.
 */
package com.alterio.sdk.gpPayUtil;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a form string to a URL and gives back the reply body ("" when the request fails).
 */
public class PostAsync extends AsyncTask<Void, Void, String> {
    private String uri;
    private String postData;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(postData.getBytes("UTF-8"));
            out.close();
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
