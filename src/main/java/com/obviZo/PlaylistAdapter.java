package com.obviZo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout; a tap plays a row and a long press opens its
 * menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuCreator
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
		holder.cached.setVisibility((AudioService.cachedFile(item) != null) ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		/** Shown while the track's file is in the audio cache. */
		final View cached;

		RowHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			cached = view.findViewById(R.id.row_cached);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	/**
	 * Adds the row menu's play, pause and stop items, and for a remote file its cache items (the
	 * download items while its file is not in the cache, delete while it is), under the group ids
	 * that the screens' onContextItemSelected handles.
	 */
	public static void addTrackItems(ContextMenu menu, AudioItem item, int position)
	{
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(16, position, 0, R.string.audio_context_menu_pause);
		menu.add(17, position, 0, R.string.audio_context_menu_stop);
		if (item.isRemote() && !item.streamType.isLive())
		{
			if (AudioService.cachedFile(item) == null)
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
}
