/*
 * The constructor finds the views, attaches the button's handler and fills the text at once. The
 * adapter does no binding later, so the text reflects the session as it was when the card was
 * created.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

/**
 * Card that shows the stored landenor_certification value, with a button that opens the certificate
 * screen.
 */
public class LandenorCertCardHolder extends RecyclerView.ViewHolder {

    public final int type = 1;

    protected Context context;
    protected int position;
    protected TextView titleView;
    protected TextView landenorView;
    protected ImageButton editLandenorButton;

    public LandenorCertCardHolder(View itemView, int pos) {
        super(itemView);
        context = itemView.getContext();
        position = pos;
        titleView = itemView.findViewById(R.id.txtTitle);
        landenorView = itemView.findViewById(R.id.txtLandenor);
        editLandenorButton = itemView.findViewById(R.id.imgBtnEditLandenor);

        editLandenorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCertActivity("LANDENOR");
            }
        });

        bindLandenor();
    }

    /**
     * The layout text stays when there is no user info or the value is null or empty.
     */
    private void bindLandenor() {
        if (AppConfig.session.userInfo != null) {
            // This empty default is replaced by the session read on the next line.
            String landenorId = "";

            landenorId = AppConfig.session.getValue("landenor_certification");

            if (landenorId != null && !landenorId.equals("")) {
                landenorView.setText(landenorId);
            }
        }
    }

    /**
     * Unlike the edit screens on the other cards, this screen is started with startActivity, so no
     * result comes back to the hosting activity. The context must be an Activity.
     */
    private void openCertActivity(String editPos) {
        Intent editTextIntent = new Intent(context, UserInfo_Landenor_Cert.class);
        ((Activity) context).startActivity(editTextIntent);
    }

}
