/*
 * Builds javascript: URL strings that change a page's DOM. One hides the first element with the
 * fixed-top inverse navbar classes. The other writes OCR text into the field with id
 * identificacion, escaped so that it cannot end the quoted literal.
 */
package com.dalrotro.casero.utils;

import android.content.Context;

import com.dalrotro.casero.preferences.Preferences;

public class JavaScriptFunctions {
    Preferences preferences;

    public JavaScriptFunctions(Context context) {
        preferences = new Preferences(context);
    }

    public String javaScriptHideNavbar() {
        return "javascript:( document.getElementsByClassName('navbar navbar-fixed-top navbar-inverse')[0].style.display= 'none' )()";
    }

    public String javaScriptOcrResult(String result) {
        return "javascript:(document.getElementById('identificacion').value='" + escapeJsString(result) + "')()";
    }

    // escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
