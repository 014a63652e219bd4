/*
 * Shows one book-bank row in a RecyclerView. The constructor finds the views, makes the edit
 * button open the UserInfo_Book_Bank screen, and fills the detail text from the shared
 * AppConfig.session. The status is read only once, when the holder is built, so the text shows the
 * session as it was at that moment.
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

public class BookBankViewHolder extends RecyclerView.ViewHolder {

    public final int kind = 1;
    protected Context context;
    protected int position;
    protected TextView titleView;
    protected TextView detailView;
    protected ImageButton editButton;

    public BookBankViewHolder(View itemView, int pos) {
        super(itemView);

        context = itemView.getContext();
        position = pos;

        titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        detailView = (TextView) itemView.findViewById(R.id.txtUserBook);

        editButton = (ImageButton) itemView.findViewById(R.id.imgBtnEditBook);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBookBankEdit();
            }
        });

        bindBankStatus();
    }

    private void bindBankStatus() {
        UserSession activeUser = AppConfig.session;
        // If no userInfo is loaded, the detail text keeps whatever the layout gave it.
        if (activeUser.userInfo == null) return;

        String status = activeUser.getValue("book_bank_validate");
        String str = "";
        // Maps the "book_bank_validate" code to Thai text. Null or empty gives a blank, "2" gives
        // approved, "1" gives under review, and any other value, for example "0", gives not
        // approved.
        if (status == null
                || status.equals("")) str = "";
        else if (status.equals("2")) str = "อนุมัติ";
        else if (status.equals("1")) str = "อยู่ระหว่างการตรวจสอบ";
        else str = "ไม่อนุมัติ";

        detailView.setText(str);
    }

    private void openBookBankEdit() {
        // The cast needs the item view to have been inflated with an Activity context, otherwise
        // it throws ClassCastException; no result is requested.
        Intent iLogin = new Intent(context, UserInfo_Book_Bank.class);
        ((Activity) context).startActivity(iLogin);
    }
}
