/*
 * Loads the saved My books names and icon names from the default preferences into a horizontal
 * list. It then fetches the catalogue as JSON from the books server and shows it filtered by the
 * search text. Tapping a catalogue row opens BookPreview for a result, and an OK result starts a
 * DownloadTask for that book's PDF and icon. AfterDownload then adds the book to the lists and
 * saves them back. contactList holds the unfiltered catalogue, which filter narrows into
 * contactsAdapter.
 */
package com.garnenia.uttam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Home after sign-in: My books (the downloaded books, kept under "BOOK" and "BOOKIMG" in the
 * default preferences) above the catalogue fetched from the books server, with its search box.
 */
public class Navigation extends AppCompatActivity implements ContactsAdapter.ContactsAdapterListener {

    private static final String TAG = Navigation.class.getSimpleName();
    /**
     * The request code that onActivityResult matches, so that only BookPreview's result starts a
     * download.
     */
    private static final int PREVIEW = 1;

    /**
     * Book names for My books. AfterDownload appends to this list and then calls
     * notifyDataSetChanged on myAdapter, which was built from it.
     */
    private ArrayList<String> listItems = new ArrayList<>();
    private ArrayList<String> listImages = new ArrayList<>();
    /**
     * The full catalogue from the last fetch. The adapter receives only the filtered lists built
     * by filter.
     */
    private List<Contact> contactList = new ArrayList<>();
    private MyAdapter myAdapter;
    private ContactsAdapter contactsAdapter;
    private EditText search;
    private TextView hint;
    /**
     * The name of the book whose download started last. AfterDownload reads it, so it has to be
     * set before that download finishes.
     */
    private String downloadFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        hint = findViewById(R.id.hint);
        search = findViewById(R.id.search);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets keep no order, so after a restart the books appear in whatever order the stored set
        // gives back.
        listItems.addAll(prefs.getStringSet("BOOK", new HashSet<String>()));
        listImages.addAll(prefs.getStringSet("BOOKIMG", new HashSet<String>()));
        RecyclerView myBooks = findViewById(R.id.my_books);
        myBooks.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        myAdapter = new MyAdapter(listItems, listImages, this);
        myBooks.setAdapter(myAdapter);
        // The hint shows only while no book is saved.
        ShowHint();

        RecyclerView catalogue = findViewById(R.id.catalogue);
        catalogue.setLayoutManager(new LinearLayoutManager(this));
        contactsAdapter = new ContactsAdapter(this, contactList, this);
        catalogue.setAdapter(contactsAdapter);
        // Every edit re-filters the whole catalogue. Only afterTextChanged acts, and the other two
        // callbacks are empty.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filter(editable.toString());
            }
        });
        // Runs asynchronously: the catalogue starts empty and fills in onResponse, which Volley
        // calls on the main thread.
        FetchBooks();
    }

    private void FetchBooks() {
        // The answer must be a JSON array of objects, each with "keyword" and "bookname" strings.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Utils.fetchdat + "books.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // The list is cleared only after the body has parsed as an array, so an answer
                    // that is not an array leaves the old catalogue as it was. An object missing a
                    // key throws partway through, and filter is then skipped, so the adapter keeps
                    // its old rows.
                    contactList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Contact contact = new Contact();
                        contact.keyword = object.getString("keyword");
                        contact.bookname = object.getString("bookname");
                        contactList.add(contact);
                    }
                    // Re-applies the current search, so text typed before the answer arrived still
                    // takes effect.
                    filter(search.getText().toString());
                } catch (Exception e) {
                    Log.e(TAG, "exception is " + e);
                    Toast.makeText(Navigation.this, "Try Again", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError is " + error);
                Toast.makeText(Navigation.this, "Try Again", Toast.LENGTH_SHORT).show();
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Keeps the books whose keyword or name contains the text, ignoring case.
     */
    private void filter(String text) {
        ArrayList<Contact> filterdNames = new ArrayList<>();
        for (Contact contact : contactList) {
            // A book matches when either field contains the text as a substring, ignoring case,
            // and empty text matches every book. Example: "PLANT" lowercases to "plant", so a book
            // whose keyword contains "plant" is kept.
            if (contact.getkeyword().toLowerCase().contains(text.toLowerCase())
                    || contact.getbookname().toLowerCase().contains(text.toLowerCase())) {
                filterdNames.add(contact);
            }
        }
        // The adapter gets a new list each time, so contactList itself is never narrowed.
        contactsAdapter.filterList(filterdNames);
    }

    @Override
    public void onContactSelected(Contact contact) {
        // Only the name is passed on, and BookPreview hands it back in the "bookname" result
        // extra.
        Intent intent = new Intent(this, BookPreview.class);
        intent.putExtra("bookname", contact.getbookname());
        startActivityForResult(intent, PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results for other request codes are ignored.
        if (requestCode == PREVIEW && resultCode == RESULT_OK) {
            downloadFileName = data.getStringExtra("bookname");
            // Both URLs are built from the same name. For "Atlas" the PDF URL ends in Atlas.pdf
            // and the icon URL ends in Atlas.jpg.
            new DownloadTask(this, this, Utils.datUrl + downloadFileName + ".pdf", Utils.icoUrl + downloadFileName + ".jpg", downloadFileName);
        }
    }

    /**
     * Adds the book just downloaded to My books, saved as MyAdapter.removeItem saves them.
     */
    public void AfterDownload() {
        // A book downloaded again is not listed twice, but the sets are still rewritten and the
        // view refreshed.
        if (!listItems.contains(downloadFileName)) {
            listItems.add(downloadFileName);
            // The icon name is the book name plus "_icon.jpg", for example Atlas_icon.jpg.
            listImages.add(downloadFileName + "_icon.jpg");
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Each set is stored fresh from the current list and replaces the previous set whole.
        editor.putStringSet("BOOK", new HashSet<String>(listItems));
        editor.putStringSet("BOOKIMG", new HashSet<String>(listImages));
        // commit writes synchronously, so the sets are saved before the list is refreshed.
        editor.commit();
        myAdapter.notifyDataSetChanged();
        ShowHint();
    }

    public void ShowHint() {
        hint.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
