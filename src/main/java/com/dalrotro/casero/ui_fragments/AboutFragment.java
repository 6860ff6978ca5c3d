package com.dalrotro.casero.ui_fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalrotro.casero.R;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated layout root, set in onCreateView; setUp and each launcher read views and the
     * Context from it, so none of them may run before inflation.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_about, container, false);

        setUp();
        return root;
    }

    private void setUp() {

        TextView copyRight = root.findViewById(R.id.copy_right);

        // The format resource takes one argument, the current year, so the label tracks the device
        // clock each time the view is created.
        copyRight.setText(String.format(getString(R.string.copy_right_about_page1),
                Calendar.getInstance().get(Calendar.YEAR)));

        copyRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a different format resource from the label, and reads the year again at tap
                // time rather than reusing the label text.
                String copyrights = String.format(getString(R.string.copy_right_about_page),
                        Calendar.getInstance().get(Calendar.YEAR));

                // getActivity() is dereferenced for the icon, so this relies on the fragment still
                // being attached when the text is tapped.
                Toasty.custom(getContext(), copyrights,
                        getActivity().getDrawable(R.drawable.ic_home), Toast.LENGTH_SHORT,
                        true).show();
            }
        });

        RelativeLayout rateOnPlayStore = root.findViewById(R.id.rate_on_play_store);
        RelativeLayout contactUs = root.findViewById(R.id.contact_us);
        RelativeLayout developer1 = root.findViewById(R.id.developer1);

        rateOnPlayStore.setOnClickListener(this);
        contactUs.setOnClickListener(this);
        developer1.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Any id other than these three falls through the switch with no action.
        switch (v.getId()) {
            case R.id.rate_on_play_store:
                rateOnPlayStore();
                break;
            case R.id.contact_us:
                contactUs(getString(R.string.email_about_page));
                break;
            case R.id.developer1:
                lookInLinkedinProfile(getString(R.string.url_developer1_about_page));
                break;
        }
    }

    private void rateOnPlayStore() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);

        viewIntent.setData(uri);
        // startActivity throws ActivityNotFoundException when no installed app accepts the intent;
        // nothing in this method catches it.
        root.getContext().startActivity(viewIntent);
    }

    private void contactUs(String developerEmail) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        // EXTRA_EMAIL expects a String array of recipients; here it holds the single address from
        // resources, which pre-fills the To field.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{developerEmail});

        root.getContext().startActivity(intent);

    }

    /**
     * The argument is a complete URL string from resources, opened with ACTION_VIEW so whichever
     * app claims that URL handles it.
     */
    private void lookInLinkedinProfile(String developer) {
        Uri uri = Uri.parse(developer);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);

        viewIntent.setData(uri);
        root.getContext().startActivity(viewIntent);
    }
}
