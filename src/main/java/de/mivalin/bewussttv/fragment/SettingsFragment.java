/*
 * Builds the settings screen in code as a vertical list of headers, dividers and checkboxes, each
 * checkbox bound to a boolean key in the default SharedPreferences. loadContent clears and
 * rebuilds the list. addCheckBox stores the key in the view's tag, restores the saved value and
 * registers this fragment as the click listener. onClick toggles the box, saves the new value and
 * then applies side effects: it starts or clears the sync alarm, or it enables the vibration and
 * sound boxes. Spacers are only inserted between items, so the first item has no gap above it.
 */
package de.mivalin.bewussttv.fragment;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.sync.SyncReceiver;
import de.mivalin.bewussttv.theme.ThemeItem;

public class SettingsFragment extends ScrollFragment implements View.OnClickListener {
	/**
	 * Set only when loadContent builds the notification block, and read by onClick when
	 * "sync_notify" changes.
	 */
	private View notifyVibrateView;
	private View notifySoundView;


	/**
	 * Add header as TextView
	 */
	private void addHeader(ViewGroup layout, int messageId, int fontSize, int fontStyle) {
		// Adds nothing when the layout is still empty, so the screen title sits at the top edge.
		addSpacer(layout);

		TextView textView = new TextView(layout.getContext());

		textView.setText(messageId);

		// Sizes are raw pixels; zero or a negative value keeps the TextView's default size.
		if (fontSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}

		// Callers pass 0 for normal text, which leaves the typeface untouched; only positive
		// styles such as Typeface.BOLD are applied.
		if (fontStyle > 0) {
			textView.setTypeface(null, fontStyle);
		}

		AppConfig.settings.applyTextColor(textView, "theme");

		layout.addView(textView);
	}


	/**
	 * Store settings to default preferences
	 */
	private void savePreference(String key, boolean value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(key, value);

		// apply() writes to disk asynchronously, but the in-memory value changes at once, so a
		// loadPreference right after this already sees it.
		editor.apply();
	}


	/**
	 * Restore the settings from default preferences
	 */
	private boolean loadPreference(String key, boolean defaultValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// Until the key has been saved once, the default from loadContent is shown, e.g.
		// "wifi_only" appears checked on first start.
		return preferences.getBoolean(key, defaultValue);
	}


	/**
	 * Add checkbox
	 */
	protected View addCheckBox(ViewGroup layout, String key, int messageId, int fontSize, boolean defaultValue) {
		addSpacer(layout);

		CheckedTextView checkBox = new CheckedTextView(layout.getContext());

		checkBox.setText(messageId);
		checkBox.setGravity(Gravity.CENTER_VERTICAL);

		if (fontSize > 0) {
			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}

		// Apply the theme's check mark drawable
		TypedValue typedValue = new TypedValue();

		// Uses the theme's single-choice indicator as the check mark, so the box follows the
		// active Android theme.
		activity.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, typedValue, true);

		checkBox.setCheckMarkDrawable(typedValue.resourceId);

		// Store key for value
		checkBox.setTag(key);

		// Restore/apply stored value
		checkBox.setChecked(loadPreference(key, defaultValue));

		// Set listener for value changes
		checkBox.setOnClickListener(this);

		AppConfig.settings.applyTextColor(checkBox, "theme");

		layout.addView(checkBox);

		// Returned so loadContent can keep the notification boxes and enable or disable them
		// later.
		return checkBox;
	}


	/**
	 * Add a horizontal spacer with setting y
	 */
	protected void addSpacer(ViewGroup layout) {
		// The spacer's only content is its top padding, so its height equals contentPadding.
		if (layout.getChildCount() > 0) {
			FrameLayout spacer = new FrameLayout(activity);

			spacer.setPadding(0, AppConfig.settings.contentPadding, 0, 0);

			layout.addView(spacer);
		}
	}


	/**
	 * Initialize views
	 */
	@Override
	protected void initViews() {
		super.initViews();
	}


	/**
	 * Load text elements and other content
	 */
	@Override
	protected void loadContent() {
		ThemeItem cfg = AppConfig.settings;
		// Without clearing, each reload would append a second copy of every row.
		contentLayout.removeAllViews();

		addHeader(contentLayout, R.string.title_settings, cfg.detailTitleMainSize, Typeface.BOLD);
		addDivider(contentLayout);

		// Wifi
		addHeader(contentLayout, R.string.pref_wifi, cfg.detailTitleSize, 0);
		// Each default here must match the default used wherever else the same key is read, or the
		// screen shows a different value than is applied.
		addCheckBox(contentLayout, "wifi_only", R.string.pref_wifi_only, cfg.detailContentSize, true);
		addHeader(contentLayout, R.string.pref_summary_wifi_only, cfg.detailContentSmallSize, 0);

		addCheckBox(contentLayout, "wifi_store_set", R.string.pref_wifi_store_set, cfg.detailContentSize, false);
		addHeader(contentLayout, R.string.pref_summary_wifi_store_set, cfg.detailContentSmallSize, 0);

		// Media - fullscreen or player
		addDivider(contentLayout);
		addHeader(contentLayout, R.string.pref_media, cfg.detailTitleSize, 0);

		addCheckBox(contentLayout, "start_fullscreen", R.string.pref_start_fullscreen, cfg.detailContentSize, true);
		addHeader(contentLayout, R.string.pref_summary_start_fullscreen, cfg.detailContentSmallSize, 0);

		addCheckBox(contentLayout, "start_only", R.string.pref_start_only, cfg.detailContentSize, false);
		addHeader(contentLayout, R.string.pref_summary_start_only, cfg.detailContentSmallSize, 0);

		addCheckBox(contentLayout, "start_store_set", R.string.pref_dont_ask_again, cfg.detailContentSize, false);
		addHeader(contentLayout, R.string.pref_summary_start_store, cfg.detailContentSmallSize, 0);

		// Sync
		addDivider(contentLayout);
		addHeader(contentLayout, R.string.pref_sync, cfg.detailTitleSize, 0);

		addCheckBox(contentLayout, "sync_manual", R.string.pref_sync_manual, cfg.detailContentSize, false);
		addHeader(contentLayout, R.string.pref_summary_sync_manual, cfg.detailContentSmallSize, 0);

		addCheckBox(contentLayout, "sync_msg", R.string.pref_sync_show_msg, cfg.detailContentSize, true);
		addHeader(contentLayout, R.string.pref_summary_sync_show_msg, cfg.detailContentSmallSize, 0);

		// Notification settings
		if (AppConfig.appData.useNotify) {
			addDivider(contentLayout);
			addHeader(contentLayout, R.string.pref_notify, cfg.detailTitleSize, 0);

			// Show notification
			addCheckBox(contentLayout, "sync_notify", R.string.pref_notify_allow, cfg.detailContentSize, true);
			addHeader(contentLayout, R.string.pref_summary_notify_allow, cfg.detailContentSmallSize, 0);

			// Allow vibration
			notifyVibrateView = addCheckBox(contentLayout, "sync_notify_vibrate", R.string.pref_notify_vibrate_allow, cfg.detailContentSize, false);
			addHeader(contentLayout, R.string.pref_summary_notify_vibrate_allow, cfg.detailContentSmallSize, 0);

			// Allow sound
			notifySoundView = addCheckBox(contentLayout, "sync_notify_sound", R.string.pref_notify_sound_allow, cfg.detailContentSize, false);
			addHeader(contentLayout, R.string.pref_summary_notify_sound_allow, cfg.detailContentSmallSize, 0);

			// Vibration and sound can be changed only while notifications are allowed
			notifyVibrateView.setEnabled(loadPreference("sync_notify", true));
			notifySoundView.setEnabled(loadPreference("sync_notify", true));
		}
	}


	/**
	 * Add a simple view as divider
	 */
	protected void addDivider(ViewGroup layout) {
		addSpacer(layout);

		View divider = new View(activity);

		divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.horizontal_divider_height)));
		divider.setBackgroundColor(AppConfig.settings.accentColor);

		layout.addView(divider);
	}


	/**
	 * Checkbox click: store the new value and apply dependent settings
	 */
	@Override
	public void onClick(View view) {
		// The tag holds the preference key; a clicked view without a tag is ignored.
		String viewKey = (String) view.getTag();

		if (viewKey == null) {
			return;
		}

		CheckedTextView checkBox = (CheckedTextView) view;

		// CheckedTextView does not change its state on click by itself, so the toggle must happen
		// before the new state is read.
		checkBox.toggle();

		boolean checked = checkBox.isChecked();

		Log.d("FragmentSettings", "onCheckboxClick() - set " + viewKey + " to " + checked);

		savePreference(viewKey, checked);

		boolean alarmAlreadySet;

		switch (viewKey) {
			case "sync_manual":
				// Checked means manual sync, so an active alarm is cleared; unchecked with no
				// alarm schedules the default one. The other two combinations change nothing,
				// which avoids scheduling a second alarm.
				alarmAlreadySet = SyncReceiver.isAlarmActive(activity);

				if (checked && alarmAlreadySet) {
					SyncReceiver.clearAlarm(activity);
				} else if (!checked && !alarmAlreadySet) {
					SyncReceiver.scheduleDefault(activity);
				}

				break;

			case "sync_notify":
				// Not null here: the "sync_notify" box only exists when loadContent also created
				// both dependent views.
				notifyVibrateView.setEnabled(checked);
				notifySoundView.setEnabled(checked);

				break;
		}
	}
}
