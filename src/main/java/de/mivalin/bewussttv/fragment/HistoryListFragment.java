/*
 * Lists the contents that StreamDatabase.getHistory returns for the configured app id, styles the
 * list from AppConfig.settings, and opens a tapped row. Each call to the loadContent hook
 * overridden from ListFragment reads the database again and fills or refreshes one adapter. A
 * click passes that row's id onward to the activity's manager.
 */
package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.adapter.CategoryContentAdapter;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.util.List;

public class HistoryListFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private CategoryContentAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Without this registration, taps on rows never reach onItemClick below.
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void applyTheme() {
        ThemeItem theme = AppConfig.settings;
        theme.applyDefaultMargins(listView);
        theme.applyDivider(listView, theme.showDividerContent, theme.dividerContent);
    }

    @Override
    protected void loadContent() {
        StreamDatabase database = new StreamDatabase(activity);
        List<ContentItem> contents = database.getHistory(activity, AppConfig.appId, 10);

        // The adapter is created once. Later loads only replace its contents, so the list keeps
        // the same adapter.
        if (adapter == null) {
            adapter = new CategoryContentAdapter(null, contents);
            listView.setAdapter(adapter);
        } else {
            adapter.setContents(contents);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Bundle arguments = new Bundle();
        // id is the row id the adapter reports for the tapped position; it is sent under the
        // "content" key.
        arguments.putLong("content", id);
        arguments.putBoolean("showAuthor", true);
        activity.manager.showMode(10, arguments, 1);
    }
}
