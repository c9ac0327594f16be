package de.seltato.meinchatportal.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;

import java.lang.ref.WeakReference;

/**
 * Shows one server page, given by a RequestMethods value, either embedded or as a dialog. Links
 * the page follows open outside the app.
 */
public class WebFragment extends BaseFragment {

	/**************************************************************************
	 ********************************* LOCAL VARS *****************************
	 **************************************************************************/

	private static final String TAG = WebFragment.class.getSimpleName();

	// view elements
	private WebView mWebView;
	private ProgressBar mWebProg;

	// requestUrl from args
	private String mReqUrl;
	private RequestMethods mWebFragMethod;

	/**
	 * Creates a new instance of this fragment and sets the given arguments.
	 * 
	 * @param method to load
	 * @return new instance with parameters set from arguments
	 */
	public static WebFragment getNewInstance(RequestMethods method) {
		WebFragment web = new WebFragment();

		// set method in arguments
		Bundle arg = new Bundle();
		// The key says url, but the stored value is the RequestMethods enum. onCreate reads it
		// back under the same key.
		arg.putSerializable("requestUrl", method);
		web.setArguments(arg);

		return web;
	}

	/**
	 * Takes the same arguments as getNewInstance, but shows the fragment as a frameless dialog.
	 */
	public static void showAsDialog(FragmentManager fm, RequestMethods method) {
		WebFragment web = new WebFragment();

		// set method in arguments
		Bundle arg = new Bundle();
		arg.putSerializable("requestUrl", method);
		web.setArguments(arg);

		// set style so fragment looks like dialog
		web.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialog);

		// A failure to show is only logged, and the caller gets no signal.
		try {
			web.show(fm, "Dialog");
		} catch (Exception e) {
			Log.e(TAG, "showDialog: ", e);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get arguments
		if (getArguments() != null) {
			mWebFragMethod = (RequestMethods) getArguments().getSerializable("requestUrl");
			// A null method gives an empty URL. Without any arguments, mReqUrl stays null.
			mReqUrl = mWebFragMethod != null ? mWebFragMethod.getMethodString() : "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate layout so we can pick up the elements
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mWebView = (WebView) view.findViewById(R.id.webContent);
		mWebProg = (ProgressBar) view.findViewById(R.id.webLoadProg);

		// allow Javascript in webview
		mWebView.getSettings().setJavaScriptEnabled(true);

		// set custom web client
		mWebView.setWebViewClient(new OwnWebClient(this));
		mWebView.setWebChromeClient(new OwnChromeClient(this));

		// start loading page delayed
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPage();
			}
		}, 1000);
	}

	/**************************************************************************
	 ******************************* HELPER METHODS ***************************
	 **************************************************************************/

	/**
	 * Loads the url inside the webview
	 */
	public void loadPage() {
		try {
			// History is cleared before every load, so a repeated request does not stack
			// back-navigation entries.
			mWebView.clearHistory();
			mWebView.loadUrl(mReqUrl);
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred: " + e.getMessage());
		}
	}

	/**************************************************************************
	 ********************************** INTERFACE IMPL ************************
	 **************************************************************************/

	@Override
	protected void repeatRequest() {
		// Retries by reloading the same URL.
		loadPage();
	}

	/**************************************************************************
	 ******************************** PRIVATE CLASS ***************************
	 **************************************************************************/

	/**
	 * Custom web view client that opens followed links in an external app
	 */
	private static class OwnWebClient extends WebViewClient {
		/**
		 * A weak reference keeps the client from holding the fragment alive. Once the fragment is
		 * gone, get() returns null.
		 */
		WeakReference<WebFragment> hostFrag;

		public OwnWebClient(WebFragment frag) {
			hostFrag = new WeakReference<>(frag);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// display connectivity error
			hostFrag.get().createNoConnectionDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation the page starts is handed to an outside app instead of loading
			// inside the WebView.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				hostFrag.get().startActivity(i);
			} catch (ActivityNotFoundException e) {
				// no installed app opens this link, so the page stays as it is
			}

			// Returning true stops the WebView from loading the url itself, so even a link no app
			// can open leaves the page unchanged.
			return true;
		}
	}

	/**
	 * Custom chrome client to display a proper progress indicator
	 */
	private static class OwnChromeClient extends WebChromeClient {
		WeakReference<WebFragment> hostFrag;

		public OwnChromeClient(WebFragment frag) {
			hostFrag = new WeakReference<>(frag);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Any failure here, including a fragment that is already gone, is only logged.
			try {
				// set progress bar
				if (newProgress < 100 && hostFrag.get().mWebProg.getVisibility() == View.GONE) {
					// show progress bar
					hostFrag.get().mWebProg.setVisibility(View.VISIBLE);
				}
				// This runs after the check above, so a bar made visible there receives this
				// progress value in the same call.
				if (newProgress < 100 && hostFrag.get().mWebProg.getVisibility() == View.VISIBLE) {
					// display progress
					hostFrag.get().mWebProg.setProgress(newProgress);
				}

				// set progress bar invisible again
				if (newProgress == 100) {
					hostFrag.get().mWebProg.setVisibility(View.GONE);
					hostFrag.get().mWebView.scrollBy(1, 0);
				}
			} catch (Exception e) {
				Log.d(TAG, "onProgressChanged", e);
			}
		}
	}
}
