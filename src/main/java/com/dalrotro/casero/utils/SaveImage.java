/*
 * Saves a bitmap as a JPEG in a Casero folder under external storage and records its absolute path
 * as the profile image in Preferences. The constructor fixes the folder path and a file prefix
 * made from the current user. Each save adds a timestamp to that prefix, writes the file,
 * registers it with the media scanner, and shows a toast for success or failure.
 */
package com.dalrotro.casero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.dalrotro.casero.preferences.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveImage{

    private Preferences preferences;
    private String folderName,fileName,filePath;
    private Context context;

    public SaveImage(Context context){

        this.context = context;

        preferences = new Preferences(context);

        folderName = "/Casero"; //folder name
        // Read once here, so a user change after construction still saves under the earlier user's
        // prefix.
        fileName = preferences.getUser()+"_"; //file name

        //path
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+folderName;
    }

    /**
     * The file name is the prefix plus a yyyyMMdd_HHmmss timestamp plus .jpg. Two saves within the
     * same second therefore write to the same file, and the second overwrites the first.
     */
    public void SavingImage(Bitmap ImageToSave){

        String currentDateandTime = getCurrentDateAndTime();

        //make directory
        File dir = new File(filePath);
        if(!dir.exists())
            dir.mkdirs();

        //file
        File file = new File(dir, fileName+currentDateandTime+".jpg");

        //save image
        try {

            FileOutputStream fOut = new FileOutputStream(file);
            // Quality 90 on the 0–100 JPEG scale.
            ImageToSave.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

            //save path in preferences
            preferences.setProfileImage(file.getAbsolutePath());
            fOut.flush();
            fOut.close();

            //the file has been created and saved now adding to mediascan to make sure it shows up on the phone
            fileCreationVerified(file);

            saved();

        } catch (IOException ex) {
            // Only IOException is caught, and the user sees only a failure toast.
            unSaved();
        }
    }

    //adds the file to the media scanner
    private void fileCreationVerified(File file){

        // The scan runs asynchronously, and its completion callback does nothing.
        MediaScannerConnection.scanFile(context,
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private String getCurrentDateAndTime(){

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return df.format(c.getTime());

    }

    private void unSaved(){
        Toast.makeText(context, "Foto de perfil no se guardó correctamente", Toast.LENGTH_SHORT).show();

    }

    private void saved(){
        Toast.makeText(context, "Foto de perfil guardada correctamente", Toast.LENGTH_SHORT).show();
    }
}
