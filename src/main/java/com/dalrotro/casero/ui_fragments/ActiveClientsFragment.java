/*
 * Shows a server page of active clients inside a WebView and sends the session cookie with each
 * request. onCreateView calls setUp to bind views and configure the WebView. It then wires the
 * refresh button, starts the load only when InternetConnection reports a connection, and installs
 * a chrome client for progress and icon and a view client for errors and page completion. The
 * WebView stays hidden until the target page finishes, and then a script from JavaScriptFunctions
 * is run against it. Landing on the login page counts as an expired session: logoutCleanUp clears
 * login state and cookies and returns to LoginActivity.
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

public class ActiveClientsFragment extends Fragment {

    private View root;
    private ImageView pageIconView;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Offline panel holding the refresh control; shown when there is no connection at start or
     * after a connectivity error.
     */
    private LinearLayout lottieLinearLayout;
    /**
     * Loading panel; shown before each load and hidden when progress reaches 100.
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
        root = inflater.inflate(R.layout.fragment_active_clients, container, false);

        setUp();

        // Refresh does not check connectivity; an offline retry reaches onReceivedError, which
        // shows the offline panel again.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lottieLinearLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Sends whatever "Cookie" value the shared static map held when setUp ran.
                webView.loadUrl(getString(R.string.activeClientsUrl), RegisterClientFragment.mapCookie);
            }
        });

        // The clients are installed after this loadUrl call; this works because the load runs
        // asynchronously and its callbacks arrive on the main thread after onCreateView returns.
        if (connection.hasInternetConnection()) {
            loadingLayout.setVisibility(View.VISIBLE);
            webView.loadUrl(getString(R.string.activeClientsUrl), RegisterClientFragment.mapCookie);
        } else
            lottieLinearLayout.setVisibility(View.VISIBLE);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100, matching the bar's max from setUp; the loading
                // panel hides only at exactly 100, so a load that stops earlier leaves it visible.
                if (newProgress == 100) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

                // The page favicon replaces the image in the loading area.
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
                // Only these four connectivity codes switch to the local error page; any other
                // error code is left to the WebView's default handling.
                if (errorCode == ERROR_HOST_LOOKUP
                        || errorCode == ERROR_TIMEOUT
                        || errorCode == ERROR_CONNECT
                        || errorCode == ERROR_UNKNOWN) {
                    // Loading the local error page makes onPageFinished hide the WebView, which
                    // leaves the offline panel as the only visible content.
                    webView.loadUrl(getString(R.string.localErrorUrl));
                    lottieLinearLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishing on the exact login URL is treated as an expired session.
                if (url.equals(getString(R.string.loginUrl))) {
                    Toast.makeText(getContext(), getString(R.string.expired_sesion), Toast.LENGTH_LONG).show();
                    logoutCleanUp();
                }

                if (url.equals(getString(R.string.localErrorUrl)))
                    webView.setVisibility(View.GONE);

                // Matching is exact string equality: the same page reached with an extra query
                // parameter or a trailing slash would keep the WebView hidden.
                if (url.equals(getString(R.string.activeClientsUrl))) {
                    // The string returned by javaScriptHideNavbar is handed to loadUrl for the
                    // page that just finished.
                    view.loadUrl(javaScriptFuns.javaScriptHideNavbar());

                    if(preferences.isAnimsAllow()) {
                        Animation lessScale = AnimationUtils.loadAnimation(getContext(), R.anim.less_scale_up);
                        webView.setAnimation(lessScale);
                    }

                    // view is the same WebView instance as webView, so this reveals the page.
                    view.setVisibility(View.VISIBLE);
                }

            }
        });

        return root;
    }

    /**
     * Must run after root is assigned; it reads every view from root.
     */
    public void setUp() {

        javaScriptFuns = new JavaScriptFunctions(getContext());
        preferences = new Preferences(getContext());
        connection = new InternetConnection(getContext());

        pageIconView = root.findViewById(R.id.image_progress_bar);
        progressBar = root.findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        lottieLinearLayout = root.findViewById(R.id.offline_anim_lottie);
        lottieLinearLayout.setVisibility(View.GONE);
        refresh = root.findViewById(R.id.refresh);

        loadingLayout = root.findViewById(R.id.linear_layout);
        loadingLayout.setVisibility(View.GONE);

        // Installs a VM policy built from an empty builder, which enables no detections and
        // replaces any previous process-wide VM policy.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        webView = root.findViewById(R.id.webview);
        webView.setVisibility(View.GONE);

        webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);

        // Copies the cookie string for baseUrl from the shared CookieManager into the static
        // header map; when no cookie exists getCookie returns null and that null is stored under
        // "Cookie".
        RegisterClientFragment.mapCookie.put("Cookie", RegisterClientFragment.cookieManager.getCookie(getString(R.string.baseUrl)));

    }

    /**
     * Steps run in order: stored login flags, then cookies, then WebView data and cache, then
     * LoginActivity is started and the host activity finished.
     */
    private void logoutCleanUp() {
        // requireContext throws IllegalStateException if the fragment has already been detached.
        preferences = new Preferences(requireContext());
        preferences.setLoginFlag(false);
        preferences.removeLoginPrefs();

        // The map is static, so removing the entry affects every fragment that shares it.
        RegisterClientFragment.mapCookie.remove("Cookie");
        // removeAllCookie clears every cookie in the app's WebView cookie store, not only those
        // for baseUrl.
        RegisterClientFragment.cookieManager.removeAllCookie();

        webView.clearFormData();
        webView.clearHistory();
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        webView.clearCache(true);

        MainNavigationDrawerActivity.trimCache(requireContext());

        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing the host activity keeps it off the back stack, so Back from the login screen
        // cannot reopen it.
        requireActivity().finish();
    }

}
