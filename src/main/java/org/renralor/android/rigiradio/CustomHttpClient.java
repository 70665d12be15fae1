/*
 * Two blocking static helpers send a POST or GET through HttpURLConnection with 20-second connect
 * and read timeouts and an empty User-Agent, then read the whole response body line by line into
 * one buffer. Any IOException inside is caught and printed, so despite the throws clauses callers
 * get an empty or partly filled result instead of an exception. Both block until the body is read,
 * so they belong off the main thread.
 */
package org.renralor.android.rigiradio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class CustomHttpClient {

	/** The time it takes for our client to timeout */
    public static final int HTTP_TIMEOUT = 20 * 1000; // milliseconds


    /**
     * data goes out as a UTF-8 body; gzip only adds Accept-Encoding, and the reply is unzipped
     * only when the server's Content-Encoding says gzip, so a plain reply is still read correctly.
     */
    public static StringBuffer executeHttpPost(String url, String data, boolean gzip) throws IOException {
    	Log.d("radiosemapp", "executeHttpPost url: " + url);

    	StringBuffer response = new StringBuffer("");

        try {
            URL urlconn = new URL(url);
            HttpURLConnection urlconnection = (HttpURLConnection) urlconn.openConnection();

            urlconnection.setReadTimeout(HTTP_TIMEOUT);
            urlconnection.setConnectTimeout(HTTP_TIMEOUT);
            if (gzip) urlconnection.setRequestProperty("Accept-Encoding", "gzip");
            urlconnection.setRequestProperty("User-Agent", "");
            urlconnection.setRequestMethod("POST");

            urlconnection.setDoInput(true); /* InputStream */
            urlconnection.setDoOutput(true); /* OutputStream */

            urlconnection.connect();

            OutputStream os = urlconnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            // For an HTTP error status getInputStream throws, which lands in the catch below and
            // yields an empty result.
            InputStream in = urlconnection.getInputStream();
            String encoding = urlconnection.getHeaderField("Content-Encoding");
            // No charset is given to InputStreamReader, so the body is decoded with the platform
            // default.
            BufferedReader reader = (encoding != null && encoding.equalsIgnoreCase("gzip")) ?
            		new BufferedReader(new InputStreamReader(new GZIPInputStream(in))) :
            		new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = reader.readLine()) != null) response.append(line);
            reader.close();
            urlconnection.disconnect();

        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        // If the failure came while reading, the buffer keeps the lines appended before it.
        return response;
    }


    /**
     * Same flow as executeHttpPost without a request body or gzip handling, returning the text as
     * a String.
     */
    public static String executeHttpGet(String url) throws Exception {
        StringBuffer response = new StringBuffer("");

        try {
            URL urlconn = new URL(url);
            HttpURLConnection urlconnection = (HttpURLConnection) urlconn.openConnection();

            urlconnection.setReadTimeout(HTTP_TIMEOUT);
            urlconnection.setConnectTimeout(HTTP_TIMEOUT);
            urlconnection.setRequestProperty("User-Agent", "");
            urlconnection.setRequestMethod("GET");

            urlconnection.setDoInput(true); /* InputStream */

            urlconnection.connect();

            InputStream in = urlconnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while((line = reader.readLine()) != null) response.append(line);
            reader.close();
            urlconnection.disconnect();

        } catch (IOException ioException) {
            ioException.printStackTrace();
        } 

        return response.toString();
    }

}
