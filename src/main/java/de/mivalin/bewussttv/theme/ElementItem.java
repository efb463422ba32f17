/*
 * Holds one row of the "element" table, read from a ContentValues row or built directly through
 * convenience constructors, and answers which media the element can present. The four shorter
 * constructors delegate to the twelve-argument one, which resets every field and then sets the
 * given ones, so col, delay, url and the other unlisted fields keep their reset values. The can*
 * checks combine the element's type code, a non-empty media value and a single-letter option of
 * AppConfig.appData, which must be loaded first.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;

import de.mivalin.bewussttv.app.AppConfig;

public class ElementItem extends Model
{
	// Model data
	protected static String logTag = "elementItem";
	public static String tableName = "element";
	public static String[] columns = {
		"_id", "app", "content", "active", "sort", "col", "type", "title", "delay", "size", "position", "sign",
		"contentId", "contents", "account", "image", "audio", "video", "url", "youtube", "file", "gallery", "list",
		"link", "email", "subject"
	};
	public static String[] columnTypes = {
		"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
		"TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''"
	};

	// Model values
	public int type;
	public String title;
	public int size;
	public int position;
	public String sign;
	public long contentId;
	public String contents;
	public String account;
	public long image;
	public String audio;
	public String video;
	public String url;
	public String youtube;
	public long file;
	public long gallery;
	public String list;
	public long link;
	public String email;
	public String subject;
	/**
	 * True after a complete row or any constructor with explicit values; false after a rejected
	 * row.
	 */
	public boolean loaded;

	// Local values
	private int col;
	private int delay;


	public ElementItem(long id, int type, String title)
	{
		// Supplies size 100 and empty or zero values for the rest; e.g. (5, 1, "x") yields
		// contents "", image 0, sign "", position 0, size 100 and gallery 0.
		this(id, type, title, "", 0, "", 0, 100, "", "", "", 0);
	}

	public ElementItem(long id, int type, String title, long image, String sign, int position, int size)
	{
		this(id, type, title, "", image, sign, position, size, "", "", "", 0);
	}

	public ElementItem(long id, int type, String title, long image, String audio, String video, String youtube)
	{
		this(id, type, title, "", image, "", 0, 100, audio, video, youtube, 0);
	}

	public ElementItem(long id, int type, String title, String contents)
	{
		this(id, type, title, contents, 0, "", 0, 100, "", "", "", 0);
	}

	public ElementItem(long id, int type, String title, String contents, long image, String sign, int position,
	                   int size, String audio, String video, String youtube, long gallery)
	{
		this.resetFields();

		this.id = id;
		this.type = type;
		this.title = title;
		this.contents = contents;
		this.image = image;
		this.sign = sign;
		this.position = position;
		this.size = size;
		this.audio = audio;
		this.video = video;
		this.youtube = youtube;
		this.gallery = gallery;

		this.loaded = true;
	}

	/**
	 * Unlike the other constructors this one does not reset first, so a complete row sets every
	 * field and any other row falls through to resetFields.
	 */
	public ElementItem(ContentValues values)
	{
		this.fillFromValues(values);
	}

	/**
	 * Fill values
	 */
	private void fillFromValues(ContentValues values)
	{
		// Only a row with all 26 columns is read; app, content, active and sort are in the row but
		// not kept.
		if (values.size() == ElementItem.columns.length)
		{
			this.id = values.getAsLong("_id");
			this.col = values.getAsInteger("col");
			this.type = values.getAsInteger("type");
			this.title = values.getAsString("title");
			this.delay = values.getAsInteger("delay");
			this.size = values.getAsInteger("size");
			this.position = values.getAsInteger("position");
			this.sign = values.getAsString("sign");
			this.contentId = values.getAsLong("contentId");
			this.contents = values.getAsString("contents");
			this.account = values.getAsString("account");
			this.image = values.getAsLong("image");
			this.audio = values.getAsString("audio");
			this.video = values.getAsString("video");
			this.url = values.getAsString("url");
			this.youtube = values.getAsString("youtube");
			this.file = values.getAsLong("file");
			this.gallery = values.getAsLong("gallery");
			this.list = values.getAsString("list");
			this.link = values.getAsLong("link");
			this.email = values.getAsString("email");
			this.subject = values.getAsString("subject");

			this.loaded = true;
		}
		else
		{
			this.resetFields();
		}
	}

	/**
	 * Reset variables
	 */
	private void resetFields()
	{
		this.id = 0;
		this.col = 0;
		this.type = 0;
		this.title = "";
		this.delay = 0;
		this.size = 0;
		this.position = 0;
		this.sign = "";
		this.contentId = 0;
		this.contents = "";
		this.account = "";
		this.image = 0;
		this.audio = "";
		this.video = "";
		this.url = "";
		this.youtube = "";
		this.file = 0;
		this.gallery = 0;
		this.list = "";
		this.link = 0;
		this.email = "";
		this.subject = "";
		this.loaded = false;
	}

	/**
	 * @return whether a video can be played
	 */
	public boolean canPlayVideo()
	{
		// Needs type 450 or 452, a non-empty video and option "l"; e.g. type 451 with a video
		// returns false.
		return (
			!this.video.isEmpty() &&
				(this.type == 450 || this.type == 452) &&
				AppConfig.appData.hasOptionL()
		);
	}

	/**
	 * @return whether an audio can be played
	 */
	public boolean canPlayAudio()
	{
		// Same rule as canPlayVideo, with type 450 or 451 and the audio value instead.
		return (
			!this.audio.isEmpty() &&
				(this.type == 450 || this.type == 451) &&
				AppConfig.appData.hasOptionL()
		);
	}

	/**
	 * @return whether a youtube video can be opened
	 */
	public boolean canPlayYoutube()
	{
		// Type 450 is tried first and type 453 second, so the result is true for either type when
		// youtube is non-empty and option "y" is set.
		boolean result = (
			!this.youtube.isEmpty() && (this.type == 450) && AppConfig.appData.hasOptionY()
		);

		if (!result)
		{
			result = (
				!this.youtube.isEmpty() && (this.type == 453) && AppConfig.appData.hasOptionY()
			);
		}

		return result;
	}

	/**
	 * @return whether a gallery can be shown
	 */
	public boolean canShowGallery()
	{
		// Needs a positive gallery id, type 454 and option "g"; a gallery of 0 always returns
		// false.
		return (this.gallery > 0 && this.type == 454 && AppConfig.appData.hasOptionG());
	}
}
