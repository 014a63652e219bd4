/*
 * Binds the profile card of the reward menu. It shows the customer's name, loads the picture for
 * AppConfig.appState.fbId into a ProfilePictureView, and opens Club_UserInfo when the more button
 * is pressed. The constructor also copies the picture view's drawing cache into the shared
 * AppConfig.appState.profilePicture. nameView is static, so it points at the view of the last
 * holder built.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.widget.ProfilePictureView;

public class ProfileViewHolder extends RecyclerView.ViewHolder {
    protected ProfilePictureView profilePictureView;
    protected Button moreButton;
    protected CardView profileCardView;
    public static TextView nameView;
    private Context context;

    public ProfileViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        nameView = (TextView) itemView.findViewById(R.id.txtName);
        moreButton = (Button) itemView.findViewById(R.id.btnProfileMore);
        profilePictureView = (ProfilePictureView) itemView.findViewById(R.id.imViewProfile);
        profileCardView = (CardView) itemView.findViewById(R.id.cardProfileView);

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(font);

        //Keep the profile picture shown by the profilePictureView
        profilePictureView.setDrawingCacheEnabled(true);
        profilePictureView.setProfileId(AppConfig.appState.fbId);
        // Read right after setProfileId in the same constructor call, then stored unchanged in the
        // shared app state.
        Bitmap b = profilePictureView.getDrawingCache();
        AppConfig.appState.profilePicture = b;

        //Set the customers name
        if (AppConfig.appState.cusValid.equals("1")) {
            // A cusValid of exactly "1" shows the first and last name joined by one space. Any
            // other value falls back to the single name field.
            nameView.setText(AppConfig.appState.firstName + " " + AppConfig.appState.lastName);
        } else {
            nameView.setText(AppConfig.appState.name);
        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            //Open another view when the more button is clicked
            @Override
            public void onClick(View v) {
                openUserInfo();
            }
        });
    }

    private void openUserInfo() {
        //Call the user info details
        Intent i = new Intent(context, Club_UserInfo.class);
        context.startActivity(i);
    }
}
