/*
 * Shows a single content item as a list of elements. loadData reads the content id and the author
 * flag from the arguments before the base class calls loadContent. loadContent loads the item and
 * its elements from StreamDatabase and puts generated rows in front: the title, an optional author
 * line, a media element for types 450–455, and the body text. A missing item yields two
 * placeholder rows instead. Clicks on player overlays, buttons and images are routed through
 * onClick, which records an action and hands the element to the player or the activity.
 */
package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.adapter.ElementAdapter;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.theme.ActionModel;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.ElementItem;
import de.mivalin.bewussttv.theme.HistoryModel;
import de.mivalin.bewussttv.theme.ThemeItem;

public class ElementListFragment extends ListFragment implements View.OnClickListener {

    private ElementAdapter adapter;
    private long contentId;
    private boolean showAuthor;
    private String contentTitle;

    private void openImage(long imageId) {
        // Ids of 0 or less open nothing.
        if (imageId > 0) {
            Bundle params = new Bundle();
            params.putLong("image", imageId);
            activity.manager.showMode(15, params, 1);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    @Override
    protected void loadData() {
        // Must run before super.loadData(), since that calls loadContent, which uses contentId and
        // showAuthor. Without arguments, the values from the previous call (or 0/false) are kept.
        Bundle restoreData = getArguments();
        if (restoreData != null) {
            this.contentId = restoreData.getLong("content", 0);
            this.showAuthor = restoreData.getBoolean("showAuthor", false);
        }

        super.loadData();
    }

    @Override
    protected void applyTheme() {
        // The base call applies the background; the divider height from the settings is applied
        // after it.
        super.applyTheme();

        ThemeItem settings = AppConfig.settings;
        listView.setDividerHeight(settings.dividerElements);
    }

    @Override
    protected void loadContent() {
        ContentItem details = new ContentItem(activity, contentId);

        contentTitle = "";
        List<ElementItem> items = new ArrayList<>();

        // A content item that did not load skips the history entry and shows only the placeholder
        // rows.
        if (details.loaded) {
            // loadData runs on every resume, so the history entry is added again on each resume.
            HistoryModel.addToHistory(activity, contentId);

            // Falls back to the teaser title when the main title is empty; this title is also the
            // default for untitled elements in onClick.
            contentTitle = details.title.isEmpty() ? details.teaserTitle : details.title;
            StreamDatabase db = new StreamDatabase(activity);
            // Each add(0, ...) below puts a row in front, so the final order is the reverse of
            // insertion. For type 455 with a sign and showAuthor set, the list reads: title,
            // author, 455 media, sign, body text, then the database elements.
            items = db.getElementsByContent(details.id);

            // Text des Inhalts als Element voranstellen
            if (details.type == 400 || (details.type >= 450 && details.type <= 455)) {
                // Types 400 and 450–455 get their body text as a 411 element, but only when it is
                // not empty.
                if (!details.contents.isEmpty())
                    items.add(0, new ElementItem(0, 411, "", details.contents));
            }
            // Medienelement je nach Inhaltstyp voranstellen
            switch (details.type) {
                case 450:
                    // Media elements carry the negated content id, so content 42 gives element id
                    // -42, while the generated text rows use 0.
                    items.add(0, new ElementItem(-contentId, 450, "", details.image, details.audio, details.video, details.youtube));
                    break;
                case 451:
                    items.add(0, new ElementItem(-contentId, 451, "", details.image, details.audio, "", ""));
                    break;
                case 452:
                    items.add(0, new ElementItem(-contentId, 452, "", details.image, "", details.video, ""));
                    break;
                case 453:
                    items.add(0, new ElementItem(-contentId, 453, "", details.image, "", "", details.youtube));
                    break;
                case 454:
                    // The gallery element uses the longer constructor, with the image passed in a
                    // different argument slot from the other media types.
                    items.add(0, new ElementItem(-contentId, 454, "", "", details.image, "", 0, 100, "", "", "", details.gallery));
                    break;
                case 455:
                    // This line is inserted first, so it ends up directly after the 455 media
                    // element, whose own caption stays empty so the sign shows once.
                    if (!details.sign.isEmpty()) {
                        items.add(0, new ElementItem(0, 413, "", details.sign));
                    }
                    items.add(0, new ElementItem(-contentId, 455, "", details.image, "", details.position, details.size));
                    break;
            }

            // Author
            if (showAuthor) {
                // The author line goes above the media element and below the title, which is added
                // last.
                items.add(0, new ElementItem(0, 413, "", details.getCreatedText(activity)));
            }
            // Title
            items.add(0, new ElementItem(0, 400, contentTitle));

        } else {
            // Spezialelemente bei nicht vorhandenem Inhalt
            ElementItem noArticle = new ElementItem(0, 400, getString(R.string.title_no_content));
            ElementItem noText = new ElementItem(0, 411, "", getString(R.string.message_no_content));

            // Placeholder order is title, then message.
            items.add(noArticle);
            items.add(noText);
        }

        // The first load creates the adapter with the activity's player; later loads pass the new
        // rows to filterItems instead.
        if (adapter == null) {
            adapter = new ElementAdapter(this, listView, activity.manager.player, items);
            listView.setAdapter(adapter);
        } else {
            adapter.filterItems(activity, items);
        }
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with an ElementItem react; any other click is ignored.
        if (v.getTag() != null && v.getTag() instanceof ElementItem) {
            ElementItem element = (ElementItem) v.getTag();
            String title = element.title.isEmpty() ? contentTitle : element.title;
            switch (v.getId()) {
                // Overlays
                case R.id.element_player_overlay_audio:
                    // Each overlay records action 1020 with the content id, a code for the overlay
                    // kind and the element id, then starts playback with the matching media type.
                    ActionModel.record(activity, 1020, contentId, 1021, element.id, "");
                    activity.manager.player.playMedia(element, title, 451, true);
                    // Forces the list to rebuild its rows after the player has been started.
                    adapter.notifyDataSetInvalidated();
                    break;
                case R.id.element_player_overlay_video:
                    ActionModel.record(activity, 1020, contentId, 1022, element.id, "");
                    activity.manager.player.playMedia(element, title, 452, true);
                    adapter.notifyDataSetInvalidated();
                    break;
                case R.id.element_player_overlay_gallery:
                    ActionModel.record(activity, 1020, contentId, 1025, element.id, "");
                    activity.manager.player.playMedia(element, title, 454, true);
                    adapter.notifyDataSetInvalidated();
                    break;
                case R.id.element_player_overlay_youtube:
                    ActionModel.record(activity, 1020, contentId, 1023, element.id, "");
                    // When the YouTube app is to be used, the video is opened there via the
                    // activity, and the list is not invalidated.
                    if (AppConfig.appData.useYoutubeApp) {
                        activity.manager.player.stop();
                        activity.openYoutube(element.youtube);
                    } else {
                        activity.manager.player.playMedia(element, title, 453, true);
                        adapter.notifyDataSetInvalidated();
                    }
                    break;

                // Button
                case R.id.element_button:
                    // Buttons record no action here; all of the element's fields are passed to
                    // performAction.
                    element.performAction(activity, element.type, element.title, element.contents, element.contentId, element.url, element.youtube, element.file, element.account, element.email, element.subject);
                    adapter.notifyDataSetInvalidated();
                    break;

                // Picture
                case R.id.element_image:
                    // Tapping an image records the action even when openImage then ignores an
                    // image id of 0 or less.
                    ActionModel.record(activity, 1020, contentId, 1024, element.id, "");
                    openImage(element.image);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
