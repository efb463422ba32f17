/*
 * Turns a content item's elements into rows of a detail list: titles, text blocks, bullet lists,
 * player tiles, images, buttons, dividers and checkboxes. filterItems copies the given elements
 * into the adapter's own list. Along the way it drops or rewrites some according to the app's
 * enabled options and resolves link elements through LinksModel. getItemViewType maps each element
 * type code to one of nine layouts. getView builds a row for that layout through an
 * ElementViewHolder once and then reuses it, calling bind for the current element. All clickable
 * views share the one listener given to the constructor, and buttons, images and player buttons
 * carry their element as tag so the listener can tell which was tapped.
 */
package de.mivalin.bewussttv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.control.PlayerController;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.theme.ElementItem;
import de.mivalin.bewussttv.theme.GalleryModel;
import de.mivalin.bewussttv.theme.LinksModel;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.ui.ImageSize;
import de.mivalin.bewussttv.views.ResizableImageView;

import java.util.ArrayList;
import java.util.List;

public final class ElementAdapter extends BaseAdapter {

	/**
	 * The adapter's own filtered list; the caller's list is not kept, but the element objects are
	 * shared and filterItems may change their fields.
	 */
	private List<ElementItem> items;
	private PlayerController playerController;
	private View.OnClickListener clickListener;
	/**
	 * Handed to resizable images so they can size themselves against it; its context is also used
	 * for the first filtering in the constructor.
	 */
	private View parentView;

	public ElementAdapter(View.OnClickListener listener, View parentView, PlayerController playerController, List<ElementItem> items) {
		clickListener = listener;
		this.parentView = parentView;
		this.items = new ArrayList<>();
		this.playerController = playerController;
		filterItems(parentView.getContext(), items);
	}

	/**
	 * Clears and refills items, and a null list leaves the adapter empty. Types without a case
	 * here are kept unchanged. Because elements are changed in place, filtering the same objects
	 * again sees the rewritten values: a resolved link element then falls into its new type's
	 * case.
	 */
	public void filterItems(Context context, List<ElementItem> elements) {
		this.items.clear();
		if (elements != null) {
			AppItem appData = AppConfig.appData;
			for (ElementItem item : elements) {
				boolean addItem = true;
				switch (item.type) {
					// Example: with option C off and option Y on, a 451 element is kept only if it
					// can play YouTube, even when it can play audio.
					case 450:
					case 451:
					case 452:
					case 453:
						// player elements are only shown when the app enables the matching option
						if ( appData.hasOptionC() && (item.canPlayAudio() || item.canPlayVideo()) )
							addItem = true;
						else
							addItem = ( appData.hasOptionY() && item.canPlayYoutube() );
						break;
					// Kept only with option G; an element whose image is 0 takes the gallery's
					// image so the player tile has a picture.
					case 454:
						addItem = appData.hasOptionG();
						if (item.image == 0L)
							// fall back to the gallery's image
							item.image = GalleryModel.getImageId(context, item.gallery);
						break;
					case 471:
					case 472:
						addItem = appData.hasOptionP();
						// Only 471 gets a default title when empty and a url built from its
						// account; 472 is kept or dropped on option P without changes.
						if (item.type == 471) {
							if (item.title.isEmpty())
								item.title = "PayPal Me";
							item.url = "https://paypal.me/" + item.account;
						}
						break;
					// The element takes over the resolved link's type and fields and is always
					// kept, as addItem stays true; the new type is not checked against the options
					// above in this pass.
					case 478:
						LinksModel linkModel = new LinksModel(context, item.link);
						item.type = linkModel.type;
						item.title = linkModel.title;
						item.contentId = linkModel.content;
						item.contents = linkModel.dialog;
						item.url = linkModel.web;
						item.account = linkModel.account;
						item.email = linkModel.email;
						item.subject = linkModel.subject;
						break;
				}
				if (addItem)
					this.items.add(item);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		// Values must stay within 0 to 8 to match getViewTypeCount. Example: 455 gives 5, the
		// image layout; 491, 492 and unknown codes give 0, an empty view.
		switch (items.get(position).type) {
			case 400:
			case 401:
			case 402:
				return 1;
			case 411:
			case 412:
			case 413:
				return 2;
			case 420:
				return 3;
			case 450:
			case 451:
			case 452:
			case 453:
			case 454:
				return 4;
			case 455:
				return 5;
			case 460:
			case 461:
			case 462:
			case 463:
			case 464:
			case 465:
			case 466:
			case 467:
			case 468:
			case 469:
			case 471:
			case 472:
			case 479:
			case 480:
			case 481:
			case 482:
			case 483:
			case 484:
			case 485:
			case 486:
			case 487:
			case 488:
			case 489:
				return 6;
			case 490:
				return 7;
			case 491:
			case 492:
				return 0;
			case 499:
				return 8;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ElementItem element = (ElementItem) getItem(position);
		// The list only hands back views of the same type, so a recycled holder has the child
		// fields that bind uses for this element.
		int viewType = getItemViewType(position);
		ElementViewHolder holder;
		if (convertView == null) {
			holder = new ElementViewHolder();
			convertView = holder.createView(context, viewType, clickListener);
		} else {
			holder = (ElementViewHolder) convertView.getTag();
		}
		// Runs for new and recycled rows alike, so every visible value is reset from the element.
		holder.bind(element);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Equals the number of distinct values getItemViewType returns (0 to 8); a smaller count
		// would make the higher types fall outside the list's recycling slots.
		return 9;
	}

	/**
	 * Not static, because it reads parentView and playerController from the adapter. Only the fields
	 * of the layout built in createView are set; the rest stay null, which is why the setters
	 * check for null views.
	 */
	private class ElementViewHolder {
		private TextView title;
		private TextView text;
		private LinearLayout list;
		private LinearLayout button;
		private TextView buttonText;
		private ImageView buttonImage;
		private ResizableImageView image;
		private TextView sign;
		private ResizableImageView playerImage;
		private LinearLayout playerOverlay;
		private ImageButton videoButton;
		private ImageButton audioButton;
		private ImageButton youtubeButton;
		private ImageButton galleryButton;
		private CheckedTextView checkbox;

		/**
		 * contents must not be null. Empty contents or a parse failure hide the view, and a
		 * failure is logged with the contents. Old rows are removed only after the parse succeeds,
		 * and the view is shown again, as a recycled row may have been hidden for an earlier item.
		 */
		private void setBulletList(LinearLayout view, String contents, int fontSize, int fontStyle) {
			if (view != null) {
				if ( !contents.isEmpty() ) {
					try {
						org.json.JSONArray contentList = new org.json.JSONArray(contents);
						ThemeItem themeSettings = AppConfig.settings;
						view.removeAllViews();
						view.setVisibility(View.VISIBLE);
						for (int i=0; i < contentList.length(); i++) {
							// Each array entry becomes its own horizontal row: a bullet text and
							// the entry text, both at the same pixel size and style.
							LinearLayout layout = new LinearLayout(list.getContext());
							layout.setOrientation(LinearLayout.HORIZONTAL);
							TextView bullet = new TextView(list.getContext());
							bullet.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
							bullet.setTypeface(null, fontStyle);
							// The two-argument fromHtml exists only from API 24 (N), so older
							// devices use the one-argument form.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								bullet.setText( Html.fromHtml("&#8226; ") );
							} else {
								bullet.setText( Html.fromHtml("&#8226; ", Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM) );
							}
							TextView textView = new TextView(list.getContext());
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
							textView.setTypeface(null, fontStyle);
							textView.setText( contentList.getString(i) );
							layout.addView(bullet);
							layout.addView(textView);
							themeSettings.applyTextColor(bullet, "theme");
							themeSettings.applyTextColor(textView, "theme");
							view.addView(layout);
						}
					} catch (Exception e) {
						view.setVisibility(View.GONE);
						Log.e("ElementAdapter", "setText(" + contents + ")", e);
					}
				} else {
					view.setVisibility( View.GONE );
				}
			}
		}

		/**
		 * text must not be null. Empty text hides the view; otherwise text, pixel size and style
		 * are set and the view is shown again, as a recycled row may have been hidden before.
		 */
		private void setStyledText(TextView view, String text, int fontSize, int fontStyle) {
			if (view != null) {
				if ( !text.isEmpty() ) {
					view.setText( text );
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					view.setTypeface(null, fontStyle);
					view.setVisibility( View.VISIBLE );
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Only for layout 6, where button, buttonText and buttonImage are set. The element goes
		 * into the button's tag for the click listener. The icon loads from the theme's menu value
		 * for the element type together with the theme's icon resource for that type.
		 */
		private void bindButton(ElementItem item) {
			buttonText.setText( item.title );
			button.setTag( item );
			ThemeItem themeSettings = AppConfig.settings;
			long imageId = themeSettings.getMenuValue( item.type );
			int imageRes = themeSettings.getIconResource( themeSettings.defaultTheme, item.type );
			new ImageLoaderTask(buttonImage, imageId, imageRes);
		}

		@SuppressLint("RtlHardcoded")
		private void bindImage(ElementItem item) {
			setStyledText(title, item.title, AppConfig.settings.detailTitleSize, Typeface.NORMAL);
			image.setAlignment(item.position);
			image.setPercent(item.size);
			image.setParentView(parentView);
			image.setTag(item);
			new ImageLoaderTask(image, item.image, true);
			setStyledText(sign, item.sign, AppConfig.settings.detailContentSmallSize, Typeface.NORMAL);
			// align the caption like the image
			if (item.position == 0)
				sign.setGravity(Gravity.LEFT);
			else if (item.position == 2)
				sign.setGravity(Gravity.RIGHT);
			else
				sign.setGravity(Gravity.CENTER);
		}

		private void bindPlayer(ElementItem item) {
			setStyledText(title, item.title, AppConfig.settings.detailTitleSize, Typeface.NORMAL);
			// Ids above 0 load the element's own image; otherwise the built-in player drawable is
			// passed as well.
			if (item.image > 0L) {
				new ImageLoaderTask(playerImage, item.image, true);
			} else {
				new ImageLoaderTask(playerImage, item.image, R.drawable.player, null, 0, true);
			}
			playerImage.setParentView(parentView);
			videoButton.setTag(item);
			audioButton.setTag(item);
			youtubeButton.setTag(item);
			galleryButton.setTag(item);
			// True only while the controller is active on this element's id. Each button then
			// hides if the playing type matches it: video for live, audio for stream, YouTube for
			// vod, gallery for download. Example: element 7 playing as live hides only its video
			// button.
			boolean activeState = ( playerController.isActive() && playerController.getMediaId() == item.id );
			AppUtils.setVisible(videoButton, item.canPlayVideo() && ( !activeState || !playerController.isLiveType() ));
			AppUtils.setVisible(audioButton, item.canPlayAudio() && ( !activeState || !playerController.isStreamType() ));
			AppUtils.setVisible(youtubeButton, item.canPlayYoutube() && ( !activeState || !playerController.isVodType() ));
			AppUtils.setVisible(galleryButton, item.canShowGallery() && ( !activeState || !playerController.isDownloadType() ));
		}

		/**
		 * Inflates the layout for viewType and stores just the child views that layout has. It
		 * wires clickable children to listener and applies theme colours once. The holder goes
		 * into the returned view's tag, which getView reads back on recycling. Each type from 0 to
		 * 8 assigns a view; any other value returns null.
		 */
		public View createView(Context context, int viewType, View.OnClickListener listener) {
			View view = null;
			ThemeItem themeSettings = AppConfig.settings;
			switch (viewType) {
				case 0:
					// 491, 492 and unlisted types have no layout of their own: an empty row.
					view = new View(context);
					break;
				case 1:
					view = View.inflate(context, R.layout.list_item_title, null);
					title = (TextView) view.findViewById(R.id.element_title);
					themeSettings.applyTextColor(title, "theme");
					break;
				case 2:
					view = View.inflate(context, R.layout.list_item_text, null);
					title = (TextView) view.findViewById(R.id.element_title);
					text = (TextView) view.findViewById(R.id.element_text);
					themeSettings.applyTextColor(title, "theme");
					themeSettings.applyTextColor(text, "theme");
					break;
				case 3:
					view = View.inflate(context, R.layout.list_item_list, null);
					title = (TextView) view.findViewById(R.id.element_title);
					list = (LinearLayout) view.findViewById(R.id.element_list);
					themeSettings.applyTextColor(title, "theme");
					break;
				case 4:
					view = View.inflate(context, R.layout.list_item_player, null);
					title = (TextView) view.findViewById(R.id.element_title);
					playerImage = (ResizableImageView) view.findViewById(R.id.element_player_image);
					playerOverlay = (LinearLayout) view.findViewById(R.id.element_player_overlay);
					videoButton = (ImageButton) view.findViewById(R.id.element_player_overlay_video);
					audioButton = (ImageButton) view.findViewById(R.id.element_player_overlay_audio);
					youtubeButton = (ImageButton) view.findViewById(R.id.element_player_overlay_youtube);
					galleryButton = (ImageButton) view.findViewById(R.id.element_player_overlay_gallery);
					videoButton.setClickable(true);
					videoButton.setOnClickListener(listener);
					audioButton.setClickable(true);
					audioButton.setOnClickListener(listener);
					youtubeButton.setClickable(true);
					youtubeButton.setOnClickListener(listener);
					galleryButton.setClickable(true);
					galleryButton.setOnClickListener(listener);
					// A default theme of 1 uses the overlay colour; any other value uses the light
					// overlay colour.
					int colorResource = (themeSettings.defaultTheme == 1)
							? R.color.colorOverlay
							: R.color.colorOverlayLight;
					playerOverlay.setBackgroundColor(ContextCompat.getColor(context, colorResource));
					themeSettings.applyTextColor(title, "theme");
					// The four overlay icons do not depend on the element, so they load once per
					// inflated row at button size: 452 video, 451 audio, 453 YouTube, 454 gallery.
					ImageSize size = new ImageSize(context.getResources().getDimensionPixelSize(R.dimen.button_size));
					new ImageLoaderTask(videoButton,
							themeSettings.getMenuValue(452),
							themeSettings.getIconResource(themeSettings.defaultTheme, 452),
							size,
							0);
					new ImageLoaderTask(audioButton,
							themeSettings.getMenuValue(451),
							themeSettings.getIconResource(themeSettings.defaultTheme, 451),
							size,
							0);
					new ImageLoaderTask(youtubeButton,
							themeSettings.getMenuValue(453),
							themeSettings.getIconResource(themeSettings.defaultTheme, 453),
							size,
							0);
					new ImageLoaderTask(galleryButton,
							themeSettings.getMenuValue(454),
							themeSettings.getIconResource(themeSettings.defaultTheme, 454),
							size,
							0);
					break;
				case 5:
					view = View.inflate(context, R.layout.list_item_image, null);
					title = (TextView) view.findViewById(R.id.element_title);
					image = (ResizableImageView) view.findViewById(R.id.element_image);
					sign = (TextView) view.findViewById(R.id.element_sign);
					image.setClickable(true);
					image.setOnClickListener(listener);
					themeSettings.applyTextColor(title, "theme");
					themeSettings.applyTextColor(sign, "theme");
					break;
				case 6:
					view = View.inflate(context, R.layout.list_item_button, null);
					button = (LinearLayout) view.findViewById(R.id.element_button);
					buttonText = (TextView) view.findViewById(R.id.element_button_text);
					buttonImage = (ImageView) view.findViewById(R.id.element_button_image);
					button.setClickable(true);
					button.setOnClickListener(listener);
					themeSettings.applyButtonStyle(button, buttonText);
					break;
				case 7:
					view = View.inflate(context, R.layout.list_item_divider, null);
					break;
				case 8:
					view = View.inflate(context, R.layout.list_item_checkbox, null);
					checkbox = (CheckedTextView) view.findViewById(R.id.element_checkbox);
					checkbox.setClickable(true);
					checkbox.setOnClickListener(listener);
					themeSettings.applyTextColor(checkbox, "theme");
					break;
			}
			if (view != null)
				view.setTag(this);
			return view;
		}

		/**
		 * Switches on the element type, not the layout type. 490, 491, 492, 499 and unlisted codes
		 * bind nothing, so a divider stays as inflated and a checkbox is not filled from the
		 * element.
		 */
		void bind(ElementItem item) {
			ThemeItem themeSettings = AppConfig.settings;
			switch (item.type) {
				case 400:
					setStyledText(title, item.title, themeSettings.detailTitleMainSize, Typeface.BOLD);
					break;
				case 401:
					setStyledText(title, item.title, themeSettings.detailTitleSize, Typeface.NORMAL);
					break;
				case 402:
					setStyledText(title, item.title, themeSettings.detailTitleSize, Typeface.BOLD);
					break;
				// 411 to 413 differ only in styling: 412 shows title and text in bold, and 413
				// uses the small content size for its text.
				case 411:
					setStyledText(title, item.title, themeSettings.detailTitleSize, Typeface.NORMAL);
					setStyledText(text, item.contents, themeSettings.detailContentSize, Typeface.NORMAL);
					break;
				case 412:
					setStyledText(title, item.title, themeSettings.detailTitleSize, Typeface.BOLD);
					setStyledText(text, item.contents, themeSettings.detailContentSize, Typeface.BOLD);
					break;
				case 413:
					setStyledText(title, item.title, themeSettings.detailTitleSize, Typeface.NORMAL);
					setStyledText(text, item.contents, themeSettings.detailContentSmallSize, Typeface.NORMAL);
					break;
				case 420:
					setStyledText(title, item.title, themeSettings.detailTitleSize, Typeface.NORMAL);
					// item.list must hold a JSON array of strings, and each string becomes one
					// bullet row.
					setBulletList(list, item.list, themeSettings.detailContentSize, Typeface.NORMAL);
					break;
				case 450:
				case 451:
				case 452:
				case 453:
				case 454:
					bindPlayer(item);
					break;
				case 455:
					bindImage(item);
					break;
				case 460:
				case 461:
				case 462:
				case 463:
				case 464:
				case 465:
				case 466:
				case 467:
				case 468:
				case 469:
				case 471:
				case 472:
				case 479:
				case 480:
				case 481:
				case 482:
				case 483:
				case 484:
				case 485:
				case 486:
				case 487:
				case 488:
				case 489:
					bindButton(item);
					break;
			}
		}
	}

}
