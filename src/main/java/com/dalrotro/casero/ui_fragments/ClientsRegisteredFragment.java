/*
 * Shows a server page of registered clients in a WebView, authenticated by the cookie copied into
 * RegisterClientFragment's static header map. onCreateView runs setUp to bind views and configure
 * the WebView, wires the refresh button, starts the load only when InternetConnection reports a
 * connection, and then installs the chrome and view clients. Progress callbacks drive the loading
 * panel, and connectivity errors swap in a local error page with the offline panel. The WebView is
 * revealed only when the registered-clients URL finishes. Reaching the login URL is treated as an
 * expired session and runs logoutCleanUp, which wipes stored login data and cookies and opens
 * LoginActivity.
 */
package com.dalrotro.casero.ui_fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalrotro.casero.MainNavigationDrawerActivity;
import com.dalrotro.casero.R;
import com.dalrotro.casero.login.LoginActivity;
import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.utils.InternetConnection;
import com.dalrotro.casero.utils.JavaScriptFunctions;

public class ClientsRegisteredFragment extends Fragment {

    private View root;
    private ProgressBar progressBar;
    private ImageView pageIconView;
    private WebView webView;
    /**
     * Offline panel containing the refresh control; shown when there is no connection at start or
     * after a connectivity error.
     */
    private LinearLayout lottieLinearLayout;
    /**
     * Loading panel shown before each load and hidden once progress reports 100.
     */
    private LinearLayout loadingLayout;
    private RelativeLayout refresh;
    private JavaScriptFunctions javaScriptFuns;
    private InternetConnection connection;
    private WebSettings webSettings;
    /**
     * Created in setUp and replaced again in logoutCleanUp.
     */
    private Preferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_registered_clients, container, false);

        setUp();

        // Refresh skips the connectivity check; an offline retry therefore goes through
        // onReceivedError and shows the offline panel again.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lottieLinearLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Uses the "Cookie" value the static map held when setUp last ran, which another
                // fragment may also have changed.
                webView.loadUrl(getString(R.string.registeredClientsUrl), RegisterClientFragment.mapCookie);
            }
        });

        // The clients below are set after this call starts loading; the load is asynchronous, so
        // its callbacks arrive on the main thread only after onCreateView returns.
        if (connection.hasInternetConnection()) {
            loadingLayout.setVisibility(View.VISIBLE);
            webView.loadUrl(getString(R.string.registeredClientsUrl), RegisterClientFragment.mapCookie);
        } else
            lottieLinearLayout.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                progressBar.setProgress(newProgress);
                // The bar max is 100 from setUp; the loading panel hides only at exactly 100.
                if (newProgress == 100) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

                // The received favicon replaces the image shown in the loading area.
                pageIconView.setImageBitmap(icon);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += "\"SSL Certificate Error\" Do you want to continue anyway?.. YES";

                // Pages with an invalid certificate are not loaded.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only these connectivity codes lead to the local error page; other error codes
                // are left to the WebView's default handling.
                if (errorCode == ERROR_HOST_LOOKUP
                        || errorCode == ERROR_TIMEOUT
                        || errorCode == ERROR_CONNECT
                        || errorCode == ERROR_UNKNOWN) {
                    // That page finishing makes onPageFinished hide the WebView again, so only the
                    // offline panel shows.
                    webView.loadUrl(getString(R.string.localErrorUrl));
                    lottieLinearLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Finishing on the exact login URL is taken as an expired session.
                if (url.equals(getString(R.string.loginUrl))) {
                    Toast.makeText(getContext(), getString(R.string.expired_sesion), Toast.LENGTH_LONG).show();
                    logoutCleanUp();
                }

                if (url.equals(getString(R.string.localErrorUrl)))
                    webView.setVisibility(View.GONE);

                // Exact equality: the page reached through a redirect to a slightly different URL
                // would stay hidden.
                if (url.equals(getString(R.string.registeredClientsUrl))) {
                    // The string from javaScriptHideNavbar is passed to loadUrl for the page that
                    // just finished.
                    view.loadUrl(javaScriptFuns.javaScriptHideNavbar());

                    if(preferences.isAnimsAllow()) {
                        Animation lessScale = AnimationUtils.loadAnimation(getContext(), R.anim.less_scale_up);
                        webView.setAnimation(lessScale);
                    }

                    // Reveals the page only after the script call has been issued.
                    webView.setVisibility(View.VISIBLE);
                }

            }
        });

        return root;
    }

    /**
     * Must run after root is assigned, since every view is found through it.
     */
    public void setUp() {
        preferences = new Preferences(getContext());
        connection = new InternetConnection(getContext());
        javaScriptFuns = new JavaScriptFunctions(getContext());

        pageIconView = root.findViewById(R.id.image_progress_bar);
        progressBar = root.findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        loadingLayout = root.findViewById(R.id.linear_layout);
        loadingLayout.setVisibility(View.GONE);

        lottieLinearLayout = root.findViewById(R.id.offline_anim_lottie);
        lottieLinearLayout.setVisibility(View.GONE);
        refresh = root.findViewById(R.id.refresh);

        // An empty builder yields a VM policy with no detections, replacing any policy already set
        // for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        webView = root.findViewById(R.id.webview);
        webView.setVisibility(View.GONE);

        webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        // Allows the WebView to load file URLs.
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);

        // Copies the cookie string for baseUrl into the shared static map; with no cookie,
        // getCookie returns null and null is stored.
        RegisterClientFragment.mapCookie.put("Cookie", RegisterClientFragment.cookieManager.getCookie(getString(R.string.baseUrl)));

    }

    /**
     * Clears login preferences, then cookies, then WebView data and cache, then starts
     * LoginActivity and finishes the host activity.
     */
    private void logoutCleanUp() {
        // requireContext throws IllegalStateException if the fragment is no longer attached.
        preferences = new Preferences(requireContext());
        preferences.setLoginFlag(false);
        preferences.removeLoginPrefs();

        // The map is static and shared, so other fragments lose the header too.
        RegisterClientFragment.mapCookie.remove("Cookie");
        // removeAllCookie clears every WebView cookie the app holds, not just those for baseUrl.
        RegisterClientFragment.cookieManager.removeAllCookie();

        webView.clearFormData();
        webView.clearHistory();
        // true also deletes disk cache files.
        webView.clearCache(true);

        MainNavigationDrawerActivity.trimCache(requireContext());

        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing keeps the drawer activity off the back stack after logout.
        requireActivity().finish();
    }
}
