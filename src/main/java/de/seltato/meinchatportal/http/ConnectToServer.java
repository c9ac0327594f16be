/*
 * Sends a form-encoded POST request and returns the response body as a stream. The open connection
 * and the request writer are kept in fields so that closeConnection can release them later. Each
 * instance serves one request: retrieveHttpStreamPost sets the fields and closeConnection tears
 * them down, so the caller reads the returned stream first. I/O failures are raised as the nested
 * ConnectionException, while a malformed URL returns null instead.
 */
package de.seltato.meinchatportal.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ConnectToServer {
	private static final String TAG = ConnectToServer.class.getSimpleName();
	private HttpURLConnection mHttpConn = null;
	private HttpsURLConnection mHttpSConn = null;
	private OutputStreamWriter mWriter = null;

	/**
	 * @param sUrl {@link String} hold Base-URL
	 * @param sPostParas {@link String} hold Parameters for POST-Request in form
	 *            of <code>key=val&key2=val2</code>
	 * @return returns the {@link InputStream}
	 */
	public InputStream retrieveHttpStreamPost(final String sUrl, final String sPostParas) throws ConnectionException {
		Log.d("POST Request URL", sUrl + sPostParas);
		InputStream oIS = null;

		try {
			URL oURL = new URL(sUrl);
			mHttpConn = (HttpURLConnection)oURL.openConnection();
			mHttpConn.setUseCaches(true);
			// Both timeouts are 10000 ms, so the request waits up to 10 seconds to connect and up
			// to 10 seconds between reads.
			mHttpConn.setReadTimeout(10000);
			mHttpConn.setConnectTimeout(10000);
			mHttpConn.setDoInput(true);
			mHttpConn.setDoOutput(true);
			mHttpConn.setRequestMethod("POST");
			mHttpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			mHttpConn.setRequestProperty("charset", "utf-8");
			// The length is the byte count in the platform default charset, which is also the
			// charset the OutputStreamWriter below encodes with, so the header matches the body.
			mHttpConn.setRequestProperty("Content-Length", "" + Integer.toString(sPostParas.getBytes().length));

			mWriter = new OutputStreamWriter(mHttpConn.getOutputStream());
			mWriter.write(sPostParas);
			mWriter.flush();

			//execute request
			mHttpConn.connect();

			int iStatusCode = mHttpConn.getResponseCode();
			Log.d(TAG, "HttpPostRequest Status Code: " + iStatusCode);
			// A non-200 status is only logged. getInputStream below is still called, and
			// HttpURLConnection throws IOException from it for error statuses such as 404, which
			// ends in ConnectionException.
			if (iStatusCode != HttpURLConnection.HTTP_OK) {
				// got an error code
				Log.w(getClass().getSimpleName(), "Error " + iStatusCode + " for URL " + sUrl + sPostParas);
				oIS = null;
			}
			oIS = mHttpConn.getInputStream();
		} catch (MalformedURLException oME) {
			// giving up
			Log.d(TAG, "retrieveHttpStreamPost", oME);
		} catch (IOException oIO) {
			// giving up
			Log.e(TAG, " IOException: Error for URL " + sUrl + "\n" + oIO);
			// MalformedURLException is caught first because it is a subclass of IOException, so
			// only the other I/O failures reach this branch and are rethrown with a user-facing
			// message.
			throw new ConnectionException("Leider konnte keine Verbindung zum Server aufgebaut werden. Versuche es später noch einmal.");
		} // end catch

		return oIS;
	} //end of method

	/**
	 * Each field is null-checked, so this can be called when no request was made or after one that
	 * failed partway.
	 */
	public void closeConnection() {
		if (mHttpConn != null) {
			mHttpConn.disconnect();
		}
		if (mHttpSConn != null) {
			mHttpSConn.disconnect();
		}
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException oIO) {
				Log.e(TAG, "closeConnection: " + oIO);
			}
		}
	} //end of method

	public class ConnectionException extends Exception {
		public ConnectionException(String detailMessage) {
			super(detailMessage);
		}
	} //end of class
} //end of class
