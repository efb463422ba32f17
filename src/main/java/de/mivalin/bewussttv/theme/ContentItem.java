/*
 * Holds one row of the "content" table, read from a ContentValues row or loaded by id through
 * StreamDatabase, and builds its "created" caption. Both constructors reset fields first; an
 * incomplete row resets again and leaves loaded false. getCreatedText looks up the row's author in
 * a user list cached in static fields, shared by all instances and reloaded from the database when
 * the app's sync state moves past the last load.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.ui.AppUtils;

import java.util.List;

public final class ContentItem extends Model
{
	// Model data
	protected static String logTag = "contentItem";
	public static String tableName = "content";
	public static String[] columns = {
		"_id", "app", "active", "visible", "autoCat", "start", "stop", "ownCreated", "type", "teaserTitle", "title",
		"teaser", "size", "position", "sign", "contents", "audio", "video", "youtube", "gallery", "author",
		"showAuthor", "tags", "image"
	};
	public static String[] columnTypes = {
		"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''",
		"TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0"
	};

	// Model values
	public int ownCreated;
	public int type;
	public String teaserTitle;
	public String title;
	public String teaser;
	public long image;
	public int size;
	public int position;
	public String sign;
	public String contents;
	public String audio;
	public String video;
	public String youtube;
	public long gallery;
	/**
	 * True only after a complete row was read.
	 */
	public boolean loaded;

	// Local values
	private long authorId;
	private boolean showAuthor;
	private String tags;

	// Static content values
	private static List<UserModel> cachedUsers = null;
	/**
	 * Time of the last user load; the starting 0 forces a load on the first call whenever
	 * AppConfig.syncState is above 0.
	 */
	private static int usersVersion = 0;


	public ContentItem(ContentValues values)
	{
		this.resetFields();
		this.fillFromValues(values);
	}

	public ContentItem(Context context, long contentId)
	{
		this.resetFields();

		StreamDatabase db = new StreamDatabase(context);
		this.fillFromValues(db.getRowById(ContentItem.tableName, ContentItem.columns, contentId));
	}

	/**
	 * get user object from list, reloading the cached list when it is outdated
	 *
	 * @param userId
	 * @return the user or null
	 */
	private static UserModel getUser(Context context, long userId)
	{
		// Reloads when the sync state is newer than the last load; the load time comes from
		// AppUtils.getTimestamp, so e.g. a list loaded at 1000 is reused until syncState exceeds
		// 1000.
		if (ContentItem.usersVersion < AppConfig.syncState)
		{
			Log.d(ContentItem.logTag, "getUser(): load Users");
			ContentItem.cachedUsers = (new StreamDatabase(context)).getUsers();
			ContentItem.usersVersion = AppUtils.getTimestamp();
		}

		// Linear scan by id; an unknown id returns null.
		for (UserModel item : ContentItem.cachedUsers)
		{
			if (item.id == userId)
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * Reset variables
	 */
	private void resetFields()
	{
		this.id = 0;
		this.ownCreated = 0;
		this.type = 0;
		this.teaserTitle = "";
		this.title = "";
		this.teaser = "";
		this.showAuthor = false;
		this.authorId = 0;
		this.tags = "";
		this.image = 0;
		this.size = 0;
		this.position = 0;
		this.sign = "";
		this.contents = "";
		this.audio = "";
		this.video = "";
		this.youtube = "";
		this.gallery = 0;
		this.loaded = false;
	}

	/**
	 * Fill values
	 */
	private void fillFromValues(ContentValues values)
	{
		// Only a row with all 24 columns is read; app, active, visible, autoCat, start and stop
		// are in the row but not kept.
		if (values.size() == ContentItem.columns.length)
		{
			this.id = values.getAsLong("_id");
			this.ownCreated = values.getAsInteger("ownCreated");
			this.type = values.getAsInteger("type");
			this.teaserTitle = values.getAsString("teaserTitle");
			this.title = values.getAsString("title");
			this.teaser = values.getAsString("teaser");
			// Only the value 1 counts as true.
			this.showAuthor = values.getAsInteger("showAuthor") == 1;
			this.authorId = values.getAsLong("author");
			this.tags = values.getAsString("tags");
			this.image = values.getAsLong("image");
			this.size = values.getAsInteger("size");
			this.position = values.getAsInteger("position");
			this.sign = values.getAsString("sign");
			this.contents = values.getAsString("contents");
			this.audio = values.getAsString("audio");
			this.video = values.getAsString("video");
			this.youtube = values.getAsString("youtube");
			this.gallery = values.getAsLong("gallery");

			this.loaded = true;
		}
		else
		{
			this.resetFields();
		}
	}

	/**
	 * get text "created ... [date] ([author])"
	 */
	public String getCreatedText(Context context)
	{
		String result;
		// The lookup runs on every call, even when showAuthor is false, so it may trigger a user
		// cache reload.
		UserModel user = this.getUser(context, this.authorId);

		// The author is added only when showAuthor is set and the user exists with a non-empty
		// author name; otherwise the caption is just the formatted ownCreated date.
		if (this.showAuthor && user != null && user.author != null && !user.author.isEmpty())
		{
			result = String.format(context.getString(R.string.text_created), this.formatDate(context, this.ownCreated), user
				.author);
		}
		else
		{
			result = this.formatDate(context, this.ownCreated);
		}

		return result;
	}
}
