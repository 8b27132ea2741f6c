/*
 * Talks to a web service configured by the app's manifest meta-data and caches results as
 * app-private files named from a SHA-1 hash. The download and request methods first need
 * configuration: either the initialized flag or a successful loadAppMetadata, which fills baseUrl
 * and uuid on the shared instance. File downloads go through downloadToCache, which blocks the
 * calling thread; startDownload wraps it in a DownloadTask so the work runs in the background.
 * JSON requests go through sendRequest, which builds the query string and passes it to
 * JsonRequestTask. That task reuses a cached GET response less than a day old or else contacts the
 * server, then parses the body and reports to the JsonCallback from its background thread.
 */
package app.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.charterchecklist.R;

public class WebsiteConnector {
	/**
	 * Milliseconds applied to every JsonRequestTask connection: 10,000 for reads and 15,000 to
	 * connect.
	 */
	public static int readTimeout = 1000 * 10;
	public static int connectTimeout = 1000 * 15;
	private static final String logTag = "net.melronex.appcore.net.WebsiteConnector";
	/**
	 * Formats as year-month-day hour:minute:second in UTC with English names, regardless of the
	 * device's locale or time zone.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.ENGLISH);
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * loadAppMetadata writes to this shared instance rather than to the receiver, and clears it
	 * when the package lookup fails.
	 */
	protected static WebsiteConnector instance;

	/**
	 * Passed to each JsonRequestTask as useCache, which decides whether cached GET responses may
	 * be read.
	 */
	protected boolean cacheEnabled;
	protected String baseUrl;
	protected boolean initialized;
	protected String uuid;

	protected WebsiteConnector() {
	}

	public static WebsiteConnector getInstance() {
		// Locking on the class means threads racing through the first call still create only one
		// instance.
		synchronized (WebsiteConnector.class) {
			if (instance == null) {
				instance = new WebsiteConnector();
			}
		}
		return instance;
	}

	public void startDownload(final Context context, final String url, final Date lastModified,
			final DownloadCallback callback) {
		// A missing configuration is reported synchronously through callback before this returns;
		// otherwise the result arrives later on the main thread through DownloadTask.
		if (initialized || loadAppMetadata(context)) {
			final DownloadTask download = new DownloadTask(context, callback, lastModified);
			download.execute(url);
		} else {
			callback.onComplete(context.getString(R.string.configMissing), null);
		}
	}

	public void downloadToCache(final Context context, final String url, final Date lastModified,
			final DownloadCallback callback) {
		String fileName = null;
		String errorMsg = null;

		if (initialized || loadAppMetadata(context)) {
			String fileUrl = url;
			try {
				// For a URL that carries an inner address after its last &url=, the cache key
				// comes from that inner address. Only %2F and %3A are decoded.
				final int urlPos = url.lastIndexOf("&url=");
				if (urlPos != -1) {
					fileUrl = url.substring(urlPos + 5).replaceAll("%2F", "/").replaceAll("%3A", ":");
				}

				try {
					// The key is the Base64 form of the 20-byte SHA-1 digest, 28 characters
					// including padding. '/' becomes '_' because it cannot appear in a file name,
					// and trim drops the line break that Base64.DEFAULT appends.
					final String hash = Base64
							.encodeToString(MessageDigest.getInstance("SHA-1").digest(
									fileUrl.getBytes("UTF-8")), Base64.DEFAULT)
							.replace('/', '_').trim();
					if (hash != null) {
						fileName = "cache-" + hash;
					}
				} catch (final NoSuchAlgorithmException ignored) {
				} catch (final UnsupportedEncodingException ignore) {
				}

				File infile = null;
				if (fileName != null) {
					infile = context.getFileStreamPath(fileName);
				}
				// The cached file is reused if it is at least as new as lastModified, or, with no
				// lastModified, if it is younger than 5 hours (18,000,000 ms). Unlike
				// isCacheValid, this check also accepts an empty file.
				if (infile != null && infile.exists()
						&& (lastModified != null && infile.lastModified() >= lastModified.getTime() || lastModified == null
								&& infile.lastModified() >= new Date().getTime() - 5 * 1000 * 60 * 60)) {
					Log.d(logTag, String.format("Using cached file %s for %s", fileName, fileUrl));
				} else {
					fileUrl = Uri.parse(fileUrl).toString();
					Log.d(logTag, String.format("Downloading file %s to %s", fileUrl, fileName));

					// onStart fires before the connection opens, on whatever thread called this
					// method.
					if (callback != null) {
						callback.onStart();
					}

					final URL myUrl = new URL(fileUrl);
					final HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();

					// Only a 200 status writes the file, replacing any stale copy. It is copied in
					// 4 KiB chunks, and disconnect runs even if the copy throws.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream urlInput = conn.getInputStream();
								FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
							final byte[] buffer = new byte[1024 * 4];
							int bytesRead;
							while ((bytesRead = urlInput.read(buffer)) > 0) {
								fos.write(buffer, 0, bytesRead);
							}
						} finally {
							conn.disconnect();
						}
					} else {
						// For other statuses the error body becomes the message, but fileName
						// stays set, so callback receives both an error and a name.
						final InputStream errorInput = conn.getErrorStream();
						final StringBuilder sb = new StringBuilder();
						final byte[] buffer = new byte[1024 * 4];
						int bytesRead;
						while ((bytesRead = errorInput.read(buffer)) > 0) {
							sb.append(new String(buffer, 0, bytesRead));
						}

						errorMsg = String.format(context.getString(R.string.downloadFailed), sb.toString());
						Log.e(logTag, errorMsg);
						errorInput.close();
					}
				}
			} catch (final Exception e) {
				// Error while downloading
				errorMsg = String.format(context.getString(R.string.downloadFailed), fileUrl);
				Log.e(logTag, errorMsg, e);
				// A null name tells callers there is no usable file, even if part of one was
				// written before the failure.
				fileName = null;
			}

			// Runs only after the transfer has finished, so the whole method blocks for the length
			// of the download.
			if (callback != null) {
				callback.onComplete(errorMsg, fileName);
			}
		} else {
			callback.onComplete(context.getString(R.string.configMissing), null);
		}
	}

	public void downloadFile(final Context context, final String url, final Date lastModified,
			final DownloadCallback callback) {
		// Same as startDownload; the result arrives asynchronously on the main thread.
		startDownload(context, url, lastModified, callback);
	}

	/**
	 * Downloads the URL into the cache on the calling thread and returns the cache file name,
	 * or null if the download failed.
	 */
	public String fetchContent(final Context context, final String url, final Date lastModified) {
		// The builder is a mutable holder the anonymous callback can append to, because captured
		// locals must be effectively final. downloadToCache calls onComplete before it returns, so
		// the builder is filled by the time it is read.
		final StringBuilder sb = new StringBuilder();
		downloadToCache(context, url, lastModified, new DownloadCallback() {

			@Override
			public void onComplete(final String errMsg, final String fileName) {
				if (errMsg == null && fileName != null) {
					sb.append(fileName);
				}
			}

			@Override
			public void onStart() {
			}

		});
		// An empty builder means onComplete reported an error or no file, so the result is null.
		return sb.toString().isEmpty() ? null : sb.toString();
	}

	/**
	 * Returns true whenever the manifest has a meta-data bundle, even if the base URL key is
	 * missing. This method does not set initialized.
	 */
	public boolean loadAppMetadata(final Context context) {
		boolean result = false;
		try {
			final ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Without any meta-data the configuration is missing.
			if (info.metaData == null) {
				return false;
			}
			// Existing values win, so a base URL or a uuid set earlier, for example through
			// setUuid, is not overwritten.
			if (WebsiteConnector.instance.baseUrl == null) {
				WebsiteConnector.instance.baseUrl = (String) info.metaData
						.get("net.melronex.appcore.BaseUrl");
			}
			final Object uuid = info.metaData.get("net.melronex.appcore.Uuid");
			if (uuid != null && WebsiteConnector.instance.uuid == null) {
				if (uuid instanceof String) {
					WebsiteConnector.instance.uuid = (String) uuid;
				} else if (uuid instanceof Integer) {
					WebsiteConnector.instance.uuid = ((Integer) uuid).toString();
				}
			}
			result = true;
		} catch (final PackageManager.NameNotFoundException e) {
			// Dropping the instance makes the next getInstance build a fresh one.
			if (WebsiteConnector.instance.baseUrl == null) {
				WebsiteConnector.instance = null;
			}
		}

		return result;
	}

	/**
	 * Tells whether downloadToCache would reuse its file. It uses the same key derivation and age
	 * rules and also requires a non-empty file. url must be non-null.
	 */
	public boolean isCacheValid(final Context context, String url, final Date lastModified) {
		String fileName = null;

		boolean result = false;
		final int urlPos = url.lastIndexOf("&url=");
		String fileUrl = url;
		if (urlPos != -1) {
			fileUrl = url.substring(urlPos + 5).replaceAll("%2F", "/").replaceAll("%3A", ":");
		}

		try {
			final String hash = Base64
					.encodeToString(
							MessageDigest.getInstance("SHA-1").digest(fileUrl.getBytes("UTF-8")),
							Base64.DEFAULT).replace('/', '_').trim();
			if (hash != null) {
				fileName = "cache-" + hash;
			}
		} catch (final NoSuchAlgorithmException ignored) {
		} catch (final UnsupportedEncodingException ignore) {
		}

		File infile = null;
		if (fileName != null) {
			infile = context.getFileStreamPath(fileName);
		}
		if (infile != null && infile.exists() && infile.length() > 0
				&& (lastModified != null && infile.lastModified() >= lastModified.getTime() || lastModified == null
						&& infile.lastModified() >= new Date().getTime() - 5 * 1000 * 60 * 60)) {
			result = true;
		}

		return result;
	}

	public void request(final Context context, final HttpMethod method, final String url,
			final HashMap<String, String> postParams, final JsonCallback callback) {
		// Always asks for the stored uuid in the query string.
		sendRequest(context, method, url, postParams, true, callback);
	}

	public void sendRequest(final Context context, final HttpMethod method, final String url,
			final HashMap<String, String> postParams, final boolean includeUuidInUrl,
			final JsonCallback callback) {
		if (initialized || loadAppMetadata(context)) {
			// Relative paths are joined to baseUrl with a slash, and then the device language is
			// added: for url items and language en this gives baseUrl/items?lang=en.
			String fullUrl = String.format("%s?lang=%s",
					url.startsWith("http://") || url.startsWith("https://") ? url : String.format(
							"%s/%s", baseUrl, url), Locale.getDefault().getLanguage());
			if (uuid != null && includeUuidInUrl) {
				fullUrl += "&uuid=" + uuid;
			}

			// cmd and uuid entries move from the caller's map into the query string, URL-encoded,
			// and are removed from that map so they are not sent again as parameters. A uuid entry
			// adds a second uuid parameter if the stored uuid was already appended.
			if (postParams != null && postParams.containsKey("cmd")) {
				try {
					fullUrl += "&cmd=" + URLEncoder.encode(postParams.get("cmd"), "UTF-8");
					postParams.remove("cmd");
				} catch (final Exception e) {
					Log.e(logTag, e.getLocalizedMessage(), e);
				}
			}

			if (postParams != null && postParams.containsKey("uuid")) {
				try {
					fullUrl += "&uuid=" + URLEncoder.encode(postParams.get("uuid"), "UTF-8");
					postParams.remove("uuid");
				} catch (final Exception e) {
					Log.e(logTag, e.getLocalizedMessage(), e);
				}
			}

			// The task gets the trimmed map and the cacheEnabled flag. The callback later runs on
			// the task's worker thread, not the main thread.
			final JsonRequestTask requestTask = new JsonRequestTask(context, callback, method,
					postParams, cacheEnabled);
			requestTask.execute(fullUrl);
		} else {
			// A missing configuration is reported synchronously on the calling thread.
			final String errMsg = context.getString(R.string.configMissing);
			callback.onResponse(errMsg, null);
		}
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public interface DownloadCallback {
		/**
		 * Called right before the download connection is opened.
		 */
		void onStart();

		/**
		 * error is null on success; response is the cache file name, or null on failure.
		 */
		void onComplete(String error, String response);
	}

	public interface JsonCallback {
		void onResponse(String error, JSONObject json);
	}

	public enum HttpMethod {
		/**
		 * Each constant's name is used as the HTTP request method string.
		 */
		GET, POST
	}

	/**
	 * An inner class so that it can call the enclosing instance's downloadToCache on AsyncTask's
	 * worker thread.
	 */
	protected class DownloadTask extends AsyncTask<String, Integer, String> {
		private DownloadCallback callback;
		private Context context;
		private String error;
		private Date date;

		DownloadTask(final Context context, final DownloadCallback callback, final Date date) {
			this.callback = callback;
			this.context = context;
			this.date = date;
		}

		@Override
		protected String doInBackground(final String... params) {
			String response = null;
			// Exactly one URL is expected. On success the cache file name is returned; otherwise
			// error is kept for onPostExecute.
			if (params.length != 1) {
				error = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d",
						params.length);
			} else {
				final String url = params[0];
				final StringBuilder buffer = new StringBuilder();
				downloadToCache(context, url, date, new DownloadCallback() {

					@Override
					public void onComplete(final String errMsg, final String fileName) {
						if (errMsg == null && fileName != null) {
							buffer.append(fileName);
						} else {
							error = errMsg;
						}
					}

					@Override
					public void onStart() {
						// Forwarded from the worker thread, so the outer onStart does not run on
						// the main thread.
						if (callback != null) {
							callback.onStart();
						}
					}
				});
				final String fileName = buffer.toString();
				if (error == null) {
					response = fileName;
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Runs on the main thread; a null result means failure and passes on the stored error.
			if (result != null && callback != null) {
				callback.onComplete(null, result);
			} else if (result == null && callback != null) {
				callback.onComplete(error, null);
			}
		}
	}

	/**
	 * A static class, so it can be created without a connector. All reporting goes through
	 * callback inside doInBackground.
	 */
	public static class JsonRequestTask extends AsyncTask<String, Integer, JSONObject> {
		private Context context;
		private JsonCallback callback;
		/**
		 * Set once an error has been reported, so the final section returns without reporting a
		 * second time.
		 */
		private boolean hasError = false;
		private HttpMethod method;
		private HashMap<String, String> params;
		/**
		 * When true, any parsable JSON body counts as success without checking its success and
		 * result fields.
		 */
		private boolean skipSuccessCheck;
		private boolean useCache;
		/**
		 * When set, it replaces the encoded parameters in both the URL and the cache key.
		 */
		private String prefix;

		/**
		 * Extra headers added to each network request when the map is non-empty.
		 */
		private HashMap<String, String> requestHeaders;


		public JsonRequestTask(final Context context, final JsonCallback callback, final HttpMethod method,
							   final HashMap<String, String> params, final boolean useCache) {
			this.useCache = useCache;
			this.callback = callback;
			this.context = context;
			this.method = method;
			this.params = params;
		}


		@Override
		protected JSONObject doInBackground(final String... urls) {
			JSONObject json = null;
			StringBuilder responseStr = null;
			String error = null;
			String errorMessage;

			final boolean isPost = method == HttpMethod.POST;
			if (urls.length == 1) {
				final String baseUrl = urls[0];
				try {
					String fileName = null;

					// Each entry with a non-null value becomes &key=value, with only the value
					// URL-encoded. The leading & fits after the ?lang= that sendRequest puts in
					// the URL.
					final StringBuilder paramsBuilder = new StringBuilder(prefix == null ? ""
							: prefix);

					if (params != null && prefix == null) {
						for (final Map.Entry<String, String> e : params.entrySet()) {
							if (e.getValue() != null) {
								paramsBuilder.append("&");
								paramsBuilder.append(e.getKey());
								paramsBuilder.append("=");
								paramsBuilder.append(URLEncoder.encode(e.getValue(), "UTF-8"));
							}
						}
					}

					// The cache key covers the base URL plus the parameters, so GET requests that
					// differ in any parameter get separate files.
					final String requestUrl = baseUrl + paramsBuilder.toString();
					try {
						final String hash = Base64
								.encodeToString(
										MessageDigest.getInstance("SHA-1").digest(
												requestUrl.getBytes(StandardCharsets.UTF_8)),
										Base64.DEFAULT).replace('/', '_').trim();
						if (hash != null) {
							fileName = "cache-" + hash;
						}
					} catch (final NoSuchAlgorithmException ignored) {
					}

					boolean gotCachedResponse = false;
					// Only GET requests with caching enabled read the cache, and only from files
					// younger than 24 hours (86,400,000 ms). A read error falls back to the
					// network.
					if (!isPost && useCache && fileName != null) {
						File cacheFile = context.getFileStreamPath(fileName);
						if (cacheFile.exists()) {
							if (cacheFile.lastModified() >= new Date().getTime() - 1000 * 60 * 60 * 24) {
								final FileInputStream inputStream = context
										.openFileInput(fileName);
								final BufferedReader reader = new BufferedReader(
										new InputStreamReader(inputStream));
								String nextLine;
								responseStr = new StringBuilder();
								try {
									while ((nextLine = reader.readLine()) != null) {
										responseStr.append(nextLine);
										responseStr.append('\n');
									}
									reader.close();
									gotCachedResponse = true;
								} catch (final IOException ignore) {
								}
							}
						}
					}

					if (!gotCachedResponse) {
						// GET carries the parameters in the URL; POST sends them as the body,
						// which then begins with &.
						final URL url = new URL(baseUrl + (isPost ? "" : paramsBuilder.toString()));
						final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						// Output is enabled only when a body will actually be written.
						conn.setDoOutput(isPost && paramsBuilder.length() > 0);
						conn.setRequestMethod(method.toString());
						conn.setRequestProperty("Accept-Charset", "UTF-8");
						conn.setRequestProperty("Accept", "application/json");
						conn.setRequestProperty(
								"User-Agent",
								"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.8 (KHTML, like Gecko) Version/9.1.3 Safari/601.7.8");

						conn.setReadTimeout(WebsiteConnector.readTimeout);
						conn.setConnectTimeout(WebsiteConnector.connectTimeout);

						if (requestHeaders != null && requestHeaders.size() > 0) {
							for (final Map.Entry<String, String> header : requestHeaders.entrySet()) {
								conn.setRequestProperty(header.getKey(), header.getValue());
							}
						}

						Log.d(logTag, String.format("Sending %s request: %s", method, url));
						conn.connect();

						// writeBytes sends the low byte of each char; the values are URL-encoded,
						// so they are ASCII.
						if (isPost && paramsBuilder.length() > 0) {
							// Send post request
							final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
							wr.writeBytes(paramsBuilder.toString());
							wr.flush();
							wr.close();

						}
						try {
							// getInputStream throws on error statuses, so the status check below
							// only sees non-error codes. Any code other than 200 still turns the
							// body into the error text.
							final BufferedReader reader = new BufferedReader(new InputStreamReader(
									conn.getInputStream(),
									StandardCharsets.UTF_8), 8);
							String nextLine;
							responseStr = new StringBuilder();
							while ((nextLine = reader.readLine()) != null) {
								responseStr.append(nextLine);
								responseStr.append('\n');
							}
							reader.close();
							if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
								error = responseStr.toString();
								responseStr = null;
							} else {
								// A successful GET is cached whenever a key exists, even when
								// useCache is false, so a later cached call can reuse it.
								if (!isPost && fileName != null) {
									final FileOutputStream fos = context.openFileOutput(fileName,
											Context.MODE_PRIVATE);
									fos.write(responseStr.toString().getBytes(StandardCharsets.UTF_8));
									fos.close();
								}
							}
						} catch (final FileNotFoundException e) {
							// A not-found reply without a body has no error stream; it counts as a failed connection.
							if (conn.getErrorStream() == null) throw e;
							// The error body becomes the response while error stays null. It is
							// parsed below, and its success and error fields decide the outcome.
							final BufferedReader reader = new BufferedReader(
									new InputStreamReader(conn.getErrorStream(),
											StandardCharsets.UTF_8), 8);
							String nextLine;
							responseStr = new StringBuilder();
							while ((nextLine = reader.readLine()) != null) {
								responseStr.append(nextLine);
								responseStr.append('\n');
							}
							reader.close();
						}
						conn.disconnect();
					}
				} catch (final IOException e) {
					// Any other I/O failure, including a timeout or an error status without a
					// body, becomes the connection-failed message.
					error = context.getString(R.string.connectionFailed);
					Log.e(logTag, error, e);
				}

				if (error == null) {
					try {
						json = new JSONObject(responseStr.toString());
						// Without skipSuccessCheck, a body that lacks success true or a result
						// takes its error field as the message. If it has no error field, error
						// stays null and the body is judged again below.
						if (!skipSuccessCheck && (!json.has("success") || !json.getBoolean("success")
								|| !json.has("result"))) {
							error = json.has("error") ? json.getString("error") : null;
						}
					} catch (final JSONException e) {
						error = context.getString(R.string.invalidResponse);
						Log.e(logTag, String.format("JSON exception for response: %s%n",
								responseStr.toString()), e);
					}
				}
			} else {
				error = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", urls.length);
			}

			if (error != null) {
				hasError = true;
				// The error is reported together with the parsed body, if there is one. json is
				// then cleared so that null is returned.
				callback.onResponse(error, json);
				json = null;
			}

			try {
				if (json != null) {
					// A body with success true but no result is reported as success here. A body
					// with success false and no error field makes getString throw, which falls
					// through to the connection-failed message below.
					if (skipSuccessCheck || json.getBoolean("success")) {
						callback.onResponse(null, json);
						return json;
					} else if (!skipSuccessCheck) {
						error = json.getString("error");
						errorMessage = String.format("%s", error);
						Log.w(logTag, error);
						callback.onResponse(errorMessage, null);
						return json;
					}
				} else if (hasError) {
					return json;
				}
			} catch (final JSONException e) {
				Log.w(logTag, "JSONException triggered", e);
			}

			// Reached only when nothing was reported above, for example when the success or error
			// field is missing.
			errorMessage = context.getString(R.string.connectionFailed);
			callback.onResponse(errorMessage, null);
			return json;
		}


		/**
		 * Left empty because every callback has already run on the worker thread in
		 * doInBackground; any UI work has to be moved to the main thread by the callback itself.
		 */
		@Override
		protected void onPostExecute(final JSONObject json) {

		}
	}
}
