/*
 * Sends one email with an image attachment on a background thread while a progress dialog is
 * shown. When the send finishes it dismisses the dialog and shows an error or success toast on the
 * UI thread. The constructor only stores the account credentials, recipient, subject, body and
 * image. sendEmail builds a Mail from these values, and the worker thread records the outcome in
 * the public sendFailed flag, which the UI callback reads to choose the toast.
 */
package com.dalrotro.casero.mail_api;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SendMail extends Activity {

    private Context context;
    private String userGmail;
    private String passGmail;
    private String emailDest;
    private String subject;
    private String message;
    private Bitmap image;
    /**
     * Set by the worker thread to true when send() returns false or any exception is thrown, and
     * to false after a successful send.
     */
    public boolean sendFailed = false;
    private ProgressDialog progressDialog;

    public SendMail(Context context, String userGmail, String passGmail, String emailDest, String subject, String message, Bitmap image) {
        this.context = context;
        this.userGmail = userGmail;
        this.passGmail = passGmail;
        this.emailDest = emailDest;
        this.subject = subject;
        this.message = message;
        this.image = image;
    }

    public boolean sendEmail() {
        // The last two arguments make the dialog indeterminate and non-cancelable, so it stays up
        // until one of the two branches in the UI callback dismisses it.
        progressDialog = ProgressDialog.show(context, "Enviando datos de solicitud", "Por favor espere...", false, false);

        //Sending the email on a background thread
        new Thread(new Runnable() {
            public void run() {
                //Creating Mail object
                Mail mail = new Mail(userGmail, passGmail);

                //Adding recipients
                String[] toArr = {emailDest};
                mail.setTo(toArr);
                mail.setFrom(userGmail);
                mail.setSubject(subject);
                mail.setBody(message);

                // Attaching and sending share one try, so a failure while attaching also counts as
                // a failed send and still reaches the dialog dismissal below.
                try {
                    mail.addAttachment(image);

                    if (mail.send()) {
                        sendFailed = false;
                        Log.d(TAG, "doInBackground: email was sent correctly");
                    } else {
                        sendFailed = true;
                        Log.e(TAG, "doInBackground: email was not sent");
                    }
                } catch (Exception e) {
                    Log.e("MailApp", "Could not send email", e);
                    sendFailed = true;
                    e.printStackTrace();
                }

                // The dialog and toasts are touched only after hopping back to the UI thread once
                // the network work is done.
                runOnUiThread(new Runnable() {
                    public void run() {
                        //Showing toast message after done sending the email
                        if (sendFailed) {
                            progressDialog.dismiss();
                            Toast.makeText(context, "Error al enviar datos de solicitud de licencia", Toast.LENGTH_SHORT).show();
                        } else {
                            progressDialog.dismiss();
                            Toasty.success(context, "Datos de solicitud enviados con éxito", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

        }).start();

        return sendFailed;
    }


}
