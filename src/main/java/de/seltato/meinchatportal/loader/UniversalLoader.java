package de.seltato.meinchatportal.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.http.ConnectToServer;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.MapGridObject;
import de.seltato.meinchatportal.models.MapGridDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * universal Loader that is able to perform all types of requests
 */
public class UniversalLoader extends AsyncTaskLoader<MainResponse>
{
    /**
     * TAG for logging
     */
    private static final String TAG = UniversalLoader.class.getSimpleName();
    /**
     * RequestMethod that is used
     */
    private RequestConstants.RequestMethods mMethod;
    /**
     * Map containing the Request values
     */
    private Map<String, String> mValuesMap;
    /**
     * boolean indicating if the loaded items should be added to a list or overwritten
     */
    private boolean mAddToList;

    /**
     * Constructor for the universal loader
     *
     * @param context   Context of the Loader
     * @param method    \e RequestMethods that should be used
     * @param valuesMap map containing the Request values that should be used to perform the request
     */
    public UniversalLoader(Context context, RequestConstants.RequestMethods method,
                           Map<String, String> valuesMap)
    {
        this(context, method, valuesMap, false);
    }

    /**
     * Contructor for the universal Loader
     *
     * @param context   Context of the Loader
     * @param method    \e RequestMethods that should be used
     * @param valuesMap map containing the Request values that should be used to perform the request
     * @param addToList boolean indicating if the loaded items should be added to a list or overwritten
     */
    public UniversalLoader(Context context, RequestConstants.RequestMethods method,
                           Map<String, String> valuesMap, boolean addToList)
    {
        super(context);
        this.mMethod = method;
        this.mValuesMap = valuesMap;
        setAddToList(addToList);
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        // onStartLoading always forces a fresh request, so every start of the loader repeats the
        // server call instead of handing back a cached result.
        forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        // Cancelling before the superclass call stops a request that is still running once the
        // loader is stopped.
        cancelLoad();
        super.onStopLoading();
    }

    @Override
    public MainResponse loadInBackground()
    {
        InputStream response = null;
        MainResponse mainResponse;
        ConnectToServer connection = null;
        // Both request strings are built before the try block, so an exception thrown while
        // building them escapes instead of becoming an error response.
        String valueParameterString = RequestHelper.getRequestValuesString(mValuesMap);
        String baseRequestString = RequestHelper.getRequestBaseString(mMethod);

        try
        {
            connection = new ConnectToServer();

            response = connection.retrieveHttpStreamPost(baseRequestString, valueParameterString);

            // A null stream is returned as a response with success false and no error code, unlike
            // the two exception paths, which set a code and a message.
            if (response == null)
            {
                mainResponse = new MainResponse();
                mainResponse.setSuccess(false);
                return mainResponse;
            }
            else
            {
                Gson parseResponse;
                //check for LOCATION_GET_FIXED_COUNT, because we need to use the custom Deserializer
                if (mMethod == RequestConstants.RequestMethods.LOCATION_GET_FIXED_COUNT)
                {
                    parseResponse = new GsonBuilder().registerTypeAdapter(MapGridObject.class, new MapGridDeserializer()).create();
                }
                else
                {
                    parseResponse = new Gson();
                }
                // The reader uses the platform default charset, because no charset is given.
                Reader readerResponse = new InputStreamReader(response);

                //get mainResponse with response and data objects
                mainResponse = parseResponse.fromJson(readerResponse, MainResponse.class);
                return mainResponse;
            }
        }
        catch (ConnectToServer.ConnectionException connectException)
        {
            mainResponse = new MainResponse();
            // Error code 50000 marks a connection failure and 60000 marks any other failure, such
            // as a parse error; callers can tell the two cases apart only by this code.
            mainResponse.setErrorCode(50000);
            mainResponse.setErrorMessage(connectException.getMessage());
            Log.d(TAG, "loadInBackground", connectException);
            return mainResponse;
        }
        catch (Exception generalException)
        {
            mainResponse = new MainResponse();
            mainResponse.setErrorCode(60000);
            mainResponse.setErrorMessage(generalException.getMessage());
            Log.d(TAG, "loadInBackground", generalException);
            return mainResponse;
        }
        finally
        {
            // The stream is closed before the connection, and a failed close is only logged, so it
            // cannot replace the response being returned.
            if (response != null)
            {
                try
                {
                    response.close();
                }
                catch (IOException e)
                {
                    Log.d(TAG, "loadInBackground", e);
                }
            }
            // If the ConnectToServer constructor throws, connection is still null here and this
            // call throws NullPointerException from the finally block.
            connection.closeConnection();
        }
    }

    /**
     * gets the \e RequestMethods that is used to perform the Request
     *
     * @return \e RequestMethods that is used
     */
    public RequestConstants.RequestMethods getRequestMethod()
    {
        return mMethod;
    }

    /**
     * defines if the items loaded should be added to a list or
     * overwritten.
     *
     * @param addToList boolean true if they should be added,
     *                  false if they should be overwritten
     */
    public void setAddToList(boolean addToList)
    {
        // The flag is stored here, but loadInBackground never reads it.
        this.mAddToList = addToList;
    }
}
