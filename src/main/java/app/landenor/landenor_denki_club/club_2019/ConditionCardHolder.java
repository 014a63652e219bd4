/*
 * Holds a card in the user-info list with a title, a condition text and a button to the
 * conditions. All work happens in the constructor, which finds the three views by id and stores
 * the context and the position given by the adapter.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.R;

public class ConditionCardHolder extends RecyclerView.ViewHolder {

    protected Context context;
    protected int position;
    protected TextView titleView;
    protected TextView conditionView;
    protected ImageButton toConditionButton;

    public ConditionCardHolder(View itemView, int pos) {
        super(itemView);
        context = itemView.getContext();
        // pos is the adapter's view type, which equals the card's index in the list.
        position = pos;
        titleView = itemView.findViewById(R.id.txtTitle);
        conditionView = itemView.findViewById(R.id.txtCondition);
        toConditionButton = itemView.findViewById(R.id.imgBtnToCondition);
        toConditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
