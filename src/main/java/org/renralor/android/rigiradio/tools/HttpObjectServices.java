package org.renralor.android.rigiradio.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;

import org.renralor.android.rigiradio.CustomHttpClient;

/**
 * Sends requests through CustomHttpClient and reads the JSON replies with Gson. A reply of the
 * form {"error": "code"} is a server error: its code picks the message from ErrorMessages.
 */
public class HttpObjectServices {

	/**
	 * Server error code to string resource.
	 */
	public static class ErrorMessages extends HashMap<String, Integer> {
	}

	private Context context;
	private Gson gson = new Gson();
	private ErrorMessages errMessages = new ErrorMessages();
	private String defaultErrMessage, netErrMessage, noNetErrMessage;
	private boolean compressionEnabled = false;

	public HttpObjectServices(String baseUrl, String username, String password, String session, Context ctx) {
		context = ctx;
	}

	public void setDefaultErrMessage(String message) {
		defaultErrMessage = message;
	}

	public void setNetErrMessage(String message) {
		netErrMessage = message;
	}

	public void setNoNetErrMessage(String message) {
		noNetErrMessage = message;
	}

	public void setErrMessages(ErrorMessages messages) {
		errMessages = messages;
	}

	public void setCompressionEnabled(boolean enabled) {
		compressionEnabled = enabled;
	}

	/**
	 * A String class gets the reply text as it is, even when it is empty.
	 */
	public Object getObject(String url, Class<?> cls) throws Exception {
		checkNetwork();
		String reply = CustomHttpClient.executeHttpGet(url);
		if (cls == String.class) return reply;
		return read(reply, cls);
	}

	/**
	 * Posts the object as JSON. With no class the reply is only checked for errors.
	 */
	public Object postObject(String url, Object object, Class<?> cls) throws Exception {
		checkNetwork();
		String reply = CustomHttpClient.executeHttpPost(url, gson.toJson(object), compressionEnabled).toString();
		return read(reply, cls);
	}

	private void checkNetwork() throws Exception {
		if (!Device.isNetworkAvailable(context)) throw new Exception(noNetErrMessage);
	}

	private Object read(String reply, Class<?> cls) throws Exception {
		if (reply.length() == 0) throw new Exception(netErrMessage);
		try {
			JsonElement json = JsonParser.parseString(reply);
			if (json.isJsonObject() && json.getAsJsonObject().has("error")) {
				Integer message = errMessages.get(json.getAsJsonObject().get("error").getAsString());
				throw new Exception(message == null ? defaultErrMessage : context.getString(message));
			}
			return cls == null ? null : gson.fromJson(json, cls);
		} catch (JsonParseException | IllegalStateException e) {
			throw new Exception(defaultErrMessage);
		}
	}
}
