/*
 * Fills a screen of shortcut buttons and a version label. initViews binds nine image buttons to
 * one shared click listener and writes the app version, and the listener dispatches on the clicked
 * view's id. Most buttons go through openLink, which maps a tab name to a web URL and opens it
 * with ACTION_VIEW, while Facebook, call and email each have their own intent builder.
 * onCreateView also restyles the host activity's status bar and stores the application context
 * that openFacebook later uses to query installed packages.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.landenor.landenor_denki_club.R;

public class MoreFragment extends Fragment {

    /**
     * Application context set in onCreateView. openFacebook reads it, so it must be assigned
     * before any click can arrive.
     */
    private Context appContext;
    private TextView versionText;
    private ImageButton promotionButton;
    private ImageButton manualButton;
    private ImageButton catalogButton;
    private ImageButton facebookButton;
    private ImageButton lineButton;
    private ImageButton youtubeButton;
    private ImageButton callButton;
    private ImageButton emailButton;
    private ImageButton locationButton;

    /**
     * One listener shared by all nine buttons, and the button id decides the action. The Manual
     * and Catalog cases both end at the same URL in openLink.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBtnPromotion:
                    openLink("Promotion");
                    break;
                case R.id.imgBtnManual:
                    openLink("Manual");
                    break;
                case R.id.imgBtnCatalog:
                    openLink("Catalog");
                    break;
                case R.id.imgBtnFacebook:
                    openFacebook();
                    break;
                case R.id.imgBtnLine:
                    openLink("Line");
                    break;
                case R.id.imgBtnYoutube:
                    openLink("Youtube");
                    break;
                case R.id.imgBtnCall:
                    dialPhone();
                    break;
                case R.id.imgBtnEmail:
                    sendEmail();
                    break;
                case R.id.imgBtnLocation:
                    openLink("Location");
                    break;
                default:
            }
        }
    };

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private void dialPhone() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:020000000"));
        startActivity(callIntent);
    }

    /**
     * EXTRA_EMAIL takes an array of addresses, and the message/rfc822 type limits the chooser to
     * apps that handle mail.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String[] recipients = new String[]{"support@company.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Choose Mail App"));
    }

    /**
     * Writes "Version " plus the package's versionName, or a fixed fallback label when versionName
     * is null. If the package lookup throws, the error is only logged and the label keeps its
     * layout text.
     */
    private void showVersion() {
        String versionName = null;
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            if (versionName != null) {
                versionText.setText("Version " + versionName);
            } else {
                versionText.setText("Version 1.0.0");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the freshly inflated view. Every button gets the same listener, and then the
     * version label is filled.
     */
    private void initViews(View view) {
        versionText = view.findViewById(R.id.txtVersion);
        promotionButton = view.findViewById(R.id.imgBtnPromotion);
        manualButton = view.findViewById(R.id.imgBtnManual);
        catalogButton = view.findViewById(R.id.imgBtnCatalog);
        facebookButton = view.findViewById(R.id.imgBtnFacebook);
        lineButton = view.findViewById(R.id.imgBtnLine);
        youtubeButton = view.findViewById(R.id.imgBtnYoutube);
        callButton = view.findViewById(R.id.imgBtnCall);
        emailButton = view.findViewById(R.id.imgBtnEmail);
        locationButton = view.findViewById(R.id.imgBtnLocation);

        promotionButton.setOnClickListener(clickListener);
        manualButton.setOnClickListener(clickListener);
        catalogButton.setOnClickListener(clickListener);
        facebookButton.setOnClickListener(clickListener);
        lineButton.setOnClickListener(clickListener);
        youtubeButton.setOnClickListener(clickListener);
        callButton.setOnClickListener(clickListener);
        emailButton.setOnClickListener(clickListener);
        locationButton.setOnClickListener(clickListener);

        showVersion();
    }

    private void openFacebook() {
        String pageName = "examplecompany";
        String pageUrl = "https://www.facebook.com/" + pageName;
        String pageUri = "fb://page/" + pageName;

        Intent intent;
        try {
            // Newer Facebook app versions open the page through the faceweb modal link
            if (appContext.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + pageUrl);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUri));
            }
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when com.facebook.katana is absent, so a browser or any other handler
            // of the https URL opens the page.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
            startActivity(intent);
        }
    }

    /**
     * Only the five names checked here get a URL, and each name the click listener passes matches
     * one of them.
     */
    private void openLink(String tabName) {
        String url = null;
        if (tabName.equals("Promotion")) {
            url = "https://www.company.example/index.php?route=information/promotion";
        } else if (tabName.equals("Manual") || tabName.equals("Catalog")) {
            url = "https://www.company.example/index.php?route=document/catalog";
        } else if (tabName.equals("Line")) {
            url = "https://line.me/R/ti/p/%40exampleid";
        } else if (tabName.equals("Youtube")) {
            url = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
        } else if (tabName.equals("Location")) {
            url = "https://www.google.com/maps/place/Example+Company";
        }
        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clearing the translucent-status flag and enabling system bar backgrounds is what lets
        // setStatusBarColor take effect. The light-status-bar flag asks for dark status icons.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.club19_main_status_bar));
        }

        View view = inflater.inflate(R.layout.club19_tab_more, container, false);
        // Taken before initViews, so it exists by the time any button can be tapped.
        appContext = getActivity().getApplicationContext();
        initViews(view);
        return view;
    }

    /**
     * The lifecycle overrides from here down only call through to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
