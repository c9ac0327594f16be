/*
 * Retrofit endpoint declarations that post to a path made by appending the request method name to
 * the base URL. The method returning MainResponse runs synchronously on the calling thread. The
 * void methods with a Callback run asynchronously and deliver the parsed MainResponse to it.
 */
package de.seltato.meinchatportal.interfaces;

import de.seltato.meinchatportal.json.MainResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface RetrofitRequestInterface {

	@FormUrlEncoded
	@POST("/{reqMethod}")
	public MainResponse startSyncRequest(@Path("reqMethod") String reqMethod, @FieldMap Map<String, String> map);

	@FormUrlEncoded
	@POST("/{reqMethod}")
	public void startRequest(@Path("reqMethod") String reqMethod, @FieldMap Map<String, String> map, Callback<MainResponse> callback);

	/**
	 * Sends a multipart body with four named parts: _key, user_id, picture and _integrity.
	 */
	@Multipart
	@POST("/{reqMethod}")
	void uploadPicture(
			@Path("reqMethod") String reqMethod,
			@Part("_key") TypedString key,
			@Part("user_id") TypedString userId,
			@Part("picture") TypedFile file,
			@Part("_integrity") TypedString integrity,
			Callback<MainResponse> callback
	);
}
