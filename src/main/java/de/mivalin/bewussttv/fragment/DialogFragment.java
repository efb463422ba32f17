/*
 * Shows a message screen whose texts and button actions are picked by the integer "dialog"
 * argument. loadData empties every text field, configureType fills the ones the chosen type needs,
 * and showDialog copies each into its view and hides the views whose text stayed empty. applyTheme
 * then styles all views from AppConfig.settings. A button click passes that button's stored action
 * code to activity.manager.performAction. showDialog and applyTheme use the view fields that
 * initViews looks up, so initViews has to run before loadData.
 */
package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.theme.ThemeItem;

public class DialogFragment extends BaseFragment implements View.OnClickListener {
    /**
     * An empty string in any of these text fields means the matching view is hidden.
     */
    protected String title, message, additional;
    protected String positiveText, negativeText;

    protected String checkboxText;
    protected boolean checked;

    /**
     * Action codes passed to activity.manager.performAction on click. They stay 0 for any button
     * the chosen type does not configure.
     */
    protected int positiveAction, negativeAction;

    private TextView titleView;
    private TextView messageView;
    private TextView additionalView;
    private CheckBox checkboxView;
    private Button positiveButton;
    private Button negativeButton;
    private View buttonPaddingView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog;
    }

    @Override
    protected void initViews() {
        getArguments();
        titleView = (TextView) rootView.findViewById(R.id.dialog_title);
        messageView = (TextView) rootView.findViewById(R.id.dialog_content);
        additionalView = (TextView) rootView.findViewById(R.id.dialog_additional);
        checkboxView = (CheckBox) rootView.findViewById(R.id.dialog_checkbox);
        buttonPaddingView = rootView.findViewById(R.id.dialog_button_padding);
        positiveButton = (Button) rootView.findViewById(R.id.dialog_positive);
        negativeButton = (Button) rootView.findViewById(R.id.dialog_negative);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * Nothing is stored. loadData rebuilds the whole dialog from the arguments whenever it runs.
     */
    @Override
    protected void saveState(Bundle out) {
    }

    @Override
    protected void loadData() {
        // Resetting first keeps values from an earlier type from carrying over. For example, type
        // 3 sets negativeText; without the reset, a later type 5 would still show the decline
        // button.
        resetFields();

        Bundle args = getArguments();
        // Without arguments, showDialog is skipped and the views keep their layout state. The
        // theme is still applied.
        if (args != null) {
            int type = args.getInt("dialog");
            showDialog(type);
        }
        applyTheme();
    }

    protected void applyTheme() {
        ThemeItem theme = AppConfig.settings;
        theme.applyBackgroundStyle(rootView, "theme");
        theme.applyTextColor(titleView, "theme");
        theme.applyTextColor(messageView, "theme");
        theme.applyTextColor(additionalView, "theme");
        theme.applyTextColor(checkboxView, "theme");
        theme.applyStyle(positiveButton, "button");
        theme.applyStyle(negativeButton, "button");
    }

    protected void resetFields() {
        // setTextOrHide calls isEmpty on each value, so every text field must be non-null when
        // showDialog runs. This includes the AppConfig.appData values that configureType copies
        // in.
        title = message = additional = checkboxText = positiveText = negativeText = "";
        checked = false;
        positiveAction = 0;
        negativeAction = 0;
    }

    protected void showDialog(int type) {
        // A type with no case in configureType keeps all reset values. Every text view and both
        // buttons are then hidden, and the padding view is set to GONE.
        configureType(type);

        setTextOrHide(titleView, title);
        setTextOrHide(messageView, message);
        setTextOrHide(additionalView, additional);
        setTextOrHide(checkboxView, checkboxText);
        setTextOrHide(positiveButton, positiveText);
        setTextOrHide(negativeButton, negativeText);

        checkboxView.setChecked(checked);

        // The padding view separates two visible buttons. Type 3 fills both button texts, so it
        // shows the padding; types 1, 2, 4, 5 and 6 fill only the positive text, so it is hidden.
        if (positiveButton.getVisibility() == View.VISIBLE && negativeButton.getVisibility() == View.VISIBLE) {
            buttonPaddingView.setVisibility(View.VISIBLE);
        } else {
            buttonPaddingView.setVisibility(View.GONE);
        }
    }

    /**
     * The cast to TextView also covers the CheckBox and Button views passed in, because both
     * extend TextView.
     */
    private void setTextOrHide(View view, String text) {
        if (!text.isEmpty()) {
            ((TextView) view).setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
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
    public void onClick(View v) {
        // Each button runs only the action stored for it by configureType; a hidden negative
        // button cannot be clicked.
        switch (v.getId()) {
            case R.id.dialog_positive:
                activity.manager.performAction(positiveAction);
                break;
            case R.id.dialog_negative:
                activity.manager.performAction(negativeAction);
                break;
        }
    }

    // Fills texts and button actions for the dialog type; action 1 closes the app, 4 accepts the rules.
    private void configureType(int type) {
        // There is no default branch. Types 1, 2 and 4 also show AppConfig.appData.notice as the
        // additional text. Type 3 takes its title and message from the terms fields and is the
        // only type that sets a negative button.
        switch (type) {
            case 1:
                title = getString(R.string.title_deleted);
                message = getString(R.string.message_delete);
                additional = AppConfig.appData.notice;
                positiveText = getString(R.string.title_close_app);
                positiveAction = 1;
                break;

            case 2:
                title = getString(R.string.title_locked);
                message = getString(R.string.message_locked);
                additional = AppConfig.appData.notice;
                positiveText = getString(R.string.title_close_app);
                positiveAction = 1;
                break;

            case 3:
                title = AppConfig.appData.termsTitle;
                message = AppConfig.appData.termsContent;
                positiveText = getString(R.string.title_accept);
                positiveAction = 4;
                negativeText = getString(R.string.title_decline);
                negativeAction = 1;
                break;

            case 4:
                title = getString(R.string.title_expired);
                message = getString(R.string.message_expired);
                additional = AppConfig.appData.notice;
                positiveText = getString(R.string.title_close_app);
                positiveAction = 1;
                break;

            case 5:
                title = getString(R.string.title_empty_app);
                message = getString(R.string.message_empty_app);
                positiveText = getString(R.string.title_close_app);
                positiveAction = 1;
                break;

            case 6:
                title = getString(R.string.title_empty_content);
                message = getString(R.string.message_empty_content);
                positiveText = getString(R.string.title_close_app);
                positiveAction = 1;
                break;
        }
    }
}
