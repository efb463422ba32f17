/*
 * Lists content matching the words typed into a search field. Text of three or more characters
 * enables the search button. Pressing the button or releasing Enter saves the text to the default
 * SharedPreferences and reruns loadContent, which splits the text and queries StreamDatabase. The
 * saved text is restored in loadData and saved again in saveState, and tapping a result opens it
 * through the activity's manager.
 */
package de.mivalin.bewussttv.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.adapter.CategoryContentAdapter;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends ListFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
    private EditText searchField;
    private ImageButton searchButton;
    /**
     * Created by the first loadContent and reused after that, with setContents replacing its list.
     */
    private CategoryContentAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_searchlist;
    }

    @Override
    protected void initViews() {
        super.initViews();

        listView.setOnItemClickListener(this);

        searchField = (EditText) rootView.findViewById(R.id.search_tags);
        searchButton = (ImageButton) rootView.findViewById(R.id.search_start);
        searchButton.setOnClickListener(this);
        searchField.addTextChangedListener(this);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d("FragmentSearch", "onKey " + keyCode + " - event: " + event.toString());

                // Reacts only to the key release, so one Enter press searches once. Returning true
                // consumes the event, and any other key goes on to the field.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void loadData() {
        loadTags();
        // Uses the same three-character minimum as onTextChanged and loadContent.
        searchButton.setEnabled(searchField.getText().length() > 2);
        super.loadData();
    }

    @Override
    protected void applyTheme() {
        ThemeItem theme = AppConfig.settings;

        theme.applyBackgroundStyle(searchField, "theme");
        theme.applyTextColor(searchField, "theme");

        theme.applyDefaultMargins(listView);
        theme.applyDivider(listView, theme.showDividerContent, theme.dividerContent);
    }

    @Override
    protected void loadContent() {
        List<ContentItem> contents = new ArrayList<>();

        // Shorter text gives an empty list, which clears earlier results. The text is split on any
        // one of ; space , : or /, so "a, b" gives "a", "" and "b", and middle empty tokens stay
        // in the array.
        if (searchField.getText().length() > 2) {
            String rawText = searchField.getText().toString();
            String[] words = rawText.split(";| |,|:|/");
            StreamDatabase database = new StreamDatabase(activity);
            contents = database.searchContents(words);
        }

        if (adapter == null) {
            adapter = new CategoryContentAdapter(null, contents);
            listView.setAdapter(adapter);
        } else {
            adapter.setContents(contents);
        }
    }

    private void loadTags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Reads the key "search_tags" and falls back to an empty field when nothing has been
        // saved.
        searchField.setText(prefs.getString(prefKey("tags"), ""));
    }

    private void saveTags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey("tags"), searchField.getText().toString());
        // apply() writes in the background, so the caller does not wait for the disk.
        editor.apply();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Any view in the window can supply the token, because the soft keyboard belongs to the
        // window.
        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    private void search() {
        saveTags();
        loadContent();
    }

    /**
     * Adds the "search_" prefix, so "tags" becomes "search_tags".
     */
    public static String prefKey(String id) {
        return "search_" + id;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enables the button from three characters up, for example "abc" but not "ab".
        searchButton.setEnabled(s.length() > 2);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        // Keeps the typed text even if no search was run.
        saveTags();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_start:
                hideKeyboard();
                search();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("FragmentSearch", "newConfig: " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.d("FragmentSearch", "onItemClick(" + v.getId() + ", " + position + ", " + id + ")");

        // Hides the keyboard before switching screens.
        hideKeyboard();

        Bundle arguments = new Bundle();
        // The id that AdapterView reports for the clicked row is sent as the "content" argument.
        arguments.putLong("content", id);
        arguments.putBoolean("showAuthor", true);
        activity.manager.showMode(10, arguments, 1);
    }
}
