/*
 * Signs the user in to the portal and then opens the main screen. If the login flag is already
 * stored, the form is skipped entirely. Otherwise a tap checks the fields and the network, then
 * runs signIn on a worker thread and hands only a message id back to the main thread. signIn first
 * reads the form to get its verification token and cookies, then posts the credentials and judges
 * the outcome by the page the portal lands on. It then copies the cookies into the shared WebView
 * cookie store and into a Cookie header string, fetches the profile page, and writes everything to
 * Preferences.
 */
package com.dalrotro.casero.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrotro.casero.MainNavigationDrawerActivity;
import com.dalrotro.casero.R;
import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.ui_fragments.RegisterClientFragment;
import com.dalrotro.casero.utils.InternetConnection;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs in to the owner's web portal: posts the login form with its verification token, keeps the
 * session cookies for the web screens, stores the profile data and opens the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText userInput;
    private EditText passwordInput;
    private Switch rememberSwitch;
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new Preferences(this);
        // This returns before setContentView, so none of the view fields are set on this path.
        if (preferences.isLoginFlag()) {
            openMainScreen();
            return;
        }
        setContentView(R.layout.activity_login);
        userInput = findViewById(R.id.user_input);
        passwordInput = findViewById(R.id.password_input);
        rememberSwitch = findViewById(R.id.remember_switch);
        // The fields are filled only when the remember switch was on at the last successful
        // sign-in.
        if (preferences.isCredencialsStore()) {
            userInput.setText(preferences.getUser());
            passwordInput.setText(preferences.getPass());
            rememberSwitch.setChecked(true);
        }
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The user name is trimmed but the password is not, so spaces in a password count.
        final String user = userInput.getText().toString().trim();
        final String pass = passwordInput.getText().toString();
        final boolean remember = rememberSwitch.isChecked();
        if (user.equals("") || pass.equals("")) {
            Toast.makeText(this, R.string.fill_fields_warnings, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new InternetConnection(this).hasInternetConnection()) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            return;
        }
        // The portal is reached off the main thread; only the outcome comes back to it.
        new Thread(new Runnable() {
            public void run() {
                int message;
                try {
                    // 0 serves as the success marker because Android resource ids are never 0.
                    message = signIn(user, pass, remember) ? 0 : R.string.login_refused;
                } catch (IOException e) {
                    // A network failure shows login_error, while a portal refusal shows
                    // login_refused.
                    message = R.string.login_error;
                }
                final int result = message;
                // Toasts and starting an activity must happen on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result == 0) {
                            openMainScreen();
                        } else {
                            Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns false when the portal refuses the credentials (it answers with the login page
     * again); on success stores the session and the profile data.
     */
    private boolean signIn(String user, String pass, boolean remember) throws IOException {
        String loginUrl = getString(R.string.loginUrl);
        // The GET gives the hidden anti-forgery token and the cookies tied to it, and both must go
        // back in the POST. val() returns "" if the page has no such input.
        Connection.Response form = Jsoup.connect(loginUrl).method(Connection.Method.GET).execute();
        String token = form.parse().select("input[name=__RequestVerificationToken]").val();

        // The map is copied so it can be changed; the cookies from the POST are merged into it
        // below.
        Map<String, String> cookies = new HashMap<>(form.cookies());
        Connection.Response response = Jsoup.connect(loginUrl)
                .cookies(cookies)
                .data("__RequestVerificationToken", token)
                .data("UserName", user)
                .data("Password", pass)
                .method(Connection.Method.POST)
                .execute();
        // Jsoup follows redirects, so a success ends on another page while a refusal lands back on
        // exactly the login URL. The strings must match exactly.
        if (response.url().toString().equals(loginUrl)) {
            return false;
        }
        // Cookies with the same name from the POST replace the earlier ones.
        cookies.putAll(response.cookies());

        // This builds the header form, for example "a=1; b=2". Each pair is also set on the shared
        // WebView cookie manager for baseUrl, which the web screens then send.
        StringBuilder fullCookie = new StringBuilder();
        String baseUrl = getString(R.string.baseUrl);
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            String pair = cookie.getKey() + "=" + cookie.getValue();
            fullCookie.append(fullCookie.length() > 0 ? "; " : "").append(pair);
            RegisterClientFragment.cookieManager.setCookie(baseUrl, pair);
        }

        // The profile page is fetched with the logged-in cookies. Each field is read by its
        // element id, and a missing element gives "".
        Document profile = Jsoup.connect(getString(R.string.profileUrl)).cookies(cookies).get();

        preferences.setCookiesJsoup(cookies);
        preferences.setFullCookie(fullCookie.toString());
        preferences.setToken(token);
        preferences.setUser(user);
        preferences.setPass(pass);
        preferences.setStoreCrendecials(remember);
        preferences.setFirstName(profile.select("#PrimerNombre").val());
        preferences.setSecondName(profile.select("#SegundoNombre").val());
        preferences.setFirstLastName(profile.select("#PrimerApellido").val());
        preferences.setSecondLastName(profile.select("#SegundoApellido").val());
        preferences.setID(profile.select("#Identificacion").val());
        preferences.setProvince(profile.select("#Provincia").val());
        preferences.setMunicipality(profile.select("#Municipio").val());
        preferences.setAddress(profile.select("#Direccion").val());
        // The flag is written last, after the profile fetch. If that fetch throws IOException,
        // nothing at all is stored and the user stays logged out.
        preferences.setLoginFlag(true);
        return true;
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainNavigationDrawerActivity.class));
        // finish removes the login screen from the back stack.
        finish();
    }
}
