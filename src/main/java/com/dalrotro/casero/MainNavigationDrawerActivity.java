/*
 * Builds the main screen: a toolbar and a side drawer whose entries swap one fragment at a time
 * into the content container, starting with the profile. The stored profile photo is shown in two
 * places, the drawer header and the toolbar menu's action view, both read from the same
 * Preferences entry. Two static helpers are kept here as well: one turns profile text into
 * capitalised words, the other empties and removes the app's cache directory.
 */
package com.dalrotro.casero;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.ui_fragments.AboutFragment;
import com.dalrotro.casero.ui_fragments.ActiveClientsFragment;
import com.dalrotro.casero.ui_fragments.ClientsRegisteredFragment;
import com.dalrotro.casero.ui_fragments.ProfileFragment;
import com.dalrotro.casero.ui_fragments.SettingsFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.Locale;

/**
 * The main screen: a toolbar and a drawer whose entries show the profile, the two client pages,
 * the settings and the about screen.
 */
public class MainNavigationDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept as a field so onNavigationItemSelected can close the drawer after each choice.
     */
    private DrawerLayout drawer;
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation_drawer);
        // Must be created before loadProfileImage runs a few lines below, because that method
        // reads the photo path from it.
        preferences = new Preferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu icon to the drawer. The drawer uses it as a
        // listener, and syncState then sets the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.open_drawer, R.string.close_drawer);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header 0 is the drawer's first header view, which holds the profile photo.
        loadProfileImage(navigationView.getHeaderView(0).findViewById(R.id.profile_view_nav_bar));

        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // shown fragment, and replacing it here would drop the user's current screen.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_profile);
            showScreen(new ProfileFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The profile item in the options menu has its own action view, so the photo is loaded
        // into that view too.
        loadProfileImage(MenuItemCompat.getActionView(menu.findItem(R.id.action_profile))
                .findViewById(R.id.profile_layout_menu));
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Any id not listed, nav_profile included, falls through to the profile screen.
        switch (item.getItemId()) {
            case R.id.nav_active_clients:
                showScreen(new ActiveClientsFragment());
                break;
            case R.id.nav_registered_clients:
                showScreen(new ClientsRegisteredFragment());
                break;
            case R.id.nav_settings:
                showScreen(new SettingsFragment());
                break;
            case R.id.nav_about:
                showScreen(new AboutFragment());
                break;
            default:
                showScreen(new ProfileFragment());
                break;
        }
        // Returning true lets the navigation view mark the chosen entry as checked.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showScreen(Fragment fragment) {
        // replace drops whatever fragment is in the container. No back-stack entry is added, so
        // Back does not return to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    // The stored profile photo of this user, else the default picture
    private void loadProfileImage(ImageView imageView) {
        // An empty path means no photo has been stored, so the bundled default picture is shown
        // instead.
        if (!preferences.getProfileImage().equals("")) {
            Glide.with(this).load(preferences.getProfileImage()).fitCenter().centerCrop().into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_user_profile);
        }
    }

    /**
     * Profile text as shown to the user: each word capitalised, the rest lower case.
     */
    public static String formatInfo(String info) {
        // For example, "  maría   ELENA " is trimmed to "maría   elena", lower-cased, split on
        // runs of whitespace into "maría" and "elena", and rebuilt as "María Elena".
        StringBuilder builder = new StringBuilder();
        for (String word : info.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            // An empty word only occurs when the whole input is blank: "" split gives a single
            // empty string, and the result is "".
            if (word.isEmpty()) continue;
            // Words are always joined by one space, whatever spacing the input had.
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /**
     * Deletes the app's cache directory with everything in it.
     */
    public static void trimCache(Context context) {
        // The cache directory itself is removed as well as its contents.
        deleteDir(context.getCacheDir());
    }

    /**
     * Works depth first: children are removed before their parent, because File.delete fails on a
     * directory that is not empty. listFiles returns null for a plain file, which then goes
     * straight to delete. Only the top directory's result is returned; failures on children are
     * ignored.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) return false;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
