/*
 * Wraps one encrypted SharedPreferences file that holds profile fields, login credentials, session
 * data and app flags such as premium, license and widget colors. The constructor gets or creates
 * an AES-256-GCM master key in the Android keystore and opens the file with it. Getters read
 * single entries with fixed defaults, and every setter writes one entry through the shared editor
 * and applies it immediately. Two remove methods clear groups of keys, and the profile image entry
 * is keyed by the stored user name rather than by a fixed key.
 */
package com.dalrotro.casero.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.Map;

public class Preferences {

    /**
     * Public, so callers can also read entries directly; the EncryptedSharedPreferences wrapper
     * decrypts the values as they are read.
     */
    public SharedPreferences preferences;
    /**
     * Created once and shared by every setter and remove method; each call applies its own change
     * asynchronously instead of batching them.
     */
    public SharedPreferences.Editor editor;


    public Preferences(Context context) {

        // Stays null below API 23 (M), where no keystore master key is requested.
        String masterKeyAlias = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            }
        } catch (GeneralSecurityException | IOException e) {
            // A keystore failure surfaces as an unchecked exception from the constructor instead
            // of leaving preferences unset.
            throw new IllegalStateException("The master key cannot be created", e);
        }

        try {
            // Key names are encrypted with AES256-SIV, which is deterministic, so the same name
            // always maps to the same stored key; values are encrypted with AES256-GCM.
            preferences = EncryptedSharedPreferences.create(
                    "encrypted_shared_prefs",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("The encrypted preferences cannot be opened", e);
        }
        editor = preferences.edit();
    }

    /*------------------------- Profile section configuration-------------------------*/
    //Get perfil personal info methods
    public String getFirstName() {
        // String getters return an empty string when the key has never been written.
        return preferences.getString("firstNameKey", "");
    }

    public String getSecondName() {
        return preferences.getString("secondNameKey", "");
    }

    public String getFirstLastName() {
        return preferences.getString("firstLastNameKey", "");
    }

    public String getSecondLastName() {
        return preferences.getString("secondLastNameKey", "");
    }

    public String getID() {
        return preferences.getString("idKey", "");
    }

    public String getProvince() {
        return preferences.getString("provinceKey", "");
    }

    public String getMunicipality() {
        return preferences.getString("municipalityKey", "");
    }

    public String getAddress() {
        return preferences.getString("addressKey", "");
    }

    public Map<String, String> getCookiesJsoup() {

        Gson gson = new Gson();
        // The map is stored as a JSON object string. When nothing is stored, Gson parses the empty
        // default to null, so callers get null rather than an empty map.
        String storedHashMapString = preferences.getString("cookiesKey", "");
        // The anonymous TypeToken subclass keeps the generic Map<String, String> type, which Gson
        // needs to rebuild the map with string values.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return gson.fromJson(storedHashMapString, type);
    }

    public String getToken() {
        return preferences.getString("__RequestVerificationToken", "");
    }

    public String getFullCookie() {
        return preferences.getString("fullCookie", "");
    }

    public boolean isLoginFlag() {
        return preferences.getBoolean("loginFlagKey", false);
    }

    public String getUser() {
        return preferences.getString("userKey", "");
    }

    public String getPass() {
        return preferences.getString("passKey", "");
    }

    public String getSessionId() {
        return preferences.getString("sessionId", "");
    }

    public String getCa() {
        return preferences.getString("ca", "");
    }

    //get profile image
    public String getProfileImage() {
        // The key is the current user value, so each user name has its own image path. Before any
        // user is stored the key is the empty string, and after setUser changes the name the
        // previous image is no longer found.
        return preferences.getString(getUser(), "");
    }

    public boolean isAnimsAllow() {
        // Unlike the other boolean flags, animations and the wellcome flag default to true when
        // unset.
        return preferences.getBoolean("animsAllowsKey", true);
    }

    public boolean isWellCome() {
        return preferences.getBoolean("wellcomeKey", true);
    }

    public String getSmsServer() {
        return preferences.getString("smsKey", "7344");
    }

    public int getWidgetBackgroundColor() {
        // This packed ARGB int is returned until a color is saved; the text color falls back to
        // white.
        return preferences.getInt("backgroundColorWidgetKey", -11561764);
    }

    public int getWidgetTextColor() {
        return preferences.getInt("widgetTextColorKey", Color.WHITE);
    }

    public boolean isPremium() {
        return preferences.getBoolean("premiumKey", false);
    }

    public boolean isReadLicense() {
        return preferences.getBoolean("readLicenseKey", false);
    }

    public boolean isCredencialsStore() {
        // removeLoginPrefs reads this flag to decide whether user and pass are kept.
        return preferences.getBoolean("credencialsKey", false);
    }

    public String getPrivateKeyDB() {
        return preferences.getString("privateKeyDBKey", "");
    }

    public String getPhoneNumber() {
        return preferences.getString("phoneNumberKey", "");
    }

    public String getEmail() {
        return preferences.getString("emailKey", "");
    }

    public String getInfoFromDBToCompare() {
        return preferences.getString("infoDBKey", "");
    }

    public boolean isLicenseAcepted() {
        return preferences.getBoolean("acceptedLicenseKey", false);
    }


    /*--------------------------------------------- SET METHODS --------------------------------------------*/
    //Set methods
    //Set perfil personal info methods
    public void setFirstName(String firstName) {
        editor.putString("firstNameKey", firstName).apply();
    }

    public void setSecondName(String secondName) {
        editor.putString("secondNameKey", secondName).apply();
    }

    public void setFirstLastName(String firstLastName) {
        editor.putString("firstLastNameKey", firstLastName).apply();
    }

    public void setSecondLastName(String secondLastName) {
        editor.putString("secondLastNameKey", secondLastName).apply();
    }

    public void setID(String id) {
        editor.putString("idKey", id).apply();
    }

    public void setProvince(String province) {
        editor.putString("provinceKey", province).apply();
    }

    public void setMunicipality(String municipality) {
        editor.putString("municipalityKey", municipality).apply();
    }

    public void setAddress(String address) {
        editor.putString("addressKey", address).apply();
    }

    public void setCookiesJsoup(Map<String, String> cookies) {
        Gson gson = new Gson();
        // Serialized as JSON so the whole map fits in one string entry; getCookiesJsoup reverses
        // this.
        String hashMapString = gson.toJson(cookies);
        editor.putString("cookiesKey", hashMapString).apply();
    }

    public void setToken(String token) {
        editor.putString("__RequestVerificationToken", token).apply();
    }

    public void setLoginFlag(boolean loginFlag) {
        editor.putBoolean("loginFlagKey", loginFlag).apply();
    }

    public void setUser(String user) {
        editor.putString("userKey", user).apply();
    }

    public void setPass(String pass) {
        editor.putString("passKey", pass).apply();
    }

    public void setSessionId(String sessionId) {
        editor.putString("sessionId", sessionId).apply();
    }

    public void setCa(String ca) {
        editor.putString("ca", ca).apply();
    }

    //set profile image
    public void setProfileImage(String imagePath) {
        // Call this after setUser for the intended account, because the entry's key is read from
        // the stored user at call time.
        editor.putString(getUser(), imagePath).apply();
    }

    public void setFullCookie(String fullCookie) {
        editor.putString("fullCookie", fullCookie).apply();
    }

    public void setAllowAnims(boolean animFlag) {
        editor.putBoolean("animsAllowsKey", animFlag).apply();
    }

    public void setEnableWellcome(boolean wellcomeFlag) {
        editor.putBoolean("wellcomeKey", wellcomeFlag).apply();
    }

    public void setSmsServer(String server) {
        editor.putString("smsKey", server).apply();
    }

    public void setWidgetBackgroundColor(int color) {
        editor.putInt("backgroundColorWidgetKey", color).apply();
    }

    public void setWidgetTextColor(int color) {
        editor.putInt("widgetTextColorKey", color).apply();
    }

    public void setPremium(boolean premiumFlag) {
        editor.putBoolean("premiumKey", premiumFlag).apply();
    }

    public void setReadLicense(boolean readLicenseFlag) {
        editor.putBoolean("readLicenseKey", readLicenseFlag).apply();
    }

    public void setStoreCrendecials(boolean crendecialsFlag) {
        editor.putBoolean("credencialsKey", crendecialsFlag).apply();
    }

    public void setPrivateKeyDB(String privateKeyDB) {
        editor.putString("privateKeyDBKey", privateKeyDB).apply();
    }

    public void setPhoneNumber(String phoneNumber) {
        editor.putString("phoneNumberKey", phoneNumber).apply();
    }

    public void setEmail(String email) {
        editor.putString("emailKey", email).apply();
    }

    public void setInfoFromDBToCompare(String infoDB) {
        editor.putString("infoDBKey", infoDB).apply();
    }

    public void setAcceptedLicense(boolean acceptedLicense) {
        editor.putBoolean("acceptedLicenseKey", acceptedLicense).apply();
    }


    public void removeLoginPrefs() {
        // When credentials are kept, user and pass survive logout. In both branches the token,
        // session id, ca and both cookie entries are cleared.
        if (!isCredencialsStore()) {
            editor.remove("userKey").apply();
            editor.remove("passKey").apply();
            editor.remove("__RequestVerificationToken").apply();
            editor.remove("sessionId").apply();
            editor.remove("ca").apply();
            editor.remove("cookiesKey").apply();
            editor.remove("fullCookie").apply();
        } else {
            editor.remove("__RequestVerificationToken").apply();
            editor.remove("sessionId").apply();
            editor.remove("ca").apply();
            editor.remove("cookiesKey").apply();
            editor.remove("fullCookie").apply();
        }
    }


    /*----------------------------------------- REMOVE METHODS --------------------------*/
    //delete profile info.
    public void removeProfileInfo() {
        // Clears only the eight personal fields; the profile image, which is keyed by user name,
        // and all other keys stay.
        editor.remove("firstNameKey").apply();
        editor.remove("secondNameKey").apply();
        editor.remove("firstLastNameKey").apply();
        editor.remove("secondLastNameKey").apply();
        editor.remove("idKey").apply();
        editor.remove("provinceKey").apply();
        editor.remove("municipalityKey").apply();
        editor.remove("addressKey").apply();
    }


}
