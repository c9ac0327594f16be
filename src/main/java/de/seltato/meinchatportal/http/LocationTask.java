/*
 * Posts one device location for a fixed user id on a background thread and returns the server's
 * parsed reply. doInBackground builds the user_id, lat and lon fields and calls
 * retrieveHttpStreamPost on a fresh ConnectToServer for each attempt. It then deserialises the
 * body with Gson into MainResponse, and any exception leaves the empty MainResponse it started
 * with.
 */
package de.seltato.meinchatportal.http;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class LocationTask extends AsyncTask<Location, Void, MainResponse> {
	private static final String TAG = LocationTask.class.getSimpleName();
	private final String mUserId;

	public LocationTask(final String userId) {
		super();
		mUserId = userId;
	}

	@Override
	protected MainResponse doInBackground(Location... params) {
		Map<String, String> oMap = new HashMap<String, String>();
		oMap.put("user_id", mUserId);
		// Only params[0] is read, so the task must be executed with at least one non-null
		// Location.
		oMap.put("lat", String.valueOf(params[0].getLatitude()));
		oMap.put("lon", String.valueOf(params[0].getLongitude()));

		String sRequestValuesString = RequestHelper.getRequestValuesString(oMap);
		String sRequestBase = RequestHelper.getRequestBaseString(RequestConstants.RequestMethods.LOCATION_SET_LOCATION);
		InputStream oResponseStream = null;
		MainResponse oResponse = new MainResponse();
		ConnectToServer oConnectToServer = null;
		try {
			//Request host and retrieve stream, up to 5 attempts
			int i = 0;
			// Retries only when the stream comes back null, with at most five attempts and a
			// one-second pause after each failure. A thrown ConnectionException skips straight to
			// the catch.
			do {
				if (i >= 5) {
					break;
				}
				oConnectToServer = new ConnectToServer();

				oResponseStream = oConnectToServer.retrieveHttpStreamPost(sRequestBase, sRequestValuesString);
				if (oResponseStream == null) {
					oConnectToServer.closeConnection();
					Thread.sleep(1000);
				} else {
					break;
				}
				i++;
			} while (true);

			//parse Response
			Gson oJsonRequest = new Gson();
			// If all five attempts returned null, InputStreamReader throws NullPointerException
			// here and the catch swallows it.
			Reader oReader = new InputStreamReader(oResponseStream);
			oResponse = oJsonRequest.fromJson(oReader, MainResponse.class);
		} catch(Exception oEx) {
			Log.d(TAG, "onHandleIntent", oEx);
		} finally {
			if (oResponseStream != null) {
				try {
					oResponseStream.close();
				} catch (IOException oIOE) {
					Log.d(TAG, "onHandleIntent", oIOE);
				}
			}
			oConnectToServer.closeConnection();
		}
		return oResponse;
	}
}
