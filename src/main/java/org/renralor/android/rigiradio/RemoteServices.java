/*
 * Builds request URLs for the remote radio API and turns the responses into entity objects through
 * HttpObjectServices. The constructor sets up error messages and compression on the HTTP helper,
 * and it stores the Application in a static field that createApiUrl uses to read the version code.
 * At least one instance must therefore exist before any sync or list method runs. Settings,
 * colors, flyers, streams and program lists go through createApiUrl, while the like and dislike
 * calls build their URLs directly. Two raw stream openers return null when they fail.
 */
package org.renralor.android.rigiradio;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.renralor.android.rigiradio.entities.AppColors;
import org.renralor.android.rigiradio.entities.Beallitas;
import org.renralor.android.rigiradio.entities.LogNaplo;
import org.renralor.android.rigiradio.entities.Musor;
import org.renralor.android.rigiradio.entities.Radio;
import org.renralor.android.rigiradio.entities.Streams;
import org.renralor.android.rigiradio.entities.Zenelike;
import org.renralor.android.rigiradio.tools.HttpObjectServices;

public class RemoteServices {
	// work http get objects
	private HttpObjectServices _http = null;

	/**
	 * Static and overwritten by each new instance; createApiUrl dereferences it without a check.
	 */
	private static Application app;
	
    public RemoteServices(Application ctx)
    {
        // for json http
    	_http = new HttpObjectServices("", "", "", null, ctx);
    	// Three fallback messages are set up front: a generic operation failure, a network error
    	// and a missing connection.
    	_http.setDefaultErrMessage(ctx.getString(R.string.msg_muvelet_hiba));
    	_http.setNetErrMessage(ctx.getString(R.string.msg_net_hiba));
    	_http.setNoNetErrMessage(ctx.getString(R.string.msg_no_net));

    	// Registers string resources under these keys for HttpObjectServices to use as error
    	// messages.
    	HttpObjectServices.ErrorMessages msgs = new HttpObjectServices.ErrorMessages();
    	msgs.put("login_hiba", R.string.msg_login_hiba);
    	msgs.put("missing_field", R.string.msg_missing_field);
    	msgs.put("cannot_delete_default", R.string.msg_cannot_delete_default);
    	msgs.put("email_error", R.string.msg_email_error);
    	msgs.put("email_reserved", R.string.msg_email_reserved);
    	msgs.put("username_reserved", R.string.msg_username_reserved);
    	_http.setErrMessages(msgs);
        _http.setCompressionEnabled(true);
        app = ctx;
    }
    
    /**
     * Example: params "sync=radio" and file_level "beallitasok" with version code 12 yield
     * "?os=android&vercode=12&type=beallitasok&sync=radio&sku=rigiradio" appended to
     * interface.php. A null file_level or params simply drops its part.
     */
    private static String createApiUrl(String params, String file_level) throws UnsupportedEncodingException{
    	 // Stays -1 if the package lookup fails, and the request is still sent with that value.
    	 int vercode = -1;
    	 Context context = app.getApplicationContext();
    	 try {
    		 vercode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    	 } catch (PackageManager.NameNotFoundException e) {
    		 e.printStackTrace();
    	 }
    	 String query = "vercode="+String.valueOf(vercode);

    	 if (file_level!=null)
    		 query += "&type=" + file_level;

    	 if (params!=null)
    		 query += "&" + params;

        query += "&sku=rigiradio";

        String android = "?os=android&";

        String url = "https://api.radio-service.example/radio/interface.php" + android + query;
    	 Log.i("radiosemapp", "createApiUrl: " + url);
    	 return url;
     }
    
    private static String createUrl(String params) throws Exception{
        String url = "https://api.radio-service.example/radio/"+ params;
       	
		return url;
    }


    public void sendLog(LogNaplo naplo) throws Exception
    {
		String line = "?sku=rigiradio";

        // The log entry is posted as the body, and the sku is the only query parameter.
        _http.postObject("https://api.radio-service.example/radio/log.php"+ line, naplo, null);
    }
    
    // 1. beállítások
    public Beallitas syncBeallitasok(String mezo) throws Exception
    {
    	String params = "sync=beallitasok";
    	
    	// mezo is appended without URL encoding, so it must already be safe in a query string.
    	if (mezo!=null)
    		 params += "&mezo=" + mezo;
    	 
    	String url = createApiUrl(params, "beallitasok");

    	return (Beallitas) _http.getObject(url, Beallitas.class);
    }

    // 5. radio
    public Radio syncRadio() throws Exception
    {
    	String params = "sync=radio";

    	String url = createApiUrl(params, "beallitasok");

    	return (Radio) _http.getObject(url, Radio.class);
    }

    // 3. colors
    public List<AppColors> syncColors() throws Exception
    {
		String params = "sync=color";

		String url = createApiUrl(params, "beallitasok");

		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		return Arrays.asList((AppColors[]) _http.getObject(url, AppColors[].class));
    }

    // 4. flyers
    public List<String> syncFlyers(int stream_id) throws Exception
    {		
		String params = "sync=flyer&stream_id=" +  String.valueOf(stream_id);

		String url = createApiUrl(params, "beallitasok");
		
		return Arrays.asList((String[]) _http.getObject(url, String[].class));
    }
    
    // 2. streamek
    public List<Streams> syncStreams() throws Exception
    {
    	String params = "sync=stream";
    	String url = createApiUrl(params, "musor");
    	return Arrays.asList((Streams[]) _http.getObject(url, Streams[].class));
    }

    // 3. műsorok
    public LinkedList<Musor> getMusorok(int stream_id) throws Exception
    {
		String params = "sync=musor";

		// Zero or a negative id omits the stream filter and requests the unfiltered list.
		if (stream_id > 0)
			params += "&stream=" + String.valueOf(stream_id);

		String url = createApiUrl(params, "musor");

		// Copied into a LinkedList so that, unlike the other list results, callers can add and
		// remove entries.
		return new LinkedList<>(Arrays.asList((Musor[]) _http.getObject(url, Musor[].class)));
    }
    // 4. számnevek
    public String getSongTitle(String title) throws Exception
    {
		// title is used as a full URL and must already carry a query string, because only
		// "&os=android" is appended.
		String url =  title + "&os=android";

		return (String) _http.getObject(url, String.class);
    }
    // 5. számlike
    public Zenelike getZenelike(int stream_id) throws Exception
    {
		// Without an action parameter this only reads the current like state of the stream.
		String url = "https://api.radio-service.example/radio/zenelike/rigiradio.php?os=android&stream_id=" + String.valueOf(stream_id);

		return (Zenelike) _http.getObject(url, Zenelike.class);
    }

    // 6. szám lájk
    public Zenelike setZeneLike(int stream_id) throws Exception
    {
		String params = "&action=like";

		// The like and dislike calls differ only in the action value, and each one returns the
		// updated Zenelike from the server.
		String url = "https://api.radio-service.example/radio/zenelike/rigiradio.php?os=android&stream_id=" + String.valueOf(stream_id) + params;

		return (Zenelike) _http.getObject(url, Zenelike.class);
    }

	// 6. szám lájk visszavonás
	public Zenelike setZeneUnLike(int stream_id) throws Exception
	{
		String params = "&action=unlike";

		String url = "https://api.radio-service.example/radio/zenelike/rigiradio.php?os=android&stream_id=" + String.valueOf(stream_id) + params;

		return (Zenelike) _http.getObject(url, Zenelike.class);
	}

    // 7. szám dislájk
	public Zenelike setZeneDislike(int stream_id) throws Exception
    {
		String params = "&action=dislike";

		String url = "https://api.radio-service.example/radio/zenelike/rigiradio.php?os=android&stream_id=" + String.valueOf(stream_id) + params;

		return (Zenelike) _http.getObject(url, Zenelike.class);
    }

	// 7. szám dislájk visszavonás
	public Zenelike setZeneUnDislike(int stream_id) throws Exception
	{
		String params = "&action=undislike";

		String url = "https://api.radio-service.example/radio/zenelike/rigiradio.php?os=android&stream_id=" + String.valueOf(stream_id) + params;

		return (Zenelike) _http.getObject(url, Zenelike.class);
	}

    /**
     * HTTP service for getting a content file
     */
    
    public InputStream getContentFile(String fileName) {
    	URLConnection ucon;
        try {
            // fileName is concatenated unencoded into the query.
            URL url = new URL( "https://api.radio-service.example/radio/"+ "/get_content.php?filename=" + fileName);
            ucon = url.openConnection();
            // Connect and read timeouts are 5 seconds each. Any failure, a timeout included, is
            // printed and returns null, so callers must check the result.
            ucon.setConnectTimeout(5000);
        	ucon.setReadTimeout(5000);
            return ucon.getInputStream();
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
	}
    
    public static InputStream openUrl(String url, boolean no_encoding)  {
    	
		try {
			URL toload = new URL( url );
			URLConnection ucon = toload.openConnection();
			// An empty Accept-Encoding asks for an uncompressed response when the caller needs the
			// raw bytes.
			if (no_encoding) ucon.addRequestProperty("Accept-Encoding", "");
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			return ucon.getInputStream();

		} catch (Exception e) {
        	e.printStackTrace();
		}
		// Reached only after an exception, so null means the URL could not be opened within the
		// 10-second timeouts.
		return null;
     }
}
