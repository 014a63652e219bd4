/*
 * Holds one notification card and binds it once, in the constructor, from the NotiItem passed by
 * NotiAdapter. A tap marks the job as read through ApiClient and opens a job detail activity. A
 * long press opens a confirmation dialog for deletion. Both activities are started for result with
 * request code 4 on the hosting activity, so the card's context must be an Activity.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.NotiItem;
import app.landenor.landenor_denki_club.R;

public class NotiViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    /**
     * The item shown by this holder. It stays fixed for the holder's lifetime, because NotiAdapter
     * gives each position its own view type.
     */
    private NotiItem noti;
    protected ImageView unreadIcon;
    protected TextView nameText;
    protected TextView dateText;
    protected TextView addr1Text;
    protected TextView addr2Text;
    protected TextView locationText;
    protected CardView card;
    private String type = "0";
    private Handler handler = new Handler();

    public NotiViewHolder(View itemView, NotiItem noti) {
        super(itemView);
        context = itemView.getContext();
        this.noti = noti;

        unreadIcon = itemView.findViewById(R.id.imgViewUnread);
        nameText = itemView.findViewById(R.id.txtName);
        dateText = itemView.findViewById(R.id.txtDate);
        addr1Text = itemView.findViewById(R.id.txtAddr1);
        addr2Text = itemView.findViewById(R.id.txtAddr2);
        locationText = itemView.findViewById(R.id.txtLocation);
        card = (CardView) itemView.findViewById(R.id.cardNoti);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // markAsRead only sends the request; openJobInfo runs at once without waiting for
                // the reply.
                markAsRead();
                openJobInfo();
            }
        });

        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               // Passes the job id as a string and the dialog type "DELETE". Returning true
               // consumes the long press, so the click listener does not also run.
               openDialog(
                        ((Activity) context).getString(R.string.noti_tab_confirm_delete),
                        ((Activity) context).getString(R.string.noti_tab_msg),
                        noti.jobId + "",
                       "DELETE");
                return true;
            }
        });

        bindData();

    }

    /**
     * jobID travels under the "JOB_TYPE" key and isCallCenter under "DIALOG_TYPE". The result goes
     * to the hosting activity's onActivityResult with request code 4.
     */
    private void openDialog(String title, String subtitle, String jobID, String isCallCenter){
        Intent intentDialog = new Intent(context, Dialog_Msg.class);
        intentDialog.putExtra("TITLE_MSG",title);
        intentDialog.putExtra("SUBTITLE_MSG",subtitle);
        intentDialog.putExtra("JOB_TYPE",jobID);
        intentDialog.putExtra("DIALOG_TYPE",isCallCenter);
        ((Activity) context).startActivityForResult(intentDialog, 4);
    }

    private void openJobInfo() {
        Intent intent = new Intent(context, JobRecInfo_Dialog2.class);
        intent.putExtra("JOB_ID", noti.jobId);
        // Sends job type "1" for every card, whatever the notification's own jobType is.
        intent.putExtra("JOB_TYPE", "1");
        ((Activity) context).startActivityForResult(intent,4);
    }

    private void bindData() {
        int viewMode = View.VISIBLE;

        if(noti.status != null){
            // Status "0" hides the unread icon. Status "1", any other value, or a null status
            // leaves it visible.
            viewMode = noti.status.equals("0")? View.INVISIBLE: noti.status.equals("1")? View.VISIBLE: View.VISIBLE;
        }

        unreadIcon.setVisibility(viewMode);
        // With name N, last name L and job id 42, this reads "N L (42)".
        String jobName= noti.name + " " + noti.lastName +" ("+ noti.jobId +")";
        nameText.setText(jobName);
        dateText.setText(noti.appointmentDatetime);
        // Types "5" and "6" put the message text on the first address line and blank the second.
        // Other types show the street address, then sub-district, district and province.
        if(noti.jobType.equals("5") || noti.jobType.equals("6")){
            addr1Text.setText(noti.message);
            addr2Text.setText("");
        }else{
            addr1Text.setText(noti.address);
            addr2Text.setText(noti.subDistrict +" "+noti.district +" "+noti.province);
        }

        locationText.setText(noti.radius);
    }


    private void markAsRead(){

        // The unread icon is hidden only after the server reports success; on failure it stays as
        // it was.
        new ApiClient().loadStatusAction(noti.jobId, new ApiClient.StatusCallback() {
            @Override
            public void onSuccess() {
                unreadIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

}
