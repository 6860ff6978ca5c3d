/*
 * Shows a dialog that cannot be cancelled by outside touches, where a host record, a guest record
 * or a four-character confirmation code is typed and sent as an SMS starting with "HC" to the
 * number stored in preferences. onCreate builds the dialog through showMainDialog, which calls
 * setUp to bind views and listeners and initializeColors to apply the preferred widget colors, so
 * the fields exist before any click arrives. Premium users can fill a passport or ID field from an
 * image: cropImgReq starts the cropper, onActivityResult loads the bitmap, doTheOcr runs
 * recognition on a worker thread, and showOcrDialog lets the text be edited and written into the
 * field that holds focus. The calendar buttons fill a days field the same way, from a date range
 * picker. A denied SMS permission or the back key closes both the dialog and the activity.
 */
package com.dalrotro.casero;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrotro.casero.ocr.TessOCR;
import com.dalrotro.casero.preferences.Preferences;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.textfield.TextInputLayout;
import com.jem.fliptabs.FlipTab;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own click listener: the buttons bound in setUp all route to onClick, which
 * dispatches on the view id.
 */
public class SMSRegisterWidgetActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * layoutHost and layoutGuest are the two forms switched by flipTabs; every handler that shows
     * one hides the other.
     */
    private RelativeLayout layoutHost, layoutGuest, sendCodeButton, guestSendButton, hostSendButton;
    private FlipTab flipTabs;
    private ProgressDialog progressDialog;


    /**
     * dialogSMS holds the whole interface; it is dismissed together with finish() on the back key
     * or on permission denial.
     */
    private Dialog dialogSMS;
    private View ocrDialogView, smsDialogView;
    private ImageButton hostPassportOcr, hostCalendar, guestPassportOcr, guestIdOcr, guestCalendar;
    /**
     * editTextResult belongs to the latest OCR dialog and is replaced each time one opens.
     */
    private EditText hostPassport, hostAmountDays, guestPassport, guestAmountDays, guestIdNumber, codeConfirmation, editTextResult;
    private TextInputLayout hostPassportInput, hostAmountDaysInput, guestPassportInput, guestIdNumberInput,
            guestAmountDaysInput, codeConfirmationInput;


    /**
     * Request code matched in onRequestPermissionsResult to recognise the SEND_SMS request.
     */
    private static final int REQUEST_SEND_SMS = 100;
    private SmsManager sms;
    /**
     * Uri of the last cropped image: null until a crop returns, set in onActivityResult, reset to
     * null whenever showOcrDialog opens, and passed to cropImgReq by the OCR buttons.
     */
    private Uri photoUri;
    private TessOCR mTessOCR;
    /**
     * Last non-empty text returned by recognition, handed to showOcrDialog.
     */
    private String resultOcr;
    private Preferences prefs;

    /**
     * The activity's own layout is set first; all interaction then happens in the dialog that
     * showMainDialog builds and shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_s_m_s_register_widget);
        prefs = new Preferences(this);
        showMainDialog();

    }


    /**
     * Binds every field from the inflated dialog view v, not from the activity layout, so it must
     * run on smsDialogView before initializeColors or any listener touches the fields. It also
     * creates the SMS manager, the TessOCR helper for "eng" and the progress dialog shown during
     * OCR.
     */
    public void setUp(View v) {
        sms = SmsManager.getDefault();
        resultOcr="";
        mTessOCR = new TessOCR(SMSRegisterWidgetActivity.this, "eng");
        prefs = new Preferences(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setTitle(getString(R.string.doing_ocr));


        layoutHost = v.findViewById(R.id.host_container);
        layoutGuest = v.findViewById(R.id.guest);

        flipTabs = v.findViewById(R.id.flip_tab);
        
        // With animations disabled the flip tab gets zero duration and zero wobble, so switching
        // is instant.
        if (prefs.isAnimsAllow()){
            flipTabs.setFlipAnimationDuration(150);
            flipTabs.setWobbleReturnAnimationDuration(150);
            flipTabs.setWobbleAngle(2);
        }else {
            flipTabs.setFlipAnimationDuration(0);
            flipTabs.setWobbleReturnAnimationDuration(0);
            flipTabs.setWobbleAngle(0);
        }

        // The host form starts visible and the guest form hidden.
        layoutHost.setVisibility(View.VISIBLE);
        layoutGuest.setVisibility(View.GONE);

        hostPassport = v.findViewById(R.id.passport_edit_text_host);
        hostAmountDays = v.findViewById(R.id.days_edit_text_host);

        guestPassport = v.findViewById(R.id.passport_edit_text_guest);
        guestIdNumber = v.findViewById(R.id.id_number_edit_text_guest);
        guestAmountDays = v.findViewById(R.id.days_edit_text_guest);

        codeConfirmation = v.findViewById(R.id.conf_number_edit_text);


        hostPassportOcr = v.findViewById(R.id.ocr_button_1);
        hostCalendar = v.findViewById(R.id.calendar_button_1);

        guestPassportOcr = v.findViewById(R.id.ocr_button_2);
        guestIdOcr = v.findViewById(R.id.ocr_button_3);
        guestCalendar = v.findViewById(R.id.calendar_button_2);

        hostPassportInput = v.findViewById(R.id.passport_input_text_host);
        hostAmountDaysInput = v.findViewById(R.id.days_input_text_host);
        guestPassportInput = v.findViewById(R.id.passport_input_text_guest);
        guestIdNumberInput = v.findViewById(R.id.id_number_input_text_guest);
        guestAmountDaysInput = v.findViewById(R.id.days_input_text_guest);

        codeConfirmationInput = v.findViewById(R.id.conf_number_input_text);


        sendCodeButton = v.findViewById(R.id.send_conf_button);
        guestSendButton = v.findViewById(R.id.send_button_guest);
        hostSendButton = v.findViewById(R.id.send_host_button);


        // All eight buttons share onClick, which tells them apart by id.
        sendCodeButton.setOnClickListener(this);
        guestSendButton.setOnClickListener(this);
        hostSendButton.setOnClickListener(this);

        hostPassportOcr.setOnClickListener(this);
        hostCalendar.setOnClickListener(this);

        guestPassportOcr.setOnClickListener(this);
        guestIdOcr.setOnClickListener(this);
        guestCalendar.setOnClickListener(this);
    }

    /**
     * setCancelable(false) keeps the back key and outside touches from dismissing the dialog by
     * themselves, so the key listener below handles back explicitly.
     */
    public void showMainDialog() {
        dialogSMS = new Dialog(SMSRegisterWidgetActivity.this, R.style.dialog_style_transparent);
        dialogSMS.setCancelable(false);
        smsDialogView = getLayoutInflater().inflate(R.layout.dialog_sms, null);
        setUp(smsDialogView);
        initializeColors();

        dialogSMS.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back closes both the dialog and the activity; returning false leaves the key
                // event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogSMS.dismiss();
                    finish();
                }
                return false;
            }
        });

        flipTabs.setTabSelectedListener(new FlipTab.TabSelectedListener() {
            @Override
            public void onTabSelected(boolean isLeftTabSelected, String text) {
                // Tabs are identified by comparing the reported text with each tab's label, not by
                // isLeftTabSelected. The chosen form gets a scale-up animation only when
                // animations are allowed.
                if (text.equals(flipTabs.getLeftTextView().getText().toString())) {

                    Animation animation = AnimationUtils.loadAnimation(SMSRegisterWidgetActivity.this, R.anim.scale_up_lite);
                    if (prefs.isAnimsAllow()){
                        layoutHost.setAnimation(animation);
                    }

                    layoutHost.setVisibility(View.VISIBLE);
                    layoutGuest.setVisibility(View.GONE);
                }

                if (text.equals(flipTabs.getRightTextView().getText().toString())) {
                    Animation animation = AnimationUtils.loadAnimation(SMSRegisterWidgetActivity.this, R.anim.scale_up_lite);
                    if (prefs.isAnimsAllow()){
                        layoutGuest.setAnimation(animation);
                    }
                    layoutGuest.setVisibility(View.VISIBLE);
                    layoutHost.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabReselected(boolean isLeftTabSelected, String text) {
                // Reselecting repeats the visibility switch without any animation.
                if (text.equals(flipTabs.getLeftTextView().getText().toString())) {
                    layoutHost.setVisibility(View.VISIBLE);
                    layoutGuest.setVisibility(View.GONE);
                }

                if (text.equals(flipTabs.getRightTextView().getText().toString())) {
                    layoutGuest.setVisibility(View.VISIBLE);
                    layoutHost.setVisibility(View.GONE);
                }

            }
        });

        // Each edit of a passport field passes through textVerification, which uppercases letters
        // and drops a trailing character that is neither a letter nor a digit.
        hostPassport.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                textVerification(hostPassport, s);

            }
        });

        guestPassport.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                textVerification(guestPassport, s);

            }
        });

        // The content is set only after all listeners are attached, then the dialog is shown.
        dialogSMS.setContentView(smsDialogView);
        dialogSMS.show();

    }

    /**
     * The destination number is read from preferences on every click. OCR and calendar actions are
     * premium-only. Before they start, the target field is given focus, because the OCR dialog's
     * OK button and the date picker later write into whichever field is focused.
     */
    @Override
    public void onClick(View view) {
        String server = prefs.getSmsServer();
        switch (view.getId()) {
            case R.id.ocr_button_1:
                if (prefs.isPremium()){
                    // clearFocus followed by requestFocus makes this field, rather than any other,
                    // the focused one when the result comes back.
                    hostPassport.clearFocus();
                    hostPassport.requestFocus();
                    // photoUri holds the last crop's Uri or null, whichever applies at this
                    // moment.
                    cropImgReq(photoUri);
                }else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            "Esta funcionalidad es solo para usuarios Premium, obtenga una licencia", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ocr_button_2:
                if (prefs.isPremium()){
                    guestPassport.clearFocus();
                    guestPassport.requestFocus();
                    cropImgReq(photoUri);
                }else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            "Esta funcionalidad es solo para usuarios Premium, obtenga una licencia", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.ocr_button_3:
                if (prefs.isPremium()){
                    guestIdNumber.clearFocus();
                    guestIdNumber.requestFocus();
                    cropImgReq(photoUri);
                }else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            "Esta funcionalidad es solo para usuarios Premium, obtenga una licencia", Toast.LENGTH_SHORT).show();
                }

                break;


            case R.id.calendar_button_1:
                if (prefs.isPremium()){
                    hostAmountDays.clearFocus();
                    hostAmountDays.requestFocus();
                    showCalendarDialog();
                }else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            "Esta funcionalidad es solo para usuarios Premium, obtenga una licencia", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.calendar_button_2:
                if (prefs.isPremium()){
                    guestAmountDays.clearFocus();
                    guestAmountDays.requestFocus();
                    showCalendarDialog();
                }else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            "Esta funcionalidad es solo para usuarios Premium, obtenga una licencia", Toast.LENGTH_SHORT).show();
                }
                break;

            // checkPermission only asks for the permission, and the answer arrives later, so the
            // send runs at once. If sending throws, the send method's catch shows the
            // check_permissions toast.
            case R.id.send_conf_button:
                checkPermission();
                sendCodeConfirm(server);
                break;

            case R.id.send_button_guest:
                checkPermission();
                sendGuestMessage(server);
                break;

            case R.id.send_host_button:
                checkPermission();
                sendHostMessage(server);
                break;

            default:
                break;
        }

    }


    /**
     * Every round button's background is cast to GradientDrawable after getCurrent picks the
     * active state, so those backgrounds must be shape drawables; any other drawable type throws
     * ClassCastException here. The tab's overall and highlight colors both take the background
     * color.
     */
    public void initializeColors() {
        flipTabs.setOverallColor(prefs.getWidgetBackgroundColor());
        flipTabs.setTextColor(prefs.getWidgetTextColor());
        flipTabs.setHighlightColor(prefs.getWidgetBackgroundColor());

        GradientDrawable hostPassportOcrShape = (GradientDrawable) hostPassportOcr.getBackground().getCurrent();
        GradientDrawable hostCalendarShape = (GradientDrawable) hostCalendar.getBackground().getCurrent();

        GradientDrawable guestPassportOcrShape = (GradientDrawable) guestPassportOcr.getBackground().getCurrent();
        GradientDrawable guestIdOcrShape = (GradientDrawable) guestIdOcr.getBackground().getCurrent();
        GradientDrawable guestCalendarShape = (GradientDrawable) guestCalendar.getBackground().getCurrent();

        GradientDrawable sendCodeShape = (GradientDrawable) sendCodeButton.getBackground().getCurrent();
        GradientDrawable guestSendShape = (GradientDrawable) guestSendButton.getBackground().getCurrent();
        GradientDrawable hostSendShape = (GradientDrawable) hostSendButton.getBackground().getCurrent();

        hostPassportOcrShape.setColor(prefs.getWidgetBackgroundColor());
        hostCalendarShape.setColor(prefs.getWidgetBackgroundColor());
        guestPassportOcrShape.setColor(prefs.getWidgetBackgroundColor());
        guestIdOcrShape.setColor(prefs.getWidgetBackgroundColor());
        guestCalendarShape.setColor(prefs.getWidgetBackgroundColor());
        sendCodeShape.setColor(prefs.getWidgetBackgroundColor());
        guestSendShape.setColor(prefs.getWidgetBackgroundColor());
        hostSendShape.setColor(prefs.getWidgetBackgroundColor());

        hostPassport.setTextColor(prefs.getWidgetTextColor());
        hostAmountDays.setTextColor(prefs.getWidgetTextColor());

        guestPassport.setTextColor(prefs.getWidgetTextColor());
        guestIdNumber.setTextColor(prefs.getWidgetTextColor());
        guestAmountDays.setTextColor(prefs.getWidgetTextColor());
        codeConfirmation.setTextColor(prefs.getWidgetTextColor());

        changeTextInputColors(hostPassportInput);
        changeTextInputColors(hostAmountDaysInput);
        changeTextInputColors(guestPassportInput);
        changeTextInputColors(guestIdNumberInput);
        changeTextInputColors(guestAmountDaysInput);
        changeTextInputColors(codeConfirmationInput);
    }

    /**
     * Applies the text color to the outline, hint, counter overflow, placeholder, helper text and
     * start icon. ColorStateList.valueOf gives the same color for every state, so focus or error
     * no longer changes these parts.
     */
    private void changeTextInputColors(TextInputLayout t){
        t.setBoxStrokeColor(prefs.getWidgetTextColor());
        t.setHintTextColor(ColorStateList.valueOf(prefs.getWidgetTextColor()));
        t.setCounterOverflowTextColor(ColorStateList.valueOf(prefs.getWidgetTextColor()));

        t.setPlaceholderTextColor(ColorStateList.valueOf(prefs.getWidgetTextColor()));
        t.setHelperTextColor(ColorStateList.valueOf(prefs.getWidgetTextColor()));
        t.setDefaultHintTextColor(ColorStateList.valueOf(prefs.getWidgetTextColor()));
        t.setStartIconTintList(ColorStateList.valueOf(prefs.getWidgetTextColor()));

    }


    /**
     * Only the last character is inspected, which suits typing one character at a time. A
     * lowercase last letter makes the whole text uppercase, and any other unaccepted character is
     * removed and the rest uppercased. Each setText re-enters afterTextChanged, and that pass sees
     * an uppercase or shortened text and stops. For example, typing "a" sets "A", whose last
     * character then passes both checks. Typing "-" after "AB" leaves "AB". The cursor is moved to
     * the end each time.
     */
    public void textVerification(EditText editText, Editable s) {

        if (s.length() >= 1) {
            String c = s.toString().substring(s.toString().length() - 1);

            if (c.matches("[a-z]")) {
                editText.setText(s.toString().toUpperCase());
                editText.setSelection(editText.length());
            }

            // Inside brackets "|" is literal, so this class accepts ASCII letters, digits and "|";
            // anything else at the end is stripped.
            if (!c.matches("[a-z|A-Z|0-9]")) {
                editText.setText(s.toString().substring(0, s.length() - 1).toUpperCase());
                editText.setSelection(editText.length());
            }
        }
    }

    /**
     * Both PendingIntents use request code 0 and flags 0 and broadcast the actions SMS_SENT and
     * SMS_DELIVERED. The local SmsManager is used here, not the sms field.
     */
    private void sendTextMessage(Context context, String phoneNumber, String smsBody) {
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), 0);
        SmsManager sms = SmsManager.getDefault();


        // A message longer than 160 characters goes through divideMessage and
        // sendMultipartTextMessage. Only one sent and one delivered intent are supplied, for the
        // first part. A shorter one goes through the plain sendTextMessage call.
        if (smsBody.length() > 160) {
            ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();

            sentPIList.add(sentPI);
            deliveredPIList.add(deliveredPI);

            ArrayList<String> messageParts = sms.divideMessage(smsBody);

            sms.sendMultipartTextMessage(phoneNumber, null, messageParts,
                    sentPIList, deliveredPIList);
        } else {
            sms.sendTextMessage(phoneNumber, null, smsBody, sentPI, deliveredPI);
        }
    }


    /**
     * Sends "HC <passport> <days>"; for example, passport AB123 and 5 days give "HC AB123 5". Both
     * fields are then cleared for the next entry. Empty fields and a passport failing the pattern
     * each get their own toast and send nothing. Any exception, such as a security error from
     * sending without permission, is reported as the permissions toast.
     */
    public void sendHostMessage(String smsAddress) {
        try {

            String passport = hostPassport.getText().toString();
            String amountDays = hostAmountDays.getText().toString();

            if (!passport.equals("") && !amountDays.equals("")) {

                // The nested brackets form a single character class of A-Z, 0-9 and "+", so any
                // non-empty string of those characters passes. textVerification has already
                // uppercased lowercase letters by now.
                if (passport.matches("[[A-Z]+[0-9]+]+")) {
                    sendTextMessage(SMSRegisterWidgetActivity.this, smsAddress, String.format("HC %s %s", passport, amountDays));
                    hostPassport.setText("");
                    hostAmountDays.setText("");
                } else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            R.string.check_passport, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(SMSRegisterWidgetActivity.this,
                        R.string.fill_fields_warnings, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(SMSRegisterWidgetActivity.this,
                    R.string.check_permissions, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Works like sendHostMessage with the ID appended, as "HC <passport> <days> <id>". The checks
     * run in order: all three fields filled, then the passport pattern, then an ID of exactly 11
     * characters. The first failing check picks the toast, and nothing is sent.
     */
    public void sendGuestMessage(String smsAddress) {
        try {

            String passport = guestPassport.getText().toString();
            String amountDays = guestAmountDays.getText().toString();
            String id = guestIdNumber.getText().toString();

            if (!passport.equals("") && !amountDays.equals("") && !id.equals("")) {

                if (passport.matches("[[A-Z]+[0-9]+]+")) {

                    if (id.length() == 11) {

                        sendTextMessage(SMSRegisterWidgetActivity.this, smsAddress, String.format("HC %s %s %s", passport, amountDays, id));
                        guestPassport.setText("");
                        guestAmountDays.setText("");
                        guestIdNumber.setText("");

                    } else {
                        Toast.makeText(SMSRegisterWidgetActivity.this,
                                R.string.check_id, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            R.string.check_passport, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(SMSRegisterWidgetActivity.this,
                        R.string.fill_fields_warnings, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(SMSRegisterWidgetActivity.this, R.string.check_permissions, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends "HC <code>" only when the code has exactly four characters; for example, "1234" gives
     * "HC 1234". An empty field and a wrong length get different toasts.
     */
    public void sendCodeConfirm(String smsAddress) {
        try {

            String code = codeConfirmation.getText().toString();

            if (code.equals("")) {
                Toast.makeText(SMSRegisterWidgetActivity.this,
                        R.string.fill_fields_warnings, Toast.LENGTH_SHORT).show();
            } else {

                if (code.length() == 4) {
                    sendTextMessage(SMSRegisterWidgetActivity.this,
                            smsAddress, String.format("HC %s", code));
                    codeConfirmation.setText("");
                } else {
                    Toast.makeText(SMSRegisterWidgetActivity.this,
                            R.string.check_code, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            Toast.makeText(SMSRegisterWidgetActivity.this,
                    R.string.check_permissions, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens a cancellable dialog showing the cropped image and the editable recognised text. The
     * repeat button captures imageUri, which is why photoUri can be reset to null here. The next
     * OCR button press therefore passes null to cropImgReq instead of reusing this image.
     */
    public void showOcrDialog(Uri imageUri, String result) {

        Dialog dialog = new Dialog(SMSRegisterWidgetActivity.this, R.style.dialog_style_transparent);
        dialog.setTitle(getString(R.string.dialog_ocr_title));
        dialog.setCancelable(true);

        ocrDialogView = getLayoutInflater().inflate(R.layout.dialog_image_cropped, null);

        editTextResult = ocrDialogView.findViewById(R.id.result_edit_text);
        RelativeLayout repeatOcr = ocrDialogView.findViewById(R.id.repeat_ocr);
        RelativeLayout okButton = ocrDialogView.findViewById(R.id.ok_button);

        Animation animation = AnimationUtils.loadAnimation(SMSRegisterWidgetActivity.this, R.anim.less_scale_up);
        if (prefs.isAnimsAllow()){
            ocrDialogView.setAnimation(animation);
        }

        dialog.setContentView(ocrDialogView);

        ImageView imageView = ocrDialogView.findViewById(R.id.img_view_dialog);

        imageView.setImageURI(imageUri);

        editTextResult.setText(result);

        photoUri = null;

        repeatOcr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crops the same image again; the new result returns through onActivityResult and
                // opens a fresh dialog.
                cropImgReq(imageUri);
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text goes to whichever of the three OCR-capable fields holds focus, which
                // onClick set before the crop started. If none of them is focused, the text is
                // discarded.
                if (hostPassport.isFocused()) {
                    hostPassport.setText(editTextResult.getText().toString());
                }

                if (guestPassport.isFocused()) {
                    guestPassport.setText(editTextResult.getText().toString());
                }

                if (guestIdNumber.isFocused()) {
                    guestIdNumber.setText(editTextResult.getText().toString());
                }

                dialog.dismiss();
            }
        });

        dialog.show();

    }


    /**
     * Shows a date range picker. On confirmation, the inclusive number of days in the range is
     * written into whichever days field has focus.
     */
    public void showCalendarDialog() {

        MaterialDatePicker.Builder<androidx.core.util.Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();

        builder.setTitleText(R.string.date_picker_title);

        MaterialDatePicker<androidx.core.util.Pair<Long, Long>> picker = builder.build();

        picker.show(getSupportFragmentManager(), picker.toString());

        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>>() {
            @Override
            public void onPositiveButtonClick(androidx.core.util.Pair<Long, Long> selection) {

                if (guestAmountDays.isFocused()) {
                    guestAmountDays.setText(findAmountDays(selection.first, selection.second));
                }

                if (hostAmountDays.isFocused()) {
                    hostAmountDays.setText(findAmountDays(selection.first, selection.second));
                }
            }

            // Divides the millisecond span by 86,400,000 (24*60*60*1000, which fits in an int)
            // using long division, then adds one so both ends count. A span of 172,800,000 ms
            // gives 2 + 1 = 3, and a range of a single day gives 0 + 1 = 1. Any remainder from a
            // partial day is dropped before the cast.
            private String findAmountDays(Long initDate, Long finishDate) {

                Date start = new Date(initDate);
                Date end = new Date(finishDate);

                final int HOURSINDAY = 24;
                final int MINUTESINHOURS = 60;
                final int SECONDSINMINUTES = 60;
                final int MILISECONDSINSECONDS = 1000;

                int milisecondsByDay = HOURSINDAY * MINUTESINHOURS * SECONDSINMINUTES * MILISECONDSINSECONDS;

                int diff = (int) (((end.getTime() - start.getTime()) / milisecondsByDay) + 1);

                return String.valueOf(diff);
            }
        });

    }

    /**
     * Only a successful crop is handled, and cancellation and other request codes are ignored. The
     * bitmap is loaded from the cropped Uri on the main thread, photoUri is stored for
     * showOcrDialog, and recognition starts. A load failure only prints the stack trace.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    photoUri = result.getUri();

                    doTheOcr(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the cropper with guidelines and multi-touch enabled; its result returns to
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void cropImgReq(Uri imagePath) {

        Intent intent = CropImage.activity(imagePath)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .getIntent(SMSRegisterWidgetActivity.this);
        startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }


    /**
     * Shows the progress dialog, runs getOCRResult off the main thread, then returns through
     * runOnUiThread, because dialogs and views may only be touched on the UI thread. Null or empty
     * text opens no dialog, but the progress dialog is dismissed either way. photoUri is read at
     * that later moment, so it must still hold the Uri set in onActivityResult.
     */
    public void doTheOcr(Bitmap bitmap) {

        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                final String srcText = mTessOCR.getOCRResult(bitmap);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (srcText != null && !srcText.equals("")) {
                            resultOcr = srcText;
                            showOcrDialog(photoUri, resultOcr);

                        }

                        progressDialog.dismiss();
                    }
                });

            }
        }).start();

    }

    /**
     * Requests SEND_SMS only when it is not yet granted; the answer arrives asynchronously in
     * onRequestPermissionsResult.
     */
    public void checkPermission() {
        boolean permissionSendSMS = ContextCompat.checkSelfPermission
                (SMSRegisterWidgetActivity.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;

        if (!permissionSendSMS) {
            ActivityCompat.requestPermissions(SMSRegisterWidgetActivity.this,
                    new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
        }
    }

    /**
     * A denial, or an empty result array from an interrupted request, closes both the dialog and
     * the activity; a grant is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_SEND_SMS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d("Info", "Permisos garantizados");

            } else {
                dialogSMS.dismiss();
                finish();
            }
        }
    }

}
