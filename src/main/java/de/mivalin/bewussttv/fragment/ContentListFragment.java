/*
 * Lists the contents of one category, identified by the "category" argument. A ContentLoadTask
 * queries StreamDatabase on a worker thread, shows the progress bar meanwhile, and then fills or
 * refreshes the list adapter. Because loadData runs on every resume and a task can only be
 * executed once, loadContent creates a fresh task whenever the current one has already run. onStop
 * cancels the current task so its result is not delivered. A row click records an action and
 * switches the activity mode, passing the row id under "content".
 */
package de.mivalin.bewussttv.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.adapter.CategoryContentAdapter;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.theme.ActionModel;
import de.mivalin.bewussttv.theme.CategoryItem;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContentListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Created in initViews and replaced in loadContent once it has started; always the most recent
     * task.
     */
    private ContentLoadTask loader;
    /**
     * Built from the "category" argument in loadData; it stays unset when the fragment has no
     * arguments.
     */
    private CategoryItem category;

    /**
     * Loads a category's contents off the main thread. The list and progress bar are held weakly
     * for setting the adapter and hiding the bar.
     */
    private class ContentLoadTask extends AsyncTask<CategoryItem, Object, List<ContentItem>> {

        CategoryItem category;
        WeakReference<ListView> listRef;
        WeakReference<ProgressBar> barRef;

        ContentLoadTask(ListView listView, ProgressBar progressBar) {
            listRef = new WeakReference<>(listView);
            barRef = new WeakReference<>(progressBar);
        }

        protected List<ContentItem> fetchContents(CategoryItem... params) {
            List<ContentItem> contents;
            // Without a category the result is an empty list, and this.category stays unset.
            if (params[0] == null) {
                contents = new ArrayList<>();
            } else {
                this.category = params[0];
                StreamDatabase db = new StreamDatabase(listView.getContext());
                contents = db.getContentsByCategory(params[0]);
            }
            return contents;
        }

        protected void showResult(List<ContentItem> contents) {
            super.onPostExecute(contents);
            // Once cancel() has been called, the result is ignored.
            if (!isCancelled()) {
                CategoryContentAdapter adapter = (CategoryContentAdapter) listView.getAdapter();
                if (barRef.get() != null) barRef.get().setVisibility(View.GONE);
                // The first result creates the adapter. Later results only replace its contents
                // and keep the original category.
                if (adapter == null) {
                    adapter = new CategoryContentAdapter(category, contents);
                    if (listRef.get() != null) listRef.get().setAdapter(adapter);
                } else {
                    adapter.setContents(contents);
                }
            }
        }

        @Override
        protected List<ContentItem> doInBackground(CategoryItem... params) {
            return fetchContents(params);
        }

        @Override
        protected void onPostExecute(List<ContentItem> result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the bar is visible for the whole
            // query.
            if (barRef.get() != null) barRef.get().setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView.setOnItemClickListener(this);
        loader = new ContentLoadTask(listView, progressBar);
    }

    @Override
    protected void loadData() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            long categoryId = arguments.getLong("category", 0);
            category = new CategoryItem(activity, categoryId);
        }
        super.loadData();
    }

    @Override
    protected void applyTheme() {
        ThemeItem settings = AppConfig.settings;
        settings.applyDefaultMargins(listView);
        settings.applyDivider(listView, settings.showDividerContent, settings.dividerContent);
    }

    protected void loadContent() {
        // ein AsyncTask kann nur einmal ausgeführt werden
        if (loader.getStatus() != AsyncTask.Status.PENDING) {
            loader = new ContentLoadTask(listView, progressBar);
        }
        loader.execute(category);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's adapter id is recorded and passed on under "content". "content" and
        // "showAuthor" are the same keys that ElementListFragment.loadData reads.
        ActionModel.record(activity, 1011, id, 0, 0, "");
        Bundle params = new Bundle();
        params.putLong("content", id);
        params.putBoolean("showAuthor", true);
        activity.manager.showMode(10, params, 1);
    }

    @Override
    public void onStop() {
        Log.d("FragmentContentList", "onStop()");
        // With false the running query is not interrupted, but AsyncTask then delivers onCancelled
        // instead of onPostExecute, so the list is not touched after the stop.
        loader.cancel(false);
        super.onStop();
    }

}
