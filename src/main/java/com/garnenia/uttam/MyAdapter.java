/*
 * Binds book names to RecyclerView rows, each showing the name and an icon read from `<files
 * dir>/<downloadDirectory>/<name>_icon.jpg`. Tapping the icon opens PDFVIEWER with the name as the
 * "bookname2" extra. Long-pressing it asks for confirmation and then removes the book. Removal
 * deletes the icon and PDF files, drops the entry from both parallel lists at one index, and
 * rewrites the saved name sets in default shared preferences. The context field is shared by the
 * adapter and its holders, and each holder replaces it with its item view's context.
 */
package com.garnenia.uttam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    private static final String TAG = MyAdapter.class.getSimpleName();
    /**
     * Parallel lists: index i of listImages belongs to listItems at i. Binding and removal index
     * both lists with the same position, so listImages must be at least as long as listItems.
     */
    private ArrayList<String> listItems;
    private ArrayList<String> listImages;
    private Context context;
    private Animation zoomin;
    /**
     * The caller's lists are kept by reference, so removals made here change the caller's lists
     * too.
     */
    public MyAdapter(ArrayList<String> listItems, ArrayList<String> listImages, Context context) {
        this.listItems = listItems;
        this.listImages = listImages;
        this.context = context;
    }
    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new MyAdapter.ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.Book_Name.setText(listItems.get(position));
        // The icon name is derived from the item name, so "Pride" loads "Pride_icon.jpg". A null
        // result from loadImageFromSD clears the image.
        holder.Temp_Image.setImageBitmap( loadImageFromSD(context,listItems.get(position)+"_icon.jpg"));
        Log.e(TAG,"name is" + listImages.get(position));
        Log.e(TAG,"bk name value " + listItems.get(position));

        // A new listener is set on every bind, replacing the one left by the previous row that
        // used this recycled holder.
        holder.Temp_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound position goes stale once an item above is removed
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION)
                    return;
                // Both this start and the transition call below need the context to be a
                // Navigation activity, or the cast throws.
                Intent intent = new Intent(context, PDFVIEWER.class);
                intent.putExtra("bookname2",listItems.get(current));
                context.startActivity(intent);
                ((Navigation)context).overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                Log.e(TAG,"clicked " + listImages.get(current));
            }
        });
    }

    /**
     * Returns null when the external storage state is not MEDIA_MOUNTED, when the file is missing
     * (logged), on an IOException, or when the bytes cannot be decoded. The file itself is read
     * from the app's internal files directory.
     */
    public static Bitmap loadImageFromSD(Context context, String picname) {
        Bitmap b = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                FileInputStream fis = new FileInputStream(new File(context.getFilesDir() + "/" + Utils.downloadDirectory, picname));
                b = BitmapFactory.decodeStream(fis);
                fis.close();

            }
            catch (FileNotFoundException e) {
                 Log.d(TAG, "loadImageFromSD: " + e.getMessage());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
    /**
     * Non-static so each holder can reach the adapter's lists, its shared context and
     * notifyItemRemoved.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Book_Name;
        public ImageView Temp_Image,delete_book;
        public FrameLayout linear1;
        public ViewHolder(View itemView) {
            super(itemView);
            Book_Name = itemView.findViewById(R.id.Book_Name);
            Temp_Image = itemView.findViewById(R.id.tempimg);
            linear1 = itemView.findViewById(R.id.linear1);
            delete_book = itemView.findViewById(R.id.delete);
            // The animation is loaded with the context held before the next line replaces it with
            // the item view's context.
            zoomin = AnimationUtils.loadAnimation(context,R.anim.zoomin);
            context = itemView.getContext();
            Temp_Image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.e(TAG,"long clicked");
                    final SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText("Are you sure?");
                    pDialog.setContentText("This book will be deleted!");
                    pDialog.setConfirmText("Yes,delete it!");
                    pDialog.show();
                    // The confirm button is found by id inside the dialog and given its own
                    // handler, so this handler dismisses the dialog itself.
                    pDialog.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the live adapter position because earlier removals shift
                            // indices after binding. A second tap while the dialog animates
                            // away finds the row already removed.
                            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                                return;
                            Toast.makeText(context,"Book Deleted",Toast.LENGTH_SHORT).show();
                            removeItem(getAdapterPosition());
                            pDialog.dismissWithAnimation();
                            ((Navigation)context).ShowHint();
                        }
                    });

                    // Returning true marks the long press as consumed, so the icon's normal click
                    // does not also open the book.
                    return true;
                }
            });

        }

        /**
         * Files are deleted first because their names are read from listItems at this position,
         * which is gone after the removal below.
         */
        public void removeItem(int position) {
            deleteImage(listItems.get(position));
            deletePdf(listItems.get(position));
            CheckFile_Existance(listItems.get(position));
            listItems.remove(position);
            listImages.remove(position);
            // Notifying after both lists shrink lets the RecyclerView animate the row out and
            // shift the positions of later rows.
            notifyItemRemoved(position);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Sets drop order and collapse duplicates, so names ["A","B","A"] are saved as
            // {"A","B"}.
            Set<String> set = new HashSet<String>();
            set.addAll(listItems);
            Set<String> set2 = new HashSet<String>();
            set2.addAll(listImages);
            editor.putStringSet("BOOK",set);
            editor.putStringSet("BOOKIMG",set2);
            // commit writes synchronously on the calling thread, here the UI thread.
            editor.commit();
        }
    }

    /**
     * Turns a book name into `<name>_icon.jpg` in the download directory; a missing file is
     * skipped without a log.
     */
    public void deleteImage(String bookImage) {
        String root = context.getFilesDir().toString();
        File myDir = new File(root + "/" + Utils.downloadDirectory);
        String IconWithExtension = bookImage+"_icon.jpg";
        File file = new File(myDir, IconWithExtension);
        if (file.exists()) {
            boolean deleted = file.delete();
            if(deleted)
                Log.e(TAG,"image file Deleted :" + file);
            else
                Log.e(TAG,"image file not Deleted :" + file);
        }
    }

    /**
     * Turns a book name into `<name>.pdf`; as with the icon, the delete is only tried when the
     * file exists.
     */
    public void deletePdf(String PdfName) {
        String root = context.getFilesDir().toString();
        File myDir = new File(root + "/" + Utils.downloadDirectory);
        String PdfWithExtension = PdfName+".pdf";
        File file = new File(myDir, PdfWithExtension);
        if (file.exists()) {
            boolean deleted = file.delete();
            if(deleted)
                Log.e(TAG,"pdf file Deleted :" + file);
            else
                Log.e(TAG,"pdf file not Deleted :" + file);
        }
    }

    /**
     * Only logs whether `<name>.pdf` still exists; removeItem calls it right after deletePdf.
     */
    public void CheckFile_Existance(String FileName){
        String dirPath = context.getFilesDir() + "/" + Utils.downloadDirectory;
        String fileName = FileName+".pdf";

        File f = new File(dirPath,fileName);
        if(f.exists())
            Log.e(TAG,"found");
        else
            Log.e(TAG,"not found");

    }


    /**
     * Assumes the view's drawable is a BitmapDrawable; any other drawable type makes the cast
     * throw.
     */
    private Bitmap convertImageViewToBitmap(ImageView v){
        return ((BitmapDrawable)v.getDrawable()).getBitmap();
    }

}
