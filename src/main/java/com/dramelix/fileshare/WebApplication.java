package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.gladinet.client.WcfClientLibStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * The @webapp page: the server's web viewer for the file MainActivity chose
 * (GetWebApplicationUrl on the access point), loaded with the session token.
 */
public class WebApplication extends Fragment {
	String mUrl = null;
	final Map<String, String> mHeaders = new HashMap<>();
	WebView mWebView = null;

	/** Works out the page to load; called before the fragment is attached. */
	public void Start() {
		MainActivity main = MainActivity.mThisActivity;
		WcfClientLibStorage client = AsyncDir.getClient();
		if (main == null || client == null)
			return;
		mUrl = client.getAccessPoint() + main.GetWebApplicationUrl();
		if (client.x_glad_token != null)
			mHeaders.put("x-glad-token", client.x_glad_token);
		if (mWebView != null)
			mWebView.loadUrl(mUrl, mHeaders);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.web_application, container, false);
		mWebView = v.findViewById(R.id.webapp_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		if (mUrl == null)
			Start();
		else
			mWebView.loadUrl(mUrl, mHeaders);
		return v;
	}

	@Override
	public void onDestroyView() {
		mWebView = null;
		super.onDestroyView();
	}
}
