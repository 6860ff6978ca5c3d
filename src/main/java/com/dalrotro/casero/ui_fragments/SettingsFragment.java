/*
 * Builds the settings screen and keeps the app's preferences in step with it. setUp binds the SMS
 * server field, the animation switch and two action rows to the single onClick handler. Each
 * change is saved through the Preferences object that setUp creates. The premium row starts a
 * chain of dialogs: the license terms, then an activation-code entry, then a form to request a
 * code by mail or pay through a phone call. Codes are decrypted with a private key held in
 * preferences and accepted when the plain text contains a stored comparison value. The animation
 * preference is read again in every dialog, so switching it off removes entrance and toggle
 * animations everywhere.
 */
package com.dalrotro.casero.ui_fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalrotro.casero.R;
import com.dalrotro.casero.license.LicenseHelper;
import com.dalrotro.casero.mail_api.SendMail;
import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.utils.InternetConnection;
import com.jem.fliptabs.FlipTab;
import com.madrapps.pikolo.ColorPicker;
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;

import es.dmoral.toasty.Toasty;

import java.security.PrivateKey;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated layout, assigned in onCreateView before setUp runs; every view lookup in setUp goes
     * through it.
     */
    private View root;
    /**
     * Created in setUp and used by every handler and dialog, so none of them may run before
     * onCreateView has finished.
     */
    private Preferences prefs;
    private ImageButton saveSmsServer;
    private RelativeLayout widgetColorsButton, updatePremium;
    private EditText smsServer;
    private Switch alowAnims;
    private ScrollView scrollViewContainer;
    private InternetConnection internet;
    /**
     * Holds the result of the most recent sendMail call; it is only written there.
     */
    private boolean processFinished = false;

    /**
     * Public tag string; nothing inside this class reads it.
     */
    public static final String TAG = "settingsFragmentTag";

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * The order here matters: setUp assigns prefs and alowAnims, so setChecked would hit null
     * fields if moved above it. Calling setChecked does not fire the switch's OnClickListener, so
     * restoring the stored state writes nothing back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_settings, container, false);

        setUp();

        alowAnims.setChecked(prefs.isAnimsAllow());

        return root;
    }

    /**
     * Creates the Preferences and InternetConnection helpers, looks up the views, fills the SMS
     * field with the stored server and registers this fragment as the click listener of four
     * views, so onClick tells them apart by view id.
     */
    public void setUp() {
        prefs = new Preferences(getContext());

        smsServer = root.findViewById(R.id.sms_server_input);
        smsServer.setText(prefs.getSmsServer());
        saveSmsServer = root.findViewById(R.id.save_server);
        alowAnims = root.findViewById(R.id.switch1);
        widgetColorsButton = root.findViewById(R.id.change_widget_colors);
        updatePremium = root.findViewById(R.id.update_to_premium);
        scrollViewContainer = root.findViewById(R.id.scroll_container_settings);
        // Forced visible here whatever visibility the layout declares.
        scrollViewContainer.setVisibility(View.VISIBLE);

        internet = new InternetConnection(getContext());

        alowAnims.setOnClickListener(this);
        saveSmsServer.setOnClickListener(this);
        widgetColorsButton.setOnClickListener(this);
        updatePremium.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch1:
                // The switch uses a click listener, not a checked-change listener, so only user
                // taps are saved; by the time the click arrives the switch has already toggled, so
                // isChecked gives the new state.
                prefs.setAllowAnims(alowAnims.isChecked());
                break;
            case R.id.save_server:
                // Leading and trailing spaces are removed, and the value is stored with no further
                // checks, even when empty.
                String serverSMS = smsServer.getText().toString().trim();
                prefs.setSmsServer(serverSMS);
                Toast.makeText(getContext(), "El servidor de mensajes ha sido guardado correctamente", Toast.LENGTH_LONG).show();
                break;
            case R.id.change_widget_colors:
                showColorPickerDialog();
                break;
            case R.id.update_to_premium:
                // Premium users only get a confirmation toast; the license dialogs are reachable
                // only when the flag is false and a connection is present.
                if (prefs.isPremium()) {
                    Toasty.success(getContext(), "Usted ya es usuario Premium", Toast.LENGTH_SHORT, true).show();
                } else {
                    if (internet.hasInternetConnection()) {
                        // getData asks LicenseHelper to look up the current user's record before
                        // either dialog opens; its outcome is not checked here.
                        getData();
                        // The read-license flag is set by the terms dialog's next button, so users
                        // who already accepted the terms go straight to code entry.
                        if (prefs.isReadLicense()) {
                            showLicenseDialog();
                        } else {
                            showUpdatePremiumDialog();
                        }
                    } else {
                        // Offline branch: the OK button opens the system data roaming settings
                        // screen and then closes the alert.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setCancelable(true)
                                .setTitle("Atención")
                                .setMessage("Debe estar conectado para este paso")
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).show();
                    }

                }
                break;
        }
    }

    /**
     * Both color pickers live in one dialog, and the flip tab chooses which picker and preview
     * swatch are visible. Each selection is written to preferences at once; there is no confirm
     * button, so closing the dialog keeps the last pick.
     */
    public void showColorPickerDialog() {
        Dialog dialog = new Dialog(requireContext(), R.style.dialog_style_white);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.select_color_text);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
        dialog.setContentView(dialogView);

        ColorPicker colorPickerBackground = dialogView.findViewById(R.id.color_picker_background);
        ImageView imageViewBackground = dialogView.findViewById(R.id.imageView_color_picked_background);

        ColorPicker colorPickerText = dialogView.findViewById(R.id.color_picker_text);
        ImageView imageViewText = dialogView.findViewById(R.id.imageView_color_picked_text);

        FlipTab flipTabColor = dialogView.findViewById(R.id.flip_tab_color_picker);
        // The tab takes the widget's own colors, so it serves as a live preview of the widget.
        flipTabColor.setOverallColor(prefs.getWidgetBackgroundColor());
        flipTabColor.setTextColor(prefs.getWidgetTextColor());
        flipTabColor.setHighlightColor(prefs.getWidgetBackgroundColor());
        // MULTIPLY tints each swatch's background drawable with the stored color.
        imageViewBackground.getBackground().setColorFilter(prefs.getWidgetBackgroundColor(), PorterDuff.Mode.MULTIPLY);
        imageViewText.getBackground().setColorFilter(prefs.getWidgetTextColor(), PorterDuff.Mode.MULTIPLY);
        colorPickerBackground.setColor(prefs.getWidgetBackgroundColor());
        colorPickerText.setColor(prefs.getWidgetTextColor());
        flipTabColor.setOverallColor(prefs.getWidgetBackgroundColor());
        flipTabColor.setTextColor(prefs.getWidgetTextColor());
        flipTabColor.setHighlightColor(prefs.getWidgetBackgroundColor());

        // With animations disabled, flip and wobble durations and the wobble angle are set to zero
        // rather than left at their defaults.
        if (prefs.isAnimsAllow()) {
            flipTabColor.setFlipAnimationDuration(150);
            flipTabColor.setWobbleReturnAnimationDuration(150);
            flipTabColor.setWobbleAngle(2);
        } else {
            flipTabColor.setFlipAnimationDuration(0);
            flipTabColor.setWobbleReturnAnimationDuration(0);
            flipTabColor.setWobbleAngle(0);
        }

        // The background picker is shown first and the text picker hidden.
        colorPickerBackground.setVisibility(View.VISIBLE);
        imageViewBackground.setVisibility(View.VISIBLE);
        colorPickerText.setVisibility(View.GONE);
        imageViewText.setVisibility(View.GONE);

        // Tabs are told apart by comparing tabName with the left and right label text, not by
        // isRightTab, so the two labels must differ; if they matched, both branches would run and
        // the text picker would end up shown.
        FlipTab.TabSelectedListener tabSelectedListener = new FlipTab.TabSelectedListener() {
            @Override
            public void onTabSelected(boolean isRightTab, String tabName) {
                if (tabName.equals(flipTabColor.getLeftTextView().getText().toString())) {
                    // The animation is loaded every time but attached only when the preference
                    // allows it.
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up_lite);
                    if (prefs.isAnimsAllow()) {
                        colorPickerBackground.setAnimation(anim);
                        imageViewBackground.setAnimation(anim);
                    }
                    colorPickerBackground.setVisibility(View.VISIBLE);
                    imageViewBackground.setVisibility(View.VISIBLE);
                    colorPickerText.setVisibility(View.GONE);
                    imageViewText.setVisibility(View.GONE);
                }

                if (tabName.equals(flipTabColor.getRightTextView().getText().toString())) {
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up_lite);
                    if (prefs.isAnimsAllow()) {
                        colorPickerText.setAnimation(anim);
                        imageViewText.setAnimation(anim);
                    }
                    colorPickerBackground.setVisibility(View.GONE);
                    imageViewBackground.setVisibility(View.GONE);
                    colorPickerText.setVisibility(View.VISIBLE);
                    imageViewText.setVisibility(View.VISIBLE);
                }
            }
            // Reselecting a tab restores the same visibility as selecting it, but without the
            // scale animation.
            @Override
            public void onTabReselected(boolean isRightTab, String tabName) {
                if (tabName.equals(flipTabColor.getLeftTextView().getText().toString())) {
                    colorPickerBackground.setVisibility(View.VISIBLE);
                    imageViewBackground.setVisibility(View.VISIBLE);
                    colorPickerText.setVisibility(View.GONE);
                    imageViewText.setVisibility(View.GONE);
                }

                if (tabName.equals(flipTabColor.getRightTextView().getText().toString())) {
                    colorPickerBackground.setVisibility(View.GONE);
                    imageViewBackground.setVisibility(View.GONE);
                    colorPickerText.setVisibility(View.VISIBLE);
                    imageViewText.setVisibility(View.VISIBLE);
                }
            }
        };
        flipTabColor.setTabSelectedListener(tabSelectedListener);

        if (prefs.isAnimsAllow()) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
            dialogView.setAnimation(anim);
            dialogView.startAnimation(anim);
        }

        // A background pick updates the swatch, the saved preference and both the overall and
        // highlight colors of the tab.
        colorPickerBackground.setColorSelectionListener(new SimpleColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                imageViewBackground.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                prefs.setWidgetBackgroundColor(color);
                flipTabColor.setOverallColor(color);
                flipTabColor.setHighlightColor(color);
            }
        });

        // A text pick updates the swatch, the saved preference and the tab's text color.
        colorPickerText.setColorSelectionListener(new SimpleColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                imageViewText.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                prefs.setWidgetTextColor(color);
                flipTabColor.setTextColor(color);
            }
        });

        dialog.show();
    }

    //TODO: Sacar este dialogo a un fragmento
    public void showUpdatePremiumDialog() {
        // Shows the license terms with the next button hidden. Each tap on the accept switch flips
        // the button's visibility instead of reading isChecked, so visibility follows the number
        // of taps: one tap shows it, a second hides it.
        Dialog dialog = new Dialog(requireContext(), R.style.dialog_style_white);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.license_dialog_text);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_license, null);
        dialog.setContentView(dialogView);

        RelativeLayout nextButton = dialogView.findViewById(R.id.next_to_premium);
        nextButton.setVisibility(View.GONE);
        Switch acceptLicense = dialogView.findViewById(R.id.switch_accept_license);
        acceptLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextButton.getVisibility() == View.GONE) {
                    if (prefs.isAnimsAllow()) {
                        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
                        nextButton.setAnimation(anim);
                    }
                    nextButton.setVisibility(View.VISIBLE);
                    // Focus is cleared and requested again so the button takes focus as it
                    // appears.
                    nextButton.clearFocus();
                    nextButton.requestFocus();
                } else {
                    if (prefs.isAnimsAllow()) {
                        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fragment_fade_exit);
                        nextButton.setAnimation(anim);
                    }
                    nextButton.setVisibility(View.GONE);
                }
            }
        });

        // Opens the code-entry dialog, records that the terms were read so later premium taps skip
        // this dialog, then closes this one.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseDialog();
                prefs.setReadLicense(true);
                dialog.dismiss();
            }
        });

        if (prefs.isAnimsAllow()) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
            dialogView.setAnimation(anim);
            dialogView.startAnimation(anim);
        }
        dialog.show();
    }

    //TODO: Sacar este dialogo a un fragmento
    public void showLicenseDialog() {
        // Code-entry dialog; it stays open after a wrong code so the user can try again.
        Dialog dialog = new Dialog(requireContext(), R.style.dialog_style_white);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.license_dialog_text);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_request_license, null);
        dialog.setContentView(dialogView);

        RelativeLayout acceptButton = dialogView.findViewById(R.id.acept_license);
        RelativeLayout requestButton = dialogView.findViewById(R.id.request_license_code);
        EditText editText = dialogView.findViewById(R.id.activation_code_edit);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, and an empty result shows a prompt to enter the code
                // instead of attempting decryption.
                String code = editText.getText().toString().trim();
                if (!code.equals("") && code != null) {
                    try {
                        // Any exception from parsing the key or decrypting is caught and reported
                        // with the same toast as a wrong code, so malformed input never leaves
                        // this handler.
                        if (verificationCode(code)) {
                            // Once the premium flag is set, the premium row only shows the
                            // "already premium" toast.
                            prefs.setPremium(true);
                            Toasty.success(getContext(), "Usted ahora es usuario Premium", Toast.LENGTH_LONG, true).show();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getContext(), "Código incorrecto, intente de nuevo", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "Código incorrecto, intente de nuevo", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getContext(), "Escriba su código de activación", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The request dialog opens on top of this one; this dialog stays open underneath for
        // entering the code later.
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDonateDialog();
            }
        });

        if (prefs.isAnimsAllow()) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
            dialogView.setAnimation(anim);
            dialogView.startAnimation(anim);
        }
        dialog.show();
    }

    //TODO: Sacar este dialogo a un fragmento
    public void showDonateDialog() {
        // Lets the user request a code by mail, naming the channel by which they want to receive
        // it, or pay with a phone call.
        Dialog dialog = new Dialog(requireContext(), R.style.dialog_style_white);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.request_license_text2);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_request_by_sms, null);
        dialog.setContentView(dialogView);

        RelativeLayout buyLicense = dialogView.findViewById(R.id.buy_license);
        RelativeLayout cancelDialog = dialogView.findViewById(R.id.cancel_dialog);
        RelativeLayout licenseRequestData = dialogView.findViewById(R.id.send_lic_request);

        EditText editTextPhone = dialogView.findViewById(R.id.phone_number_edit);
        EditText editTextEmail = dialogView.findViewById(R.id.email_edit);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group_via);
        // A one-element array lets the anonymous radio listener replace the value; mail is the
        // default when nothing is checked.
        final String[] bySmsOrMail = {""};
        bySmsOrMail[0] = "Vía correo electrónico";

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is compared with the first two child views; any other id falls
                // back to mail.
                if (checkedId == group.getChildAt(0).getId()) {
                    bySmsOrMail[0] = "Vía correo electrónico";
                } else if (checkedId == group.getChildAt(1).getId()) {
                    bySmsOrMail[0] = "Vía SMS";
                } else {
                    bySmsOrMail[0] = "Vía correo electrónico";
                }
            }
        });

        //Envia la solicitud por correo y guarda el telefono y el correo del usuario
        licenseRequestData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = prefs.getUser();
                String phone = editTextPhone.getText().toString().trim();
                String email = editTextEmail.getText().toString().trim();
                String message = "Usuario: " + user + "\nTelefono: " + phone + "\nCorreo: " + email + "\n" + bySmsOrMail[0];

                // Both fields must be non-empty, the phone must be exactly 8 characters and the
                // email must contain "@"; "1234567" fails the length check and shows the review
                // toast.
                if (!phone.equals("") && !email.equals("")) {
                    if ((phone.length() == 8) && (email.contains("@"))) {
                        // The request goes to the same address string resource that sendMail also
                        // uses as its sender. Phone and email are saved after the send attempt
                        // whatever it returns.
                        sendMail(getString(R.string.gmail_from), message);
                        prefs.setPhoneNumber(phone);
                        prefs.setEmail(email);
                    } else {
                        Toast.makeText(getContext(), "Revise la información proporcionada", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Complete toda la información", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buyLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only when donate returns true, that is, when the permission
                // was already granted and a call was attempted.
                if (donate()) dialog.dismiss();
            }
        });

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (prefs.isAnimsAllow()) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
            dialogView.setAnimation(anim);
            dialogView.startAnimation(anim);
        }

        dialog.show();
    }

    // TODO: Cambiar por ActivityResultApiRequest
    public boolean donate() {
        // Without CALL_PHONE it requests the permission with request code 100 and returns false,
        // so the user has to tap the buy button again after granting.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 100); //Any number

            return false;
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The "#" is added through Uri.encode because a raw "#" in a tel URI would begin a
            // fragment and be cut from the number.
            callIntent.setData(Uri.parse("tel:*234*1*50000000**1*15*1" + Uri.encode("#")));
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
            }

            return true;
        }

    }

    /**
     * Passes the stored user name to LicenseHelper.getUserDataDB using a fresh helper; nothing it
     * returns is used here.
     */
    public void getData() {
        LicenseHelper licenseHelper = new LicenseHelper(getContext());
        licenseHelper.getUserDataDB(prefs.getUser());
    }

    /**
     * Converts the key string from preferences into a PrivateKey, decrypts the code with it and
     * checks the result. Any failure along the way is thrown to the caller, which treats it as a
     * wrong code.
     */
    public boolean verificationCode(String codeEncrypted) throws Exception {
        LicenseHelper licenseHelper = new LicenseHelper(getContext());
        String privateKey = prefs.getPrivateKeyDB();
        PrivateKey keyPrivate = licenseHelper.convertStringToKey(privateKey);
        String codeDecrypted = licenseHelper.decrypt(codeEncrypted, keyPrivate);

        // Uses contains, not equals, so extra text around the stored value in the decrypted code
        // still passes.
        return codeDecrypted.contains(prefs.getInfoFromDBToCompare());
    }

    /**
     * Checks the connection again with its own InternetConnection and builds SendMail from the
     * sender address, password and subject held in string resources. It stores the result of
     * sendEmail in processFinished and returns it; the only caller ignores the return value.
     */
    public boolean sendMail(String destinoMail, String message) {
        InternetConnection internet = new InternetConnection(getContext());

        if (internet.hasInternetConnection()) {

            SendMail sendMail = new SendMail(getContext(), getString(R.string.gmail_from), getString(R.string.gmail_from_pass),
                    destinoMail, getString(R.string.topic_init), message + "\n", null);

            processFinished = sendMail.sendEmail();
            return processFinished;
        } else {
            // Without a connection it shows a toast and returns false, leaving processFinished
            // unchanged.
            Toast.makeText(getContext(), "No hay conexión a internet", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
