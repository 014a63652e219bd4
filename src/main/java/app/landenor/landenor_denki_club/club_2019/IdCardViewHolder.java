/*
 * Shows one ID-card row in a RecyclerView. The constructor finds the views, makes the edit button
 * open the UserInfo_Card_ID screen, and writes the approval state of both card sides from the
 * shared AppConfig.session into one text line. The status is read once, at construction.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

public class IdCardViewHolder extends RecyclerView.ViewHolder {

    public final int kind = 1;
    protected Context context;
    protected int position;
    protected TextView titleView;
    protected TextView idView;
    protected ImageButton editButton;

    public IdCardViewHolder(View itemView, int pos) {
        super(itemView);

        context = itemView.getContext();
        position = pos;

        titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        idView = (TextView) itemView.findViewById(R.id.txtUserID);

        editButton = (ImageButton) itemView.findViewById(R.id.imgBtnEditID);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIdCardEdit();
            }
        });

        bindIdCardStatus();
    }

    private void bindIdCardStatus() {
        UserSession activeUser = AppConfig.session;
        // If no userInfo is loaded, the ID text keeps whatever the layout gave it.
        if (activeUser.userInfo == null) return;

        String status1 = activeUser.getValue("id_card_front_validate");
        String str1 = "";
        // Maps the front-side code: null or empty gives a blank, "2" gives approved, "1" gives
        // under review, and any other value gives not approved.
        if (status1 == null
                || status1.equals("")) str1 = "";
        else if (status1.equals("2")) str1 = "อนุมัติ";
        else if (status1.equals("1")) str1 = "อยู่ระหว่างการตรวจสอบ";
        else str1 = "ไม่อนุมัติ";

        // The back side uses the same mapping on its own, so one side can be approved while the
        // other is still under review.
        String status2 = activeUser.getValue("id_card_back_validate");
        String str2 = "";
        if (status2 == null
                || status2.equals("")) str2 = "";
        else if (status2.equals("2")) str2 = "อนุมัติ";
        else if (status2.equals("1")) str2 = "อยู่ระหว่างการตรวจสอบ";
        else str2 = "ไม่อนุมัติ";

        // Example: front "2" and back "1" give "Front: approved Back: under review" in Thai. If
        // both codes are empty, the two labels show with blank values after them.
        idView.setText("ด้านหน้า: "+str1+" ด้านหลัง: "+str2);
    }

    private void openIdCardEdit() {
        // The cast needs an Activity context, otherwise it throws ClassCastException.
        Intent iLogin = new Intent(context, UserInfo_Card_ID.class);
        ((Activity) context).startActivity(iLogin);
    }
}
