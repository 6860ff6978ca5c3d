/*
 * Exercises SMSRegisterWidgetActivity, whose form lives in a dialog. Each test builds the activity
 * with open(), keeps that first dialog in the dialog field, and types into or clicks its views
 * through field, type and click. Valid host, guest and confirmation entries must go out by SMS to
 * 7344 as bodies starting with "HC"; invalid ones leave a toast and send nothing. Other tests
 * cover input filtering, tab switching, colours from preferences, closing, the premium gate on the
 * OCR and calendar buttons, the OCR flow through CropImageActivity, the date range picker, and a
 * refused SMS permission. grantSms runs before each test, so sending needs no prompt and lastSms()
 * stays null until the test sends.
 */
package com.dalrotro.casero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.jem.fliptabs.FlipTab;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class SmsWidgetTest extends AppTest {

    /**
     * The exact toast that both premium-only buttons must show to a user who is not premium.
     */
    private static final String PREMIUM_ONLY = "Esta funcionalidad es solo para usuarios Premium, obtenga una licencia";
    private SMSRegisterWidgetActivity activity;
    private Dialog dialog;

    @Before
    public void grantSms() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private void open() {
        activity = Robolectric.buildActivity(SMSRegisterWidgetActivity.class).setup().get();
        // Only the dialog shown by setup is held. Later dialogs, such as the OCR result, do not
        // replace it, so field() keeps reaching the form.
        dialog = ShadowDialog.getLatestDialog();
    }

    private EditText field(int id) {
        return dialog.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Every accepted message is expected at 7344, with exactly this body.
     */
    private void assertSent(String text) {
        assertEquals("7344", lastSms().getDestinationAddress());
        assertEquals(text, lastSms().getText());
    }

    @Test
    public void hostMessageIsSentAndFieldsCleared() {
        open();
        type(R.id.passport_edit_text_host, "AB123456");
        type(R.id.days_edit_text_host, "5");
        click(R.id.send_host_button);
        // The host body is "HC", the passport and the days, separated by single spaces. After a
        // send, both fields are emptied.
        assertSent("HC AB123456 5");
        assertEquals("", field(R.id.passport_edit_text_host).getText().toString());
        assertEquals("", field(R.id.days_edit_text_host).getText().toString());

        // A body over 160 characters goes out once, in parts. Robolectric has no SMS service to
        // name the subscription that divideMessage asks for, so the test gives it one.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // Seventeen copies of a ten-character block give a 170-character passport, so "HC " +
        // passport + " 5" is 175 characters.
        String passport = TextUtils.join("", Collections.nCopies(17, "AB12345678"));
        type(R.id.passport_edit_text_host, passport);
        type(R.id.days_edit_text_host, "5");
        // Cleared so that the assertNull below shows the long body was not also sent as a single
        // message.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        click(R.id.send_host_button);
        ShadowSmsManager.TextMultipartParams parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("7344", parts.getDestinationAddress());
        // Joining the parts must give back the whole body, with nothing lost or added at the
        // splits.
        assertEquals("HC " + passport + " 5", TextUtils.join("", parts.getParts()));
        assertNull(lastSms());
    }

    @Test
    public void hostMessageRefusals() {
        open();
        type(R.id.passport_edit_text_host, "AB123456");
        // With the days empty, the form asks for all fields. With both filled, a passport holding
        // a hyphen fails the passport check.
        click(R.id.send_host_button);
        assertEquals(activity.getString(R.string.fill_fields_warnings), toast());
        type(R.id.passport_edit_text_host, "AB-12");
        type(R.id.days_edit_text_host, "3");
        click(R.id.send_host_button);
        assertEquals(activity.getString(R.string.check_passport), toast());
        assertNull(lastSms());
    }

    @Test
    public void guestMessageNeedsAnElevenCharacterId() {
        open();
        type(R.id.passport_edit_text_guest, "X9876543");
        type(R.id.days_edit_text_guest, "2");
        // A ten-character id is refused. The eleven-character one passes, and the guest body adds
        // it after the passport and the days.
        type(R.id.id_number_edit_text_guest, "8501011234");
        click(R.id.send_button_guest);
        assertEquals(activity.getString(R.string.check_id), toast());
        assertNull(lastSms());
        type(R.id.id_number_edit_text_guest, "85010112345");
        click(R.id.send_button_guest);
        assertSent("HC X9876543 2 85010112345");
    }

    @Test
    public void confirmationCodeNeedsFourCharacters() {
        open();
        // Three characters are refused with check_code. Four characters, letters allowed, go out
        // as "HC" followed by the code.
        type(R.id.conf_number_edit_text, "123");
        click(R.id.send_conf_button);
        assertEquals(activity.getString(R.string.check_code), toast());
        type(R.id.conf_number_edit_text, "A1B2");
        click(R.id.send_conf_button);
        assertSent("HC A1B2");
    }

    @Test
    public void passportIsUpperCasedAndLosesATrailingInvalidCharacter() {
        open();
        // Typing is filtered as it arrives: lower case becomes upper case, and a trailing hyphen
        // is dropped.
        type(R.id.passport_edit_text_host, "ab");
        assertEquals("AB", field(R.id.passport_edit_text_host).getText().toString());
        type(R.id.passport_edit_text_guest, "AB1-");
        assertEquals("AB1", field(R.id.passport_edit_text_guest).getText().toString());
    }

    @Test
    public void tabsSwitchFormsColoursComeFromPreferencesAndBackCloses() {
        // Both colours are fully opaque ARGB values, so they can be matched exactly against what
        // the views report.
        prefs().setWidgetBackgroundColor(0xFF112233);
        prefs().setWidgetTextColor(0xFFFFEE00);
        open();
        View host = dialog.findViewById(R.id.host_container);
        View guest = dialog.findViewById(R.id.guest);
        FlipTab tabs = dialog.findViewById(R.id.flip_tab);
        // The right tab shows the guest form and hides the host one; the left tab reverses this.
        tabs.getRightTextView().performClick();
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(View.VISIBLE, guest.getVisibility());
        tabs.getLeftTextView().performClick();
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(View.GONE, guest.getVisibility());

        // getCurrent() gives the drawable for the button's present state. Its fill must be the
        // stored background colour, while the host passport text takes the stored text colour.
        GradientDrawable button = (GradientDrawable) dialog.findViewById(R.id.send_host_button).getBackground().getCurrent();
        assertEquals(0xFF112233, button.getColor().getDefaultColor());
        assertEquals(0xFFFFEE00, field(R.id.passport_edit_text_host).getCurrentTextColor());

        // A back key pressed in the dialog finishes the whole activity.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ocrAndCalendarArePremiumOnly() {
        // Premium is off here, so both buttons only toast and start no activity.
        open();
        click(R.id.ocr_button_1);
        assertEquals(PREMIUM_ONLY, toast());
        click(R.id.calendar_button_2);
        assertEquals(PREMIUM_ONLY, toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ocrFillsTheFieldThatHadFocus() throws Exception {
        prefs().setPremium(true);
        open();
        // A 420×100 white image with "AB1234567" in bold 40-point monospaced black, baseline at
        // y=65, is saved in the cache directory.
        BufferedImage image = new BufferedImage(420, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 100);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 40));
        g.drawString("AB1234567", 20, 65);
        File png = new File(activity.getCacheDir(), "passport.png");
        ImageIO.write(image, "png", png);

        click(R.id.ocr_button_1);
        // The OCR button starts CropImageActivity for a result. Returning the PNG's Uri as the
        // crop result is what starts recognition.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(png)));
        // A progress dialog follows the crop. Polling waits until the newest dialog is neither
        // that one nor the form, which leaves the result dialog.
        final Dialog waiting = ShadowDialog.getLatestDialog();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != waiting && ShadowDialog.getLatestDialog() != dialog;
            }
        });
        Dialog ocr = ShadowDialog.getLatestDialog();
        assertEquals("AB1234567", ((EditText) ocr.findViewById(R.id.result_edit_text)).getText().toString());

        // Repeat starts a new crop from the same image Uri.
        ocr.findViewById(R.id.repeat_ocr).performClick();
        assertEquals(Uri.fromFile(png), shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE));
        // OK takes the text as corrected in the dialog.
        ((EditText) ocr.findViewById(R.id.result_edit_text)).setText("AB1234568");
        // The accepted text lands in the host passport field.
        ocr.findViewById(R.id.ok_button).performClick();
        assertEquals("AB1234568", field(R.id.passport_edit_text_host).getText().toString());
    }

    @Test
    public void calendarPutsTheDaysOfTheRangeBothEndsCounted() {
        prefs().setPremium(true);
        open();
        click(R.id.calendar_button_1);
        // idle lets the fragment transaction that shows the picker run before the fragments are
        // searched.
        idle();
        MaterialDatePicker<?> picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialDatePicker) picker = (MaterialDatePicker<?>) fragment;
        }
        // The picker's date selector is a private field, read by reflection so dates can be chosen
        // without touching the calendar views.
        DateSelector<?> selector = ReflectionHelpers.getField(picker, "dateSelector");
        // A day is 86,400,000 ms. start is day 20000 after the epoch, and the two selects set the
        // range's start and its end three days later.
        long day = 24L * 60 * 60 * 1000;
        long start = 20000 * day;
        selector.select(start);
        selector.select(start + 3 * day);
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle();
        // Both ends count, so a three-day span gives 3 + 1 = 4 in the host days field.
        assertEquals("4", field(R.id.days_edit_text_host).getText().toString());
    }

    @Test
    public void refusingSmsPermissionClosesTheWidget() {
        // With SEND_SMS denied, a send asks for the permission instead of sending.
        shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
        open();
        click(R.id.send_conf_button);
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to the activity's result callback under request code
        // 100, after which the widget must finish.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
