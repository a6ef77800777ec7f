/*
 * Binds the rows of a RecyclerView to a Playlist held by reference, reading its size and items on
 * each call, so a swapped or changed playlist shows after a notify. Only the row at the playlist's
 * current index shows a state icon, picked from the playlist's playerState; every other row hides
 * it. Each row's holder passes taps and context-menu creation to the two listeners given at
 * construction, along with the row's adapter position at that moment.
 */
package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per playlist item (title, description and a marker of
 * the current track's play state). A tap and a long press on a row are handed to the screen with
 * the row's position; the long press opens the screen's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * This field is not final because setPlaylist replaces it; a null playlist makes the list
	 * empty, and getItem then returns null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener,
			TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh is used because the new playlist may differ in size and in every row.
		notifyDataSetChanged();
	}

	/** The item at a position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a row without a description gives up that line instead of
		// keeping it blank.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		if (!playlist.isCurrentIndex(position)) {
			// INVISIBLE keeps the icon's space in the row, unlike the GONE used for the
			// description.
			holder.state.setVisibility(View.INVISIBLE);
			return;
		}
		// Preparing shows the play arrow just as Playing does, so a track that is still loading
		// already looks started; Stopped and any other state get the stop icon.
		switch (playlist.playerState) {
		case Playing:
		case Preparing:
			holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			break;
		case Paused:
			holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
			break;
		default:
			holder.state.setImageResource(R.drawable.ic_stop_black_24dp);
			break;
		}
		holder.state.setVisibility(View.VISIBLE);
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at click time and may be RecyclerView.NO_POSITION (-1) while
			// the layout is being recomputed; it is passed on as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
