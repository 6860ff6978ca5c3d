package com.dalrotro.casero.ui_fragments;

import android.webkit.CookieManager;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the portal session shared by the web screens: the WebView cookie store, and the extra
 * headers (the session Cookie) that each of their loads sends.
 */
public class RegisterClientFragment extends Fragment {

    /**
     * Static and process-wide: LoginActivity fills cookieManager, and every web screen reads from
     * it.
     */
    public static Map<String, String> mapCookie = new HashMap<>();
    public static CookieManager cookieManager = CookieManager.getInstance();
}
