/*
 * Binds Contact rows to a RecyclerView that shows each book name, and reports a tap to a
 * ContactsAdapterListener after a zoom animation on the row's thumbnail. Two list references are
 * kept: the list passed to the constructor and the list currently shown, which filterList swaps
 * out. Positions, counts and selections all come from the shown list, and both references start as
 * the same object.
 */
package com.garnenia.uttam;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {

    private Context context;
    private List<Contact> contactList;
    /**
     * The list actually displayed; it starts as the same object as contactList and is replaced
     * wholesale by filterList.
     */
    private List<Contact> contactListFiltered;
    private ContactsAdapterListener listener;
    private static final String TAG = ContactsAdapter.class.getSimpleName();

    private Animation zoomin;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView name, phone;
        public ImageView thumbnail,modified;
        public LinearLayout clickinner;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            thumbnail = view.findViewById(R.id.thumbnail);
            modified = view.findViewById(R.id.info);
            clickinner = view.findViewById(R.id.click_layout_inner);
            // The animation is reloaded into the adapter-wide field each time a holder is built,
            // so every row starts the instance loaded most recently.
            zoomin = AnimationUtils.loadAnimation(context, R.anim.zoomin);
            clickinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thumbnail.startAnimation(zoomin);
                    // The callbacks in this listener are empty, so they do not drive selection;
                    // the delayed post below does.
                    zoomin.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Selection fires 500 ms after the tap so the zoom can play first. The
                    // position is read when the runnable runs, not at tap time; a row that is
                    // gone by then selects nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                                listener.onContactSelected(contactListFiltered.get(getAdapterPosition()));
                        }
                    }, 500);

                }
            });
        }
    }


    public ContactsAdapter(Context context, List<Contact> contactList, ContactsAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.contactList = contactList;
        // Both fields refer to the caller's list rather than a copy, so later changes to that list
        // show up after a notify call.
        this.contactListFiltered = contactList;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_row_item, parent, false);

        return new MyViewHolder(itemView);
    }
    /**
     * A field rather than a local: it holds the most recently bound Contact and is overwritten on
     * every bind.
     */
    private Contact contact;
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // position indexes the filtered list, which is also the list getItemCount counts.
        contact = contactListFiltered.get(position);
        holder.name.setText(contact.getbookname());
        Log.e(TAG,"name is "+contact.getbookname());


        holder.modified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


    }
    private Dialog pd;

    /**
     * Opens a dialog showing the given date in its text. Because setCancelable(false) blocks back
     * and outside taps, only the OK button closes it. The dialog is kept in pd so that the
     * button's handler can dismiss it.
     */
    private void ShowModifiedDialog(String date) {

        pd = new Dialog(context);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.getWindow().setBackgroundDrawableResource(R.color.transparent);
        pd.setContentView(R.layout.modified_info);
        pd.setCancelable(false);
        pd.show();

        Button btn_yes = pd.findViewById(R.id.okbutton);
        TextView mdate = pd.findViewById(R.id.mdate);
        mdate.setText("Last Modified date is "+date);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd.dismiss();
            }
        });
    }
    @Override
    public int getItemCount() {
        // Counts the shown list, so after filterList the RecyclerView shows only the matches; an
        // empty list shows no rows.
        return contactListFiltered.size();
    }

    /**
     * Replaces the shown list and redraws every row. The constructor's list is left untouched, so
     * passing it back restores all rows. The given list is used as is, without copying.
     */
    public void filterList(ArrayList<com.garnenia.uttam.Contact> filterdNames) {
        this.contactListFiltered = filterdNames;
        notifyDataSetChanged();
    }

    /**
     * Receives the Contact at the tapped position of the shown list.
     */
    public interface ContactsAdapterListener {
        void onContactSelected(Contact contact);
    }
}
