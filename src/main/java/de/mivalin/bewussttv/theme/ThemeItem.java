/*
 * Loads one theme row from the local stream database and turns it into styling for Android views.
 * The constructor reads the row through StreamDatabase and copies each column into a field in
 * readValues. Only if the row loaded does it then normalise the colour scheme name, convert the
 * stored sizes to pixels and resolve an accent colour from the scheme. The public apply methods
 * read those fields to set padding, margins, backgrounds and text colours, picking values by a
 * mode string such as "button", "select" or "dialog" and building drawables and colour lists
 * through the private builders. Their sizing relies on the constructor having run first, because
 * the sizes they use are the pixel values it wrote back into the same fields.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.ui.AppUtils;

/**
 * The sizes held here are pixels for the display of the Context given to the constructor, so an
 * instance built for one screen density does not carry over to another.
 */
public final class ThemeItem extends Model {
    /**
     * Table that the constructor reads one row from by id.
     */
    public static String tableName = "theme";

    /**
     * readValues fetches values by name, so the order here only matters for pairing each name with
     * the type at the same index in columnTypes. Adding a name also raises the size a fetched row
     * must have before readValues accepts it.
     */
    public static String[] columns = {"_id", "app", "defaultTheme", "colorSchema", "statusBarIcons",
            "useLogo", "logoElevation", "logoTheme", "logoColorText", "logoColorBackground", "logo", "logoAlignment",
            "useBackground", "backgroundColor", "backgroundFill", "background", "backgroundLand", "menu", "toggle",
            "colorText", "colorBackground", "colorBorder", "margin", "padding", "corner", "cornerImage",
            "cornerImageList", "border",
            "colorButton", "colorButtonText", "colorButtonPressed", "colorButtonPressedText", "colorButtonBorder",
            "colorButtonBorderPressed", "cornerButton", "borderButton",
            "selectColorText", "selectColorBackground", "selectColorBorder", "selectBorder",
            "paddingCategory", "pressedColorText", "pressedColorBackground", "pressedColorBorder", "pressedBorder",
            "navbar", "navbarColorText", "navbarColorBackground",
            "dialogColorText", "dialogColorBackground", "dialogColorBorder",
            "dialogPadding", "dialogCorner", "dialogBorder",
            "dialogCornerButton", "dialogBorderButton",
            "dialogColorButton", "dialogColorButtonText", "dialogColorButtonPressed", "dialogColorButtonPressedText",
            "dialogColorBorderButton", "dialogColorBorderButtonPressed",
            "progressColor", "progressColorSeek",
            "showDividerCategory", "dividerCategory", "showDividerContent", "dividerContent", "dividerElements",
            "useAnimation", "animation",
            "slideThemed", "slideColorText", "slideColorBackground", "slideHeight",
            "tabColorText", "tabPressedColorText", "tabSelectColorText", "tabColorBackground",
            "tabPressedColorBackground", "tabSelectColorBackground"};

    /**
     * The SQL type for the column at the same index in columns. Only the first entry is the
     * key; all others are NOT NULL with 0 or '' as the default.
     */
    public static String[] columnTypes = {"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",

            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",

            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",

            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
            "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
            "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''"};

    public int defaultTheme;
    /**
     * After a successful load this starts with "s" and is at least two characters long, so the
     * charAt(1) in the accent colour lookup is always in range.
     */
    public String colorSchema;
    public int statusBarIcons;
    public boolean useLogo;
    public int logoElevation;
    public int logoTheme;
    public String logoColorText;
    public String logoColorBackground;
    public long logo;
    public int logoAlignment;
    public boolean useBackground;
    public String backgroundColor;
    public int backgroundFill;
    public long background;
    public long backgroundLand;
    public long menu;
    public long toggle;
    public String colorBackground;
    public String colorText;
    public String colorBorder;
    /**
     * These size fields and the other scaled ones below are read as whole numbers and then
     * multiplied by the display density in the constructor, so after loading they hold pixel
     * counts.
     */
    public int margin;
    public int padding;
    public int corner;
    private int cornerImage;
    public int cornerImageList;
    public int border;
    private String colorButton; //button background
    private String colorButtonText; //button text color
    private String colorButtonPressed;  //button background when pressed
    private String colorButtonPressedText; //button text color when pressed
    private String colorButtonBorder;
    private String colorButtonBorderPressed;
    private int cornerButton;
    private int borderButton;
    /**
     * The selected and pressed colours and borders are read only by the "select" mode of
     * applyBackgroundStyle and applyTextColor.
     */
    private String selectColorText;
    private String selectColorBackground;
    private String selectColorBorder;
    private int selectBorder;
    private int paddingCategory;
    private String pressedColorText;
    private String pressedColorBackground;
    private String pressedColorBorder;
    private int pressedBorder;
    public long navbar;
    public String navbarColorText;
    public String navbarColorBackground;
    /**
     * The dialog colours and sizes are read only by the "dialog" and "dialogButton" modes.
     */
    private String dialogColorText;
    private String dialogColorBackground;
    private String dialogColorBorder;
    private int dialogPadding;
    private int dialogCorner;
    private int dialogBorder;
    private int dialogCornerButton;
    private int dialogBorderButton;
    private String dialogColorButton;
    private String dialogColorButtonText;
    private String dialogColorButtonPressed;
    private String dialogColorButtonPressedText;
    private String dialogColorBorderButton;
    private String dialogColorBorderButtonPressed;
    public String progressColor;
    private String progressColorSeek;
    public boolean showDividerCategory;
    public int dividerCategory;
    public boolean showDividerContent;
    public int dividerContent;
    public int dividerElements;
    public boolean useAnimation;
    public int animation;
    /**
     * When true, the "slide" mode reuses the main theme colour, corner, border, margin and padding
     * instead of the slide colours.
     */
    public boolean slideThemed;
    public String slideColorText;
    public String slideColorBackground;
    public int slideHeight;
    public String tabColorText;
    public String tabPressedColorText;
    public String tabSelectColorText;
    public String tabColorBackground;
    public String tabPressedColorBackground;
    public String tabSelectColorBackground;

    /**
     * Taken from dimension resources, not from the theme row. getDimensionPixelSize already
     * returns pixels, so these are not multiplied by density again.
     */
    public int contentPadding;
    public int detailTitleMainSize;
    public int detailTitleSize;
    public int detailContentSize;
    public int detailContentSmallSize;
    /**
     * A resolved colour int rather than a colour string like the other colour fields. applyDivider
     * draws with it.
     */
    public int accentColor;

    /**
     * True only after readValues accepted a full row. The constructor skips every derived value
     * when it is false.
     */
    public boolean loaded;

    /**
     * Loads the theme whose id the app item holds in its theme field.
     */
    public ThemeItem(Context context, AppItem app) {
        this(context, app.theme);
    }

    /**
     * Each construction opens a new StreamDatabase and does one row lookup by id before any field
     * is set.
     */
    public ThemeItem(Context context, long theme) {
        StreamDatabase srcDb = new StreamDatabase(context);
        this.readValues(srcDb.getRowById(tableName, columns, theme));
        // With no usable row, the derived fields stay at their defaults as well: accentColor and
        // contentPadding remain 0, and no size is scaled.
        if (loaded) {
            Log.d("themeitem", "Theme loaded: " + this.id);
            // A shorter scheme is padded to two characters, and every scheme gets an "s" prefix, so
            // "5" becomes "s05" and an empty one "s00". The lookup below drops the padding zero, so
            // "s05" gives the resource name "color5" and "s12" gives "color12".
            while (this.colorSchema.length() < 2) this.colorSchema = "0" + this.colorSchema;
            if (!this.colorSchema.startsWith("s")) this.colorSchema = "s" + this.colorSchema;
            // Each size is multiplied by the density and truncated by the int cast. For example, 8
            // at density 2.0 becomes 16, while 3 at density 1.5 gives 4.5 and becomes 4.
            float density = context.getResources().getDisplayMetrics().density;
            this.margin = (int)(this.margin * density);
            this.padding = (int)(this.padding * density);
            this.corner = (int)(this.corner * density);
            this.cornerButton = (int)(this.cornerButton * density);
            this.cornerImage = (int)(this.cornerImage * density);
            this.cornerImageList = (int)(this.cornerImageList * density);
            this.border = (int)(this.border * density);
            this.borderButton = (int)(this.borderButton * density);
            this.selectBorder = (int)(this.selectBorder * density);
            this.pressedBorder = (int)(this.pressedBorder * density);
            this.dialogPadding = (int)(this.dialogPadding * density);
            this.dialogCorner = (int)(this.dialogCorner * density);
            this.dialogBorder = (int)(this.dialogBorder * density);
            this.dialogCornerButton = (int)(this.dialogCornerButton * density);
            this.dialogBorderButton = (int)(this.dialogBorderButton * density);
            this.dividerCategory = (int)(this.dividerCategory * density);
            this.dividerContent = (int)(this.dividerContent * density);
            this.dividerElements = (int)(this.dividerElements * density);
            this.paddingCategory = (int)(this.paddingCategory * density);
            this.logoElevation = (int)(this.logoElevation * density);
            // applyButtonStyle derives button padding from contentPadding, so it must be set here
            // alongside the scaled sizes.
            this.contentPadding = context.getResources().getDimensionPixelSize(R.dimen.content_padding);
            this.detailTitleMainSize = context.getResources().getDimensionPixelSize(R.dimen.detail_title_main_size);
            this.detailTitleSize = context.getResources().getDimensionPixelSize(R.dimen.detail_title_size);
            this.detailContentSize = context.getResources().getDimensionPixelSize(R.dimen.detail_content_size);
            this.detailContentSmallSize = context.getResources().getDimensionPixelSize(R.dimen.detail_content_small_size);
            // getResourceId looks the name up among colour resources. A result of 0 or less counts
            // as not found, and the next line falls back to color0. A stored value "s7" is kept as
            // it is, because it is already two long and already prefixed; its charAt(1) is '7', so
            // substring(1) gives "color7".
            int colorNr = AppUtils.getResourceId(context, "color" + colorSchema.substring(colorSchema.charAt(1) == '0' ? 2 : 1), "color");
            if (colorNr <= 0) colorNr = R.color.color0;
            this.accentColor = ContextCompat.getColor(context, colorNr);
        } else {
            Log.d("themeitem", "empty Theme: " + this.id);
        }
    }

    /**
     * Returns one when pos is exactly 1, and others for every other value, including 0 and
     * negatives.
     */
    private int selectByFlag(int pos, int one, int others) {
        if (pos == 1) return one;
        return others;
    }

    /**
     * Indexes match buildStateBackground: 0 normal, 1 selected, 2 pressed. The flags choose one of
     * three layouts, and flag index 0 is not read. Each layout parses only the colours it places,
     * so with flags {true,false,true}, as applyButtonStyle passes, only color[0] and color[2] are
     * parsed and an empty string at index 1 is never touched. WILD_CARD comes last in every layout
     * because ColorStateList returns the first entry that matches.
     */
    private ColorStateList buildColorStateList(boolean[] background, String[] color) {
        ColorStateList csl;
        // Selected is set and pressed is not: only the selected colour plus the normal fallback.
        if ((background[1] == true) && (background[2] == false)) {
            int[][] states = {
                    { android.R.attr.state_selected },
                    StateSet.WILD_CARD
            };
            int[] colors = {
                    AppUtils.parseColor(color[1]),
                    AppUtils.parseColor(color[0])
            };
            csl = new ColorStateList(states, colors);
        } else if ((background[1] == false) && (background[2] == true)) {
            int[][] states = {
                    { android.R.attr.state_pressed },
                    StateSet.WILD_CARD
            };
            int[] colors = {
                    AppUtils.parseColor(color[2]),
                    AppUtils.parseColor(color[0])
            };
            csl = new ColorStateList(states, colors);
        } else {
            int[][] states = {
                    { android.R.attr.state_selected },
                    { android.R.attr.state_pressed },
                    { android.R.attr.state_selected, android.R.attr.state_pressed },
                    StateSet.WILD_CARD
            };
            int[] colors = {
                    AppUtils.parseColor(color[1]),
                    AppUtils.parseColor(color[2]),
                    AppUtils.parseColor(color[2]),
                    AppUtils.parseColor(color[0])
            };
            csl = new ColorStateList(states, colors);
        }
        return csl;
    }

    /**
     * corner and border are in pixels. A value of 0 leaves the corners square or the stroke off,
     * and borderColor is parsed only when a stroke is drawn, so an unused border colour may be an
     * empty string.
     */
    private GradientDrawable buildRoundedBackground(int corner, String color, int border, String borderColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(AppUtils.parseColor(color));
        if (corner > 0) gd.setCornerRadius(corner);
        if (border > 0) gd.setStroke(border, AppUtils.parseColor(borderColor));
        return gd;
    }

    /**
     * The arrays are indexed 0 normal, 1 selected, 2 pressed, and add says which states get an
     * entry. StateListDrawable uses the first entry that matches, so the selected-and-pressed entry
     * comes first; the empty state set matches everything, so the normal entry must be added last.
     * If add[0] is false, there is no fallback and nothing is drawn in the normal state.
     */
    private StateListDrawable buildStateBackground(boolean[] add, int corner, String[] color, int[] border, String[] borderColor) {
        StateListDrawable bg = new StateListDrawable();
        // When the view leaves a state, such as at the end of a press, the old state's drawable
        // fades out over 333 milliseconds instead of switching at once.
        bg.setExitFadeDuration(333);
        if (add[1] && add[2]) {
            // A view that is both selected and pressed shows the pressed colour and border, taken
            // from index 2.
            GradientDrawable selPressBg = buildRoundedBackground(corner, color[2], border[2], borderColor[2]);
            bg.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, selPressBg);
        }
        if (add[1]) {
            GradientDrawable selectBg = buildRoundedBackground(corner, color[1], border[1], borderColor[1]);
            bg.addState(new int[]{android.R.attr.state_selected}, selectBg);
        }
        if (add[2]) {
            GradientDrawable pressBg = buildRoundedBackground(corner, color[2], border[2], borderColor[2]);
            bg.addState(new int[]{android.R.attr.state_pressed}, pressBg);
        }
        if (add[0]) {
            GradientDrawable normalBg = buildRoundedBackground(corner, color[0], border[0], borderColor[0]);
            bg.addState(new int[]{}, normalBg);
        }
        return bg;
    }

    /**
     * Copies the row into fields by column name. Flag columns are stored as integers and become
     * true only for the value 1, so a stored 2 or -1 reads as false.
     */
    private void readValues(ContentValues values) {
        // Only a row that carries every entry in columns, including "_id", counts as a theme.
        // Otherwise nothing is read, loaded stays false, and the fields keep their Java defaults:
        // null strings, zeros and false.
        if (values.size() == columns.length) { // ok size of contentvalues and availabe columns does match!
            this.id = values.getAsLong("_id");
            this.defaultTheme = values.getAsInteger("defaultTheme");
            this.colorSchema = values.getAsString("colorSchema");
            this.statusBarIcons = values.getAsInteger("statusBarIcons");
            this.useLogo = values.getAsInteger("useLogo") == 1;
            this.logoTheme = values.getAsInteger("logoTheme");
            this.logoElevation = values.getAsInteger("logoElevation");
            this.logoColorText = values.getAsString("logoColorText");
            this.logoColorBackground = values.getAsString("logoColorBackground");
            this.logo = values.getAsLong("logo");
            this.logoAlignment = values.getAsInteger("logoAlignment");
            this.useBackground = values.getAsInteger("useBackground") == 1;
            this.backgroundColor = values.getAsString("backgroundColor");
            this.backgroundFill = values.getAsInteger("backgroundFill");
            this.background = values.getAsLong("background");
            this.backgroundLand = values.getAsLong("backgroundLand");
            this.menu = values.getAsLong("menu");
            this.toggle = values.getAsLong("toggle");
            this.colorBackground = values.getAsString("colorBackground");
            this.colorText = values.getAsString("colorText");
            this.colorBorder = values.getAsString("colorBorder");
            this.margin = values.getAsInteger("margin");
            this.padding = values.getAsInteger("padding");
            this.corner = values.getAsInteger("corner");
            this.border = values.getAsInteger("border");
            this.cornerButton = values.getAsInteger("cornerButton");
            this.cornerImage = values.getAsInteger("cornerImage");
            this.cornerImageList = values.getAsInteger("cornerImageList");
            this.colorButton = values.getAsString("colorButton");
            this.colorButtonText = values.getAsString("colorButtonText");
            this.colorButtonPressed = values.getAsString("colorButtonPressed");
            this.colorButtonPressedText = values.getAsString("colorButtonPressedText");
            this.colorButtonBorder = values.getAsString("colorButtonBorder");
            this.colorButtonBorderPressed = values.getAsString("colorButtonBorderPressed");
            this.borderButton = values.getAsInteger("borderButton");
            this.showDividerCategory = values.getAsInteger("showDividerCategory") == 1;
            this.dividerCategory = values.getAsInteger("dividerCategory");
            this.showDividerContent = values.getAsInteger("showDividerContent") == 1;
            this.dividerContent = values.getAsInteger("dividerContent");
            this.dividerElements = values.getAsInteger("dividerElements");
            this.paddingCategory = values.getAsInteger("paddingCategory");
            this.selectColorBackground = values.getAsString("selectColorBackground");
            this.selectColorText = values.getAsString("selectColorText");
            this.selectColorBorder = values.getAsString("selectColorBorder");
            this.selectBorder = values.getAsInteger("selectBorder");
            this.pressedColorBackground = values.getAsString("pressedColorBackground");
            this.pressedColorText = values.getAsString("pressedColorText");
            this.pressedColorBorder = values.getAsString("pressedColorBorder");
            this.pressedBorder = values.getAsInteger("pressedBorder");
            this.navbar = values.getAsLong("navbar");
            this.navbarColorText = values.getAsString("navbarColorText");
            this.navbarColorBackground = values.getAsString("navbarColorBackground");
            this.dialogColorText = values.getAsString("dialogColorText");
            this.dialogColorBackground = values.getAsString("dialogColorBackground");
            this.dialogColorBorder = values.getAsString("dialogColorBorder");
            this.dialogPadding = values.getAsInteger("dialogPadding");
            this.dialogCorner = values.getAsInteger("dialogCorner");
            this.dialogCornerButton = values.getAsInteger("dialogCornerButton");
            this.dialogBorder = values.getAsInteger("dialogBorder");
            this.dialogColorButton = values.getAsString("dialogColorButton");
            this.dialogColorButtonText = values.getAsString("dialogColorButtonText");
            this.dialogColorButtonPressed = values.getAsString("dialogColorButtonPressed");
            this.dialogColorButtonPressedText = values.getAsString("dialogColorButtonPressedText");
            this.dialogColorBorderButton = values.getAsString("dialogColorBorderButton");
            this.dialogColorBorderButtonPressed = values.getAsString("dialogColorBorderButtonPressed");
            this.dialogBorderButton = values.getAsInteger("dialogBorderButton");
            this.progressColor = values.getAsString("progressColor");
            this.progressColorSeek = values.getAsString("progressColorSeek");
            this.slideThemed = values.getAsInteger("slideThemed") == 1;
            this.slideColorText = values.getAsString("slideColorText");
            this.slideColorBackground = values.getAsString("slideColorBackground");
            this.slideHeight = values.getAsInteger("slideHeight");
            this.tabColorText = values.getAsString("tabColorText");
            this.tabPressedColorText = values.getAsString("tabPressedColorText");
            this.tabSelectColorText = values.getAsString("tabSelectColorText");
            this.tabColorBackground = values.getAsString("tabColorBackground");
            this.tabPressedColorBackground = values.getAsString("tabPressedColorBackground");
            this.tabSelectColorBackground = values.getAsString("tabSelectColorBackground");

            this.useAnimation = values.getAsInteger("useAnimation") == 1;
            this.animation = values.getAsInteger("animation");

            this.loaded = true;
        } else {
            this.loaded = false;
        }
    }

    /**
     * Margins can only be set through MarginLayoutParams. A view whose parent gives it other
     * layout params fails the cast; that is logged and its margins stay as they were. ListView is
     * skipped entirely, and a view with no layout params yet is left alone.
     */
    private void applyMargins(View view, int left, int top, int right, int bottom) {
        if ((view != null) && (!(view instanceof ListView))) {
            try {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                if (lp != null) lp.setMargins(left, top, right, bottom);
            } catch (ClassCastException ex) {
                Log.d("themeitem", "setMargin()", ex);
            }
        }
    }

    private void applyPaddings(View view, int left, int top, int right, int bottom) {
        if (view != null) view.setPadding(left, top, right, bottom);
    }

    /**
     * Same body as the four-side applyPaddings. applyBackgroundStyle calls this one.
     */
    private void setPaddings(View view, int left, int top, int right, int bottom) {
        if (view != null) view.setPadding(left, top, right, bottom);
    }

    /**
     * One value for all four sides.
     */
    private void applyPaddings(View view, int all) {
        applyPaddings(view, all, all, all, all);
    }

    // the theme margin is applied as padding on all sides
    public void applyDefaultMargins(View view) {
        applyPaddings(view, this.margin);
    }

    /**
     * The background goes on button and the text colours on buttonText, so the two can be separate
     * views. The flags {true,false,true} give a normal and a pressed state only, which is why the
     * empty strings at index 1 are never parsed.
     */
    public void applyButtonStyle(View button, TextView buttonText) {
        boolean[] mode = new boolean[] { true, false, true };
        String[] color = new String[] { colorButton, "", colorButtonPressed };
        int[] border = new int[] { borderButton, 0, borderButton };
        String[] borderColor = new String[] { colorButtonBorder, "", colorButtonBorderPressed };
        String[] textColor = new String[] { colorButtonText, "", colorButtonPressedText };
        // cornerButton and borderButton already hold pixel values after the constructor.
        button.setBackground(buildStateBackground(mode, cornerButton, color, border, borderColor));

        // The padding is reduced or widened around rounded corners. With contentPadding 16: corner
        // 6 gives 10 top and bottom and 16 at the sides; corner 24 gives 8 top and bottom and 24
        // at the sides; corner 16 takes the else branch and gives 0 top and bottom. A corner of 0
        // leaves 16 on all sides.
        int topBottom = this.contentPadding;
        int leftRight = this.contentPadding;
        if (cornerButton != 0) {
            if (cornerButton < contentPadding) {
                topBottom = contentPadding - cornerButton;
            } else {
                topBottom = cornerButton - contentPadding;
                leftRight = cornerButton;
            }
        }
        button.setPadding(leftRight, topBottom, leftRight, topBottom);
        buttonText.setTextColor(buildColorStateList(mode, textColor));
    }

    /**
     * Both calls switch on the same mode names. A colour literal such as "#ff112233" is accepted
     * only by applyTextColor; applyBackgroundStyle logs it as an unknown mode and returns, so only
     * the text colour changes.
     */
    public void applyStyle(View itemView, String mode) {
        applyBackgroundStyle(itemView, mode);
        applyTextColor(itemView, mode);
    }

    /**
     * size is in pixels. When visible, the divider height becomes size plus 2, and the inset
     * removes size/2 from both the top and the bottom, leaving a bar of accentColor. Size 8 gives
     * height 10, insets of 4 and 4, and a bar of 2; size 7 gives height 9, insets of 3 and 3, and
     * a bar of 3. When hidden, a transparent divider keeps the height at size, so rows keep the
     * same spacing.
     */
    public void applyDivider(ListView view, boolean visible, int size) {
        Drawable divider;
        if (visible) {
            int margin = size / 2;
            size += 2;
            GradientDrawable dividerShape = new GradientDrawable();
            dividerShape.setColor(accentColor);
            dividerShape.setShape(GradientDrawable.RECTANGLE);
            divider = new InsetDrawable(dividerShape, 0, margin, 0, margin);
        } else {
            divider = new ColorDrawable(Color.TRANSPARENT);
        }

        view.setDivider(divider);
        view.setDividerHeight(size);
    }

    /**
     * Fills three-entry arrays (normal, selected, pressed) for the chosen mode, then sets the
     * simplest background that fits. A state the mode does not set keeps the translucent defaults
     * below, which only matter if that state is added. A null view is ignored, and an unknown mode
     * is logged and changes nothing.
     */
    public void applyBackgroundStyle(View itemView, String mode) {
        if (itemView != null) {
            boolean[] stateBg = new boolean[] { true, false, false };
            String[] color = new String[] { "#22010101", "#22010101", "#22010101" };
            int[] size = new int[] { 0, 0, 0 };
            String[] borderColor = new String[] { "#44888888", "#44888888", "#44888888" };
            int margin, padding, corner;
            // Every case either sets corner, margin and padding or returns, which Java requires
            // before they are read below. Only "select" enables the selected state; "button" and
            // "dialogButton" enable pressed; the other modes have a normal state only.
            switch (mode) {
                case "button":
                    stateBg[2] = true;
                    corner = this.cornerButton;
                    size[0] = this.borderButton;
                    size[2] = this.borderButton;
                    color[0] = this.colorButton;
                    color[2] = this.colorButtonPressed;
                    borderColor[0] = this.colorButtonBorder;
                    borderColor[2] = this.colorButtonBorderPressed;
                    margin = 0;
                    padding = 0;
                    break;
                case "select":
                    stateBg[1] = true;
                    stateBg[2] = true;
                    corner = this.corner;
                    size[0] = this.border;
                    size[1] = this.selectBorder;
                    size[2] = this.pressedBorder;
                    color[0] = this.colorBackground;
                    color[1] = this.selectColorBackground;
                    color[2] = this.pressedColorBackground;
                    borderColor[0] = this.colorBorder;
                    borderColor[1] = this.selectColorBorder;
                    borderColor[2] = this.pressedColorBorder;
                    margin = this.margin;
                    padding = this.padding;
                    break;
                case "dialog":
                    corner = this.dialogCorner;
                    size[0] = this.dialogBorder;
                    color[0] = this.dialogColorBackground;
                    borderColor[0] = this.dialogColorBorder;
                    margin = 0;
                    padding = this.dialogPadding;
                    break;
                case "dialogButton":
                    stateBg[2] = true;
                    corner = this.dialogCornerButton;
                    size[0] = this.dialogBorderButton;
                    size[2] = this.dialogBorderButton;
                    color[0] = this.dialogColorButton;
                    color[2] = this.dialogColorButtonPressed;
                    borderColor[0] = this.dialogColorBorderButton;
                    borderColor[2] = this.dialogColorBorderButtonPressed;
                    margin = 0;
                    padding = 0;
                    break;
                case "theme":
                    corner = this.corner;
                    size[0] = this.border;
                    color[0] = this.colorBackground;
                    borderColor[0] = this.colorBorder;
                    margin = this.margin;
                    padding = this.padding;
                    break;
                case "slide":
                    if (slideThemed) {
                        corner = this.corner;
                        size[0] = this.border;
                        color[0] = this.colorBackground;
                        borderColor[0] = this.colorBorder;
                        margin = this.margin;
                        padding = this.padding;
                    } else {
                        color[0] = this.slideColorBackground;
                        corner = 0;
                        margin = 0;
                        padding = 0;
                    }
                    break;
                default:
                    Log.e("themeitem", "setBackground: wrong type (" + mode + ")");
                    return;
            }

            // Padding is applied only when positive and is never applied to a Button, so buttons
            // keep their existing padding. Margins are always set, so modes with margin 0 clear
            // any margin the view had.
            if (padding > 0) if (!(itemView instanceof Button)) setPaddings(itemView, padding, padding, padding, padding);
            applyMargins(itemView, margin, margin, margin, margin);

            // Any selected or pressed entry needs a StateListDrawable. Otherwise a square,
            // borderless background is set as a plain colour, and one with a corner or border gets
            // a single GradientDrawable. For example, "dialog" with dialogCorner 0 and
            // dialogBorder 0 ends in setBackgroundColor.
            if ((stateBg[1] != false) || (stateBg[2] != false)) {
                itemView.setBackground(buildStateBackground(stateBg, corner, color, size, borderColor));
            } else {
                if ((corner == 0) && (size[0] == 0)) itemView.setBackgroundColor(AppUtils.parseColor(color[0]));
                else itemView.setBackground(buildRoundedBackground(corner, color[0], size[0], borderColor[0]));
            }
        }
    }

    /**
     * A mode starting with "#" is used directly as the normal text colour. Otherwise the same mode
     * names as applyBackgroundStyle pick the colours. Every preset mode that enables a selected or
     * pressed state overwrites that entry first, so the initial values at indexes 1 and 2 are
     * never used.
     */
    public void applyTextColor(View view, String mode) {
        boolean[] stateBg = new boolean[] { true, false, false };
        String[] color = new String[] { this.colorText, "#ff000000", "#ff000000" };
        if (mode.startsWith("#")) {
            color[0] = mode;
        } else {
            switch (mode) {
                case "button":
                    stateBg[2] = true;
                    color[0] = this.colorButtonText;
                    color[2] = this.colorButtonPressedText;
                    break;
                case "select":
                    stateBg[1] = true;
                    stateBg[2] = true;
                    color[0] = this.colorText;
                    color[1] = this.selectColorText;
                    color[2] = this.pressedColorText;
                    break;
                case "dialog":
                    color[0] = this.dialogColorText;
                    break;
                case "dialogButton":
                    stateBg[2] = true;
                    color[0] = this.dialogColorButtonText;
                    color[2] = this.dialogColorButtonPressedText;
                    break;
                case "theme":
                    color[0] = this.colorText;
                    break;
                case "slide":
                    if (slideThemed) color[0] = this.colorText;
                    else color[0] = this.slideColorText;
                    break;
                default:
                    Log.e("themeitem", "setBackground: wrong type (" + mode + ")");
                    return;
            }
        }

        // Only TextView and its subclasses, Button among them, receive a colour. Other views and
        // null are skipped, but an unknown mode has already been logged by then.
        if (view != null) {
            if (view instanceof TextView) {
                if ((stateBg[1] != false) || (stateBg[2] != false)) {
                    ((TextView) view).setTextColor(buildColorStateList(stateBg, color));
                } else
                    ((TextView) view).setTextColor(AppUtils.parseColor(color[0]));
            }
        }
    }

    /**
     * Maps an icon code to a drawable resource, choosing the white or black variant by mode.
     * Several codes share one drawable, code 398 gives the same drawable in every mode, and a code
     * with no case returns 0.
     */
    public int getIconResource(int mode, int icon) {
        int id = 0;
        //mode 1 = white icon, any other mode = black icon
        switch (icon) {
            case 310:
            case 399:
                id = mode == 1 ? R.drawable.ic_white_hamburger : R.drawable.ic_black_hamburger;
                break;
            case 302:
                id = mode == 1 ? R.drawable.ic_white_settings : R.drawable.ic_black_settings;
                break;
            case 306:
                id = mode == 1 ? R.drawable.ic_white_sync : R.drawable.ic_black_sync;
                break;
            case 307:
                id = mode == 1 ? R.drawable.ic_white_search : R.drawable.ic_black_search;
                break;
            case 308:
                id = mode == 1 ? R.drawable.ic_white_history : R.drawable.ic_black_history;
                break;
            case 309:
                id = mode == 1 ? R.drawable.ic_white_share : R.drawable.ic_black_share;
                break;
            case 305:
                id = mode == 1 ? R.drawable.ic_white_more_vert : R.drawable.ic_black_more_vert;
                break;
            case 398:
                id = R.drawable.ic_notification;
                break;
            case 395:
                id = mode == 1 ? R.drawable.ic_white_play : R.drawable.ic_black_play;
                break;
            case 397:
                id = mode == 1 ? R.drawable.ic_white_stop : R.drawable.ic_black_stop;
                break;
            case 396:
                id = mode == 1 ? R.drawable.ic_white_pause : R.drawable.ic_black_pause;
                break;
            case 454:
                id = mode == 1 ? R.drawable.ic_white_gallerie : R.drawable.ic_black_gallerie;
                break;
            case 452:
                id = mode == 1 ? R.drawable.ic_white_video : R.drawable.ic_black_video;
                break;
            case 451:
                id = mode == 1 ? R.drawable.ic_white_audio : R.drawable.ic_black_audio;
                break;
            case 450:
                id = mode == 1 ? R.drawable.ic_white_multi : R.drawable.ic_black_multi;
                break;
            case 461:
                id = mode == 1 ? R.drawable.ic_white_google_plus : R.drawable.ic_black_google_plus;
                break;
            case 460:
                id = mode == 1 ? R.drawable.ic_white_facebook : R.drawable.ic_black_facebook;
                break;
            case 462:
                id = mode == 1 ? R.drawable.ic_white_instagram : R.drawable.ic_black_instagram;
                break;
            case 463:
                id = mode == 1 ? R.drawable.ic_white_linkedin : R.drawable.ic_black_linkedin;
                break;
            case 464:
                id = mode == 1 ? R.drawable.ic_white_snapchat : R.drawable.ic_black_snapchat;
                break;
            case 465:
                id = mode == 1 ? R.drawable.ic_white_tumblr : R.drawable.ic_black_tumblr;
                break;
            case 466:
                id = mode == 1 ? R.drawable.ic_white_twitter : R.drawable.ic_black_twitter;
                break;
            case 467:
                id = mode == 1 ? R.drawable.ic_white_vk : R.drawable.ic_black_vk;
                break;
            case 468:
                id = mode == 1 ? R.drawable.ic_white_xing : R.drawable.ic_black_xing;
                break;
            case 453:
            case 469:
            case 485:
                id = mode == 1 ? R.drawable.ic_white_youtube : R.drawable.ic_black_youtube;
                break;
            case 471:
            case 472:
                id = mode == 1 ? R.drawable.ic_white_paypal : R.drawable.ic_black_paypal;
                break;
            case 479:
                id = mode == 1 ? R.drawable.ic_white_email : R.drawable.ic_black_email;
                break;
            case 480:
                id = mode == 1 ? R.drawable.ic_white_content : R.drawable.ic_black_content;
                break;
            case 481:
                id = mode == 1 ? R.drawable.ic_white_web : R.drawable.ic_black_web;
                break;
            case 482:
            case 487:
                id = mode == 1 ? R.drawable.ic_white_file : R.drawable.ic_black_file;
                break;
            case 483:
            case 488:
                id = mode == 1 ? R.drawable.ic_white_pdf : R.drawable.ic_black_pdf;
                break;
            case 484:
            case 489:
                id = mode == 1 ? R.drawable.ic_white_image : R.drawable.ic_black_image;
                break;
            case 486:
                id = mode == 1 ? R.drawable.ic_white_dialog : R.drawable.ic_black_dialog;
                break;
        }
        return id;
    }

    /**
     * Returns the theme's menu field for 305, its toggle field for 399, and 0 for any other code.
     * For 398 the value comes from the app-wide AppConfig.appData rather than from this theme row.
     */
    public long getMenuValue(int icon) {
        long value = 0L;
        switch (icon) {
            case 305:
                value = this.menu;
                break;
            case 398:
                value = AppConfig.appData.notify;
                break;
            case 399:
                value = this.toggle;
                break;
        }
        return value;
    }
}
