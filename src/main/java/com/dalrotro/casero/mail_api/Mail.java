/*
 * Composes one e-mail and sends it over authenticated SMTP. The setters and addAttachment fill the
 * fields and the attachment list. send then builds a session from system properties with defaults,
 * adds the body as the first MIME part, and sends the message synchronously. Any messaging or
 * runtime error is logged and reported as false rather than thrown.
 */
package com.dalrotro.casero.mail_api;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * One e-mail sent over SMTP with authentication. The server comes from the system properties
 * casero.smtp.host, casero.smtp.port and casero.smtp.ssl, by default Gmail's.
 */
public class Mail {

    private final String user;
    private final String pass;
    private String[] to;
    private String from;
    private String subject;
    private String body;
    /**
     * Attachments gather here as they are added. send puts the text part at index 0 so that it
     * comes before them.
     */
    private final Multipart multipart = new MimeMultipart();

    public Mail(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Attaches the image as a JPEG; null attaches nothing. */
    public void addAttachment(Bitmap image) throws MessagingException {
        if (image == null) return;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality is 90 on a scale of 0 to 100.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(jpeg.toByteArray(), "image/jpeg")));
        // Every attachment gets this same file name.
        part.setFileName("imagen.jpg");
        multipart.addBodyPart(part);
    }

    /** True when the message was handed to the server. */
    public boolean send() {
        // parseBoolean is false for any value other than "true", ignoring case.
        boolean ssl = Boolean.parseBoolean(System.getProperty("casero.smtp.ssl", "true"));
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("casero.smtp.host", "smtp.gmail.com"));
        // 465 is the implicit-TLS SMTP port, matching the default of ssl set to true.
        props.put("mail.smtp.port", System.getProperty("casero.smtp.port", "465"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        // Because mail.smtp.auth is true, the session asks this authenticator for the stored user
        // and password.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, pass);
            }
        });
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // from and to must be set before send. A null value fails here as a runtime error, and
            // send returns false.
            InternetAddress[] addresses = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                addresses[i] = new InternetAddress(to[i]);
            }
            message.setRecipients(Message.RecipientType.TO, addresses);
            message.setSubject(subject);
            message.setSentDate(new Date());
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            multipart.addBodyPart(text, 0);
            message.setContent(multipart);
            // Transport.send blocks on the network. On Android's main thread it throws
            // NetworkOnMainThreadException, which lands in the catch below.
            Transport.send(message);
            return true;
        } catch (MessagingException | RuntimeException e) {
            Log.e("Mail", "could not send", e);
            return false;
        }
    }
}
