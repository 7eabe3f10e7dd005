/*
 * Uploads attachment data in two steps and returns the URL the server reports. First a token
 * request goes through the client's asynchronous callback, and the calling thread waits on a
 * ResultWaiter until that callback supplies the server URL and token or an error. The data is then
 * sent as a multipart upload that carries the token and, when a user is logged in, the username.
 */
package tv.tok.chat;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.json.JSONObject;

import tv.tok.TokTvConfig;
import tv.tok.progress.ProgressListener;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.util.IoUtils;
import tv.tok.util.MultipartUploader;
import tv.tok.util.ResultWaiter;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.token.TokenResponse;

class AttachmentUploader {

	/**
	 * Wraps the array in a stream of its exact length and closes that stream afterwards.
	 */
	static String upload(byte[] data, String name, String contentType, ProgressListener progress) throws Exception {
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(data);
			return upload(stream, data.length, name, contentType, progress);
		} finally {
			IoUtils.closeQuietly(stream);
		}
	}

	static String upload(InputStream stream, long length, String name, String contentType, ProgressListener progress) throws Exception {
		TokTvClient client = TokTvClient.getInstance();
		User user = Session.getCurrentUser();
		// retrieve upload token
		long startTime = SystemClock.elapsedRealtime();
		// Bridges the asynchronous token callback into this blocking method.
		final ResultWaiter<Object> waiter = new ResultWaiter<Object>();
		// The upload token is obtained through fetchUploadToken, whose callback yields a
		// TokenResponse.
		client.fetchUploadToken(new TokTvClient.Callback<TokenResponse, Exception>() {

			@Override
			public void onSuccess(TokenResponse response) {
				handleResponse(response);
			}

			@Override
			public void onError(Exception error) {
				handleError(error);
			}

			public void handleResponse(TokenResponse response) {
				try {
					String serverUrl = response.getServerUrl();
					String token = response.getToken();
					if (StringUtils.isBlank(serverUrl)) {
						throw new Exception("Invalid attachment upload token response: empty or missing serverUrl");
					}
					if (StringUtils.isBlank(token)) {
						throw new Exception("Invalid attachment upload token response: empty or missing token");
					}
					Properties properties = new Properties();
					properties.setProperty("serverUrl", serverUrl);
					properties.setProperty("token", token);
					// Both values travel back in one Properties object, so the waiter holds a
					// single result.
					waiter.setResult(properties);
				} catch (Exception e0) {
					waiter.setError(e0);
				}
			}

			public void handleError(Exception error) {
				waiter.setError(error);
			}
		});
		waiter.await();
		// Covers both an error from the callback and a blank field rejected above; the waiter's
		// error is attached as the cause.
		if (!waiter.isDone() || !waiter.isSuccess()) {
			throw new Exception("Unable to retrieve attachment upload token", waiter.getError());
		}
		long endTime = SystemClock.elapsedRealtime();
		TokTvConfig.logDebug(TokTvConfig.chatLogTag, "Upload token retrieved in " + (endTime - startTime) + "ms");
		if (progress != null) {
			// Fetching the token counts as the first 10%, and the upload itself reports into the
			// 10 to 100 range.
			progress.setProgress(10);
		}
		Properties properties = (Properties) waiter.getResult();
		String serverUrl = properties.getProperty("serverUrl");
		String token = properties.getProperty("token");
		// upload attachment
		Properties optionalFields = new Properties();
		if (user != null) {
			optionalFields.put("user", user.getUsername());
		}
		optionalFields.put("token", token);
		String response = MultipartUploader.upload(serverUrl, optionalFields, name, contentType, stream, length, progress != null ? progress.subRange(10, 100) : null);
		String url = new JSONObject(response).getString("url");
		// Throws MalformedURLException when the server's url field is not a URL, instead of
		// returning it.
		new URL(url); // just test if it's a valid url
		return url;
	}
}
