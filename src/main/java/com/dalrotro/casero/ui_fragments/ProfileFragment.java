package com.dalrotro.casero.ui_fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.dalrotro.casero.MainNavigationDrawerActivity;
import com.dalrotro.casero.R;
import com.dalrotro.casero.login.LoginActivity;
import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.utils.InternetConnection;
import com.dalrotro.casero.utils.JavaScriptFunctions;
import com.dalrotro.casero.utils.SaveImage;
import com.google.android.material.navigation.NavigationView;
import com.skydoves.doublelift.DoubleLiftLayout;
import com.skydoves.doublelift.LiftAnimation;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileFragment extends Fragment implements View.OnClickListener {
    //region Attributes
    private View root;
    private Preferences preferences;
    private RelativeLayout comunicationBtn;
    private RelativeLayout securityBtn;
    private TextView firstNameTextview;
    private TextView firstLastNameTextview;
    private TextView secondLastNameTextview;
    private TextView secondNameTextview;
    private TextView idTextview;
    private TextView userTextview;
    private TextView provinceTextview;
    private TextView municipalityTextview;
    private TextView addressTextview;
    private CircleImageView profilePhotoView;
    private CircleImageView navHeaderPhotoView;
    private CircleImageView toolbarPhotoView;
    private CropImageView cropImageView;
    private WebSettings webSettings;
    private Uri photoUri;
    private String [] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
    private boolean flagPermissions = false;
    private DoubleLiftLayout infoLiftLayout;
    private InternetConnection connection;
    private WebView webView;
    private AlertDialog webDialog;
    private ProgressBar progressBar;
    private ImageView pageIconView;
    private RelativeLayout refresh;
    private LinearLayout loadingLayout;
    private LinearLayout lottieLinearLayout;
    private JavaScriptFunctions javaScriptFuns;
    //endregion

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * @param inflater Passed parameter by the fragment
     * @param container Passed parameter by the fragment
     * @param savedInstanceState Passed parameter by the fragment
     * @return The layout layer to display
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setUp and loadImage both need root to be inflated first, and loadImage needs
        // profilePhotoView, which setUp binds.
        root = inflater.inflate(R.layout.fragment_profile, container, false);
        setUp();
        loadImage();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The profile image is made visible here, after the view exists, so the optional scale-up
        // animation plays on first display.
        animationSetUp();
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * This Method will set up the objects widget of the layout
     */
    public void setUp(){
        //region Variables set up
        photoUri = null;
        preferences = new Preferences(requireContext());
        connection = new InternetConnection(this.getContext());
        comunicationBtn = root.findViewById(R.id.comunication_vias_button);
        securityBtn = root.findViewById(R.id.change_password);
        firstNameTextview = root.findViewById(R.id.first_name);
        firstLastNameTextview = root.findViewById(R.id.first_last_name);
        idTextview = root.findViewById(R.id.id_number);
        userTextview = root.findViewById(R.id.user);
        provinceTextview = root.findViewById(R.id.province);
        municipalityTextview = root.findViewById(R.id.municipality);
        addressTextview = root.findViewById(R.id.address);
        // Called before profilePhotoView is looked up. It only touches the text views, all of which
        // are bound above.
        setValuesFromPrefs();
        profilePhotoView = root.findViewById(R.id.profile_edit_photo);
        infoLiftLayout = root.findViewById(R.id.doubleLiftLayout1);
        // With animations turned off, the normal lift is used with 5 ms durations, so the layout
        // appears to expand almost at once.
        if(preferences.isAnimsAllow()){
            infoLiftLayout.setLiftAnimation(LiftAnimation.BOUNCE);
            infoLiftLayout.startLayoutAnimation();
        } else {
            infoLiftLayout.setLiftAnimation(LiftAnimation.NORMAL);
            infoLiftLayout.setLiftHorizontalDuration(5L);
            infoLiftLayout.setLiftVerticalDuration(5L);
        }
        // The info panel always starts expanded. A tap on the layout toggles it between expanded
        // and collapsed.
        infoLiftLayout.expand();
        //endregion

        //region Listeners assignation
        infoLiftLayout.setOnClickListener(this);
        profilePhotoView.setOnClickListener(this);
        comunicationBtn.setOnClickListener(this);
        securityBtn.setOnClickListener(this);
        //endregion
    }

    /**
     * This Method will set up the values of the widgets from the values saved of the login
     */
    private void setValuesFromPrefs() {
        firstNameTextview.setText(MainNavigationDrawerActivity
                .formatInfo(preferences.getFirstName())+" "+ MainNavigationDrawerActivity
                .formatInfo(preferences.getSecondName()));

        firstLastNameTextview.setText(MainNavigationDrawerActivity
                .formatInfo(preferences.getFirstLastName())+" "+ MainNavigationDrawerActivity
                .formatInfo(preferences.getSecondLastName()));

        idTextview.setText(MainNavigationDrawerActivity
                .formatInfo(preferences.getID()));

        // The user name is shown as stored, without passing through formatInfo.
        userTextview.setText(preferences.getUser());

        provinceTextview.setText(MainNavigationDrawerActivity
                .formatInfo(preferences.getProvince()));

        municipalityTextview.setText(MainNavigationDrawerActivity
                .formatInfo(preferences.getMunicipality()));

        addressTextview.setText(MainNavigationDrawerActivity
                .formatInfo(preferences.getAddress()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.comunication_vias_button:
                showWebViewDialog(getString(R.string.comunicationViasUrl));
                break;
            case R.id.change_password:
                showWebViewDialog(getString(R.string.profileUrl));
                break;
            case R.id.profile_edit_photo:
                // Cropping starts only when both storage and camera are granted. Otherwise
                // permissions are requested, and the user has to tap the photo again after
                // granting them.
                if(hasPermissions(getContext(),PERMISSIONS)){
                    // photoUri is always null here, so the crop activity is opened without a
                    // preset image.
                    cropImage(photoUri);
                } else {
                    checkPermissions();
                }
                break;
            case R.id.doubleLiftLayout1:
                if(!infoLiftLayout.isExpanded()){
                    infoLiftLayout.expand();
                } else {
                    infoLiftLayout.collapse();
                }
                break;
        }
    }
    /**
     * This Method will dynamicly assign animations to the image views of the profile images
     */
    public void animationSetUp(){
        if(preferences.isAnimsAllow()){
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.less_scale_up);
            profilePhotoView.setAnimation(animation);
        }
        profilePhotoView.setVisibility(View.VISIBLE);
    }

    /**
     * This Method will show the webview dialog when the corresponding button is pressed
     * @param dialogUrl This string will hold the url corresponding to the button pressed to open the dialog
     */
    public void showWebViewDialog(final String dialogUrl){
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = getLayoutInflater();
        // The dialog cannot be dismissed with Back or an outside tap; it closes only through the
        // positive button.
        dialog.setCancelable(false);
        final View dialogView = inflater.inflate(R.layout.dialog_webview,null);
        dialog.setView(dialogView);
        // The WebView views and helpers are fields that are reassigned on every call, so they
        // always refer to the most recently opened dialog.
        javaScriptFuns = new JavaScriptFunctions(this.getContext());
        pageIconView = dialogView.findViewById(R.id.image_progress_bar);
        progressBar = dialogView.findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        loadingLayout = dialogView.findViewById(R.id.linear_layout);
        loadingLayout.setVisibility(View.GONE);
        lottieLinearLayout = dialogView.findViewById(R.id.offline_anim_lottie);
        lottieLinearLayout.setVisibility(View.GONE);
        refresh = dialogView.findViewById(R.id.refresh);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        webView = dialogView.findViewById(R.id.webview_dialog);
        webView.setVisibility(View.GONE);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connection.hasInternetConnection()){
                    lottieLinearLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Retrying reuses the same URL and the shared cookie header map, so the
                    // request carries the logged-in session. Nothing happens while there is still
                    // no connection.
                    webView.loadUrl(dialogUrl,RegisterClientFragment.mapCookie);
                }
            }
        });
        if(connection.hasInternetConnection()){
            loadingLayout.setVisibility(View.VISIBLE);
            // The first load runs before the WebView and Chrome clients are set just below. The
            // load itself is asynchronous, so its callbacks are delivered to those clients.
            webView.loadUrl(dialogUrl,RegisterClientFragment.mapCookie);
        } else {
            lottieLinearLayout.setVisibility(View.VISIBLE);
        }
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The loading bar is hidden only at full progress, so a partially loaded page
                // keeps the bar visible.
                if(newProgress==100){
                    loadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                pageIconView.setImageBitmap(icon);
            }

        });
        webView.setWebViewClient(new WebViewClient(){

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
                handler.cancel();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                switch (errorCode){
                    case ERROR_UNKNOWN:
                    case ERROR_HOST_LOOKUP:
                    case ERROR_CONNECT:
                    case ERROR_TIMEOUT:
                        // DNS, connection, timeout and unknown errors replace the page with the
                        // local error URL. The page-finished handler then hides the WebView for
                        // that URL and leaves the offline animation showing.
                        webView.loadUrl(getString(R.string.localErrorUrl));
                        lottieLinearLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the server lands on the login page, the session is treated as expired, and
                // the user is logged out and sent back to the login screen.
                if(url.equals(getString(R.string.loginUrl))){
                    Toast.makeText(getContext(),getString(R.string.expired_sesion),Toast.LENGTH_LONG).show();
                    webDialog.dismiss();
                    logoutCleanUp();
                }
                if(url.equals(getString(R.string.localErrorUrl))){
                    webView.setVisibility(View.GONE);
                }
                if(url.equals(dialogUrl)){
                    // The styling script is injected only once the requested page itself has
                    // finished loading, so redirects and the local error page are left untouched.
                    view.loadUrl(javaScriptFuns.javaScriptHideNavbar());
                    if(preferences.isAnimsAllow()){
                        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.less_scale_up);
                        webView.setAnimation(animation);
                    }
                    // The WebView stays hidden until the requested page has finished and been
                    // styled, so the raw, unstyled page is never shown.
                    webView.setVisibility(View.VISIBLE);
                }
            }

        });
        dialog.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog clears the WebView's cache, form data and history, so the
                // next dialog starts from a fresh state.
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearHistory();
                webView.clearMatches();
                dialog.dismiss();
            }
        });
        webDialog = dialog.show();
    }

    /**
     * This Method will start the process for log out
     */
    private void logoutCleanUp(){
        // The preferences object is rebuilt from requireContext(), so this throws if the fragment
        // is no longer attached when the login page is detected.
        preferences = new Preferences(requireContext());
        preferences.setLoginFlag(false);
        preferences.removeLoginPrefs();
        // The cookie header is removed from the shared map and all stored cookies are cleared, so
        // a later WebView load cannot reuse the old session.
        RegisterClientFragment.mapCookie.remove("Cookie");
        RegisterClientFragment.cookieManager.removeAllCookie();
        webView.clearFormData();
        webView.clearHistory();
        webView.clearCache(true);
        // Clean the cache
        MainNavigationDrawerActivity.trimCache(requireContext());
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        // The hosting activity is finished, so Back cannot return to the logged-in screens after
        // the login screen opens.
        requireActivity().finish();
    }

    /**
     * This Method will show a dialog with an image view to crop the image chosen by the user
     * @param uriImage The Uri of the image to crop
     */
    public void showCropImageDialog(Uri uriImage){
        final Dialog dialog = new Dialog(requireContext(), R.style.dialog_style_white);
        // Only the cancel and ok buttons close the crop dialog. The ok button saves the crop
        // before dismissing.
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.dialog_ocr_title));
        LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_profile_image_cropped, null);
        cropImageView = v.findViewById(R.id.crop_image_view);
        cropImageView.setImageUriAsync(uriImage);
        dialog.setContentView(v);
        RelativeLayout cancelBtn = dialog.findViewById(R.id.cancel_button_profile);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
        RelativeLayout editBtn = dialog.findViewById(R.id.ok_button);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        if(preferences.isAnimsAllow()){
            Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.scale_up);
            v.setAnimation(animation);
            v.startAnimation(animation);
        }
    }
    /**
     * This Method will start the process for cropping the image
     * @param imageUri The Uri of the image to crop
     */
    public void cropImage(Uri imageUri){
        Intent cropIntent = CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setActivityTitle("Seleccionar foto de perfil")
                .getIntent(getContext());
        // onActivityResult hands a crop result on to the crop dialog only for this request code.
        startActivityForResult(cropIntent,CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode==Activity.RESULT_OK){
            if(requestCode==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                CropImage.ActivityResult result =  CropImage.getActivityResult(data);
                // The URI returned by the crop activity is opened again in a second, in-fragment
                // crop view, and only the crop taken from that view is saved.
                showCropImageDialog(result.getUri());
            }
        }
    }

    /**
     * This Method will start the process for save the related images of the current
     * user throughout the app, from the profile image in the current profile fragment to the
     * nav menu view and all the views of the app where the image is used
     *
     */
    public void saveImage(){
        SaveImage saveImage = new SaveImage(getContext());
        // The crop is written first, so the Glide loads below read the new profile image reference
        // from preferences.
        saveImage.SavingImage(cropImageView.getCroppedImage());
        // The nav-drawer image view is looked up each time because it belongs to the activity, not
        // to this fragment's layout.
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        navHeaderPhotoView = navigationView.findViewById(R.id.profile_view_nav_bar);
        Glide.with(getContext()).load(preferences.getProfileImage()).fitCenter().centerCrop().into(profilePhotoView);
        Glide.with(getContext()).load(preferences.getProfileImage()).fitCenter().centerCrop().into(navHeaderPhotoView);
        // toolbarPhotoView is set only in onPrepareOptionsMenu, so this target depends on the
        // options menu having been prepared.
        Glide.with(getContext()).load(preferences.getProfileImage()).fitCenter().centerCrop().into(toolbarPhotoView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called and the toolbar profile image can be
        // captured.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem profile = menu.findItem(R.id.action_profile);
        View profileActionView = MenuItemCompat.getActionView(profile);
        // This keeps a reference to the toolbar's profile image so saveImage can refresh it along
        // with the other profile images.
        toolbarPhotoView = profileActionView.findViewById(R.id.profile_layout_menu);
    }

    /**
     * This Method will help to load the users profile image from the
     * saved url of his image, if there is no image defined yet take
     * default image set up
     *
     */
    public void loadImage(){
        // An empty stored value means no profile image has been saved yet, so the default drawable
        // is shown instead.
        if(!preferences.getProfileImage().equals("")){
            Glide.with(this).load(preferences.getProfileImage()).fitCenter().centerCrop().into(profilePhotoView);

        }else {
            profilePhotoView.setImageResource(R.drawable.ic_user_profile);
        }
    }

    /**
     * This Method will verifying if the necesary permissions have been granted to the
     * app, if it doesnt have the permissions it will ask for the necesary permissions of
     * writing external storage and access to the camera of the device.
     */
    public void checkPermissions(){
        if (!hasPermissions(getContext(), PERMISSIONS)){
            // Runtime permission requests exist only from API 23 onward; on older versions the
            // permissions are granted at install time.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(PERMISSIONS,1);
            }
            flagPermissions = false;
        }
        flagPermissions = true;
    }

    /**
     * This Method will return and indicate if the app has the necessary permissions or not to the access
     * of the camera and to the external storage of the device
     * @param context This attribute will provide the flow context of the current activity
     * @param permissions This attribute of type String, will hold the permissions needed in order to perform the tasks related
     *                    to the use of the camera for caption and the save/ load of the image cropped and its storage in the
     *                    device
     * @return Boolean to indicate if permissions granted or not
     */
    public boolean hasPermissions(Context context, String... permissions) {
        // With a null context or a null permission list the check is skipped and the method
        // returns true. An empty list also returns true.
        if (context!= null && permissions!= null) {
            for (String permission:permissions) {
                // Any single permission that is missing makes the whole check fail.
                if (ActivityCompat.checkSelfPermission(context,permission)!= PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * This Method is called as a callback from the activity on the method requestPermission inside a fragment, this method will
     * serve to get the user response to the permissions request
     * @param requestCode Integer for tracking the response to the specific permission requested
     * @param permissions String, permission to write external storage and for camera access
     * @param grantResults Int Indicating if the response was a granted permission or not
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal asks no more: tapping the photo again asks again.
        if(requestCode==1&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            Log.e("Info","permissions granted");
        }
    }
}
