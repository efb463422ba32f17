/*
 * Builds and shows a message dialog from stored texts and flags, then reports the pressed button
 * to a DialogResultListener together with the request code given at construction. The public
 * constructors fill defaults, the setters change single texts or flags, and each show() inflates a
 * fresh Dialog from those values, so setters take effect only on the next show(). The extra text,
 * the checkbox and the two buttons are made visible only when their text is non-empty. When
 * themed, colours and styles come from AppConfig.settings.
 */
package de.mivalin.bewussttv.dialog;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.theme.ThemeItem;

public class MessageDialog {

    private AppCompatActivity activity;
    private DialogResultListener listener;
    /**
     * Passed back unchanged in every result, so one listener can tell several dialogs apart.
     */
    private int requestCode;

    private boolean cancelable;
    private String title;
    private String content;
    private String additional;
    private String checkboxText;
    /**
     * Holds the checkbox state. The checkbox click handler writes it, so a later show() starts
     * from the last ticked state.
     */
    private boolean checked;
    private String positiveText;
    private String negativeText;
    private boolean themed;

    /**
     * All texts are empty except the positive button, which reads title_close; cancelable and
     * themed both start true, and the empty checkbox and negative texts keep those parts hidden.
     */
    public MessageDialog(AppCompatActivity activity, DialogResultListener listener, int requestCode) {
        this(
                activity,
                listener,
                requestCode,
                "",
                "",
                "",
                "",
                false,
                activity.getString(R.string.title_close),
                "",
                true,
                true);
    }

    /**
     * Same defaults as above, with the title and content resolved from string resources.
     */
    public MessageDialog(AppCompatActivity activity, DialogResultListener listener,
                         int requestCode, int title, int content) {
        this(
                activity,
                listener,
                requestCode,
                activity.getString(title),
                activity.getString(content),
                "",
                "",
                false,
                activity.getString(R.string.title_close),
                "",
                true,
                true);
    }

    /**
     * Every public path ends here. The strings must be non-null, because show() calls isEmpty() on
     * additional, checkboxText, positiveText and negativeText.
     */
    private MessageDialog(AppCompatActivity activity, DialogResultListener listener,
                          int requestCode, String title, String content, String additional,
                          String checkboxText, boolean checked, String positiveText, String negativeText,
                          boolean cancelable, boolean themed) {
        this.activity = activity;
        this.listener = listener;
        this.requestCode = requestCode;
        this.title = title;
        this.content = content;
        this.additional = additional;
        this.checkboxText = checkboxText;
        this.checked = checked;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.cancelable = cancelable;
        this.themed = themed;
    }

    /**
     * The int overloads resolve a string resource through the activity before storing it.
     */
    public void setTitle(int title) {
        setTitle(activity.getString(title));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(int content) {
        setContent(activity.getString(content));
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Makes the checkbox appear on the next show() with this text and initial state.
     */
    public void setCheckbox(int text, boolean checked) {
        setCheckboxText(activity.getString(text), checked);
    }

    private void setCheckboxText(String checkboxText, boolean checked) {
        this.checkboxText = checkboxText;
        this.checked = checked;
    }

    public void setPositiveText(int text) {
        setPositiveText(activity.getString(text));
    }

    private void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(int text) {
        setNegativeText(activity.getString(text));
    }

    private void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * Affects only dialogs shown afterwards, which then cannot be cancelled with the back key.
     */
    public void disableCancel() {
        cancelable = false;
    }

    public void disableTheme() {
        themed = false;
    }

    public void show() {
        // A new Dialog on each call, so the same object can be shown again with updated values.
        final Dialog dialog = new Dialog(activity);

        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing the window background leaves only the layout's own background visible.
            window.setBackgroundDrawable(null);
        }

        // Window features must be requested before setContentView(), which is why this comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog);
        // No cancel listener is set, so a cancelled dialog closes without calling the listener.
        dialog.setCancelable(cancelable);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.dialog_layout);
        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
        TextView additionalView = (TextView) dialog.findViewById(R.id.dialog_additional);
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.dialog_checkbox);
        View buttonPadding = dialog.findViewById(R.id.dialog_button_padding);
        Button positiveButton = (Button) dialog.findViewById(R.id.dialog_positive);
        Button negativeButton = (Button) dialog.findViewById(R.id.dialog_negative);

        titleView.setText(title);
        contentView.setText(content);
        if (!additional.isEmpty()) {
            additionalView.setText(additional);
            additionalView.setVisibility(View.VISIBLE);
        }
        if (!checkboxText.isEmpty()) {
            checkBox.setText(checkboxText);
            checkBox.setChecked(checked);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the box state into the field that both button handlers read when
                    // building their codes.
                    checked = ((CheckBox) view).isChecked();
                }
            });
        }
        // result code bits: 2 = positive, 1 = negative, 4 = checkbox checked
        if (!positiveText.isEmpty()) {
            positiveButton.setText(positiveText);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is already dismissed when the listener runs, and a null listener
                    // just closes it. A positive press with the box ticked gives 2 | 4 = 6.
                    dialog.dismiss();
                    if (listener != null) {
                        int code = 2;
                        if (checked) {
                            code |= 4;
                        }
                        listener.onDialogResult(requestCode, code);
                    }
                }
            });
        }
        if (!negativeText.isEmpty()) {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        // A negative press with the box ticked gives 1 | 4 = 5.
                        int code = 1;
                        if (checked) {
                            code |= 4;
                        }
                        listener.onDialogResult(requestCode, code);
                    }
                }
            });
        }
        // The spacer between the buttons appears only when both buttons end up visible.
        if (positiveButton.getVisibility() == View.VISIBLE &&
                negativeButton.getVisibility() == View.VISIBLE) {
            buttonPadding.setVisibility(View.VISIBLE);
        } else {
            buttonPadding.setVisibility(View.GONE);
        }

        // themed decides whether the AppConfig.settings styles are applied; without them
        // the layout's own look stays.
        if (themed) {
            ThemeItem settings = AppConfig.settings;
            settings.applyBackgroundStyle(layout, "dialog");
            settings.applyTextColor(titleView, "dialog");
            settings.applyTextColor(contentView, "dialog");
            settings.applyTextColor(additionalView, "dialog");
            settings.applyTextColor(checkBox, "dialog");
            settings.applyStyle(positiveButton, "dialogButton");
            settings.applyStyle(negativeButton, "dialogButton");
        }

        dialog.show();
    }
}
