/*
 * Shows songs from mCursor, which subclasses supply by overriding query with columns in MEDIA_COLS
 * order. SongAdapter reads mCursor directly, so a list position is a cursor position. mMenuPos
 * records the single row whose inline menu is open; toggleMenu, mRowListener and onLoaded change
 * it and then notify the adapter, and getView shows the menu only at that position. Each clickable
 * part of a row carries its position as a tag, which mRowListener uses to move the cursor before
 * acting on that song. A receiver registered from onStart to onStop redraws the rows when the
 * track or the play state changes.
 */
package com.melrolia.music.ui.fragments;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melrolia.music.MusicDialogFragment;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.provider.MusicLikeListUtil;
import com.melrolia.music.ui.activities.MusicActivity;

/**
 * Every local song, and the base of the other local song lists, which only name their query.
 * A tap plays the list from that row. The row's arrow (or a long press) opens its menu: like, add
 * to playlist, share, ringtone, delete, cut and details, as on the downloads screen.
 */
public class LocalSongsFragment extends LocalListFragment {
    /**
     * Every song query returns these columns in this order; a seventh, where present, is the
     * row's id inside its playlist.
     */
    protected static final String[] MEDIA_COLS = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE
    };
    /**
     * The same columns in the app's own tables (play history and likes).
     */
    protected static final String[] PROVIDER_COLS = new String[] {
            "audio_id", "title", "artistname", "duration", "data", "mime_type"
    };
    /**
     * The COL_ indexes follow the column order of MEDIA_COLS and PROVIDER_COLS, so one index fits
     * any query a subclass returns.
     */
    private static final int COL_ID = 0;
    private static final int COL_TITLE = 1;
    private static final int COL_ARTIST = 2;
    private static final int COL_DURATION = 3;
    private static final int COL_DATA = 4;
    private static final int COL_MIME = 5;
    /**
     * Read only when the cursor has more than six columns, as delete checks.
     */
    private static final int COL_MEMBER = 6;

    /**
     * Created in createAdapter and used by every redraw below.
     */
    private SongAdapter mAdapter;
    /**
     * The row whose menu is open, or -1.
     */
    private int mMenuPos = -1;

    @Override
    protected Cursor query() {
        // IS_MUSIC=1 keeps other audio, such as sounds that are not music, out of the list; rows
        // are sorted by title.
        return MusicUtils.query(getActivity(), MEDIA_URI, MEDIA_COLS,
                MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE);
    }

    /**
     * The list id handed to the delete dialog so that a song can also be taken off this list: a
     * playlist id, or "MOST_USE". null where delete only deletes the song.
     */
    protected String getRemovableListId() {
        // With null, delete calls toDeleteASong directly. A subclass that returns an id gets the
        // delete-or-remove dialog instead.
        return null;
    }

    @Override
    protected ListAdapter createAdapter() {
        mAdapter = new SongAdapter();
        return mAdapter;
    }

    @Override
    protected void onLoaded(Cursor cursor) {
        // A menu position from the old cursor may point at a different song after a reload, so any
        // open menu is closed.
        mMenuPos = -1;
        mAdapter.notifyDataSetChanged();
    }

    protected long[] getSongIds() {
        // The ids come in cursor order, so index i of this array is list row i. playsongonly
        // relies on that when given a row position.
        return mCursor == null ? new long[0] : MusicUtils.cursorIds(mCursor, COL_ID);
    }

    /**
     * Random play of this list; the hosts forward menu_autoplay here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_autoplay) {
            // Before anything has loaded, the id array is empty.
            MusicUtils.startRandomPlay(getSongIds());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so each registration has exactly one
        // matching removal.
        IntentFilter f = new IntentFilter("com.android.music.metachanged");
        f.addAction("com.android.music.playstatechanged");
        getActivity().registerReceiver(mPlayStateReceiver, f);
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mPlayStateReceiver);
        super.onStop();
    }

    /**
     * Moves the playing mark with the track.
     */
    private BroadcastReceiver mPlayStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a redraw is needed: getView compares each row's id with getCurrentAudioId.
            mAdapter.notifyDataSetChanged();
        }
    };

    private void toggleMenu(int position) {
        // Pressing the same row twice closes its menu; pressing another row moves the menu there.
        // For example, with mMenuPos at 2, toggleMenu(2) gives -1 and toggleMenu(5) gives 5, so at
        // most one menu is ever open.
        mMenuPos = mMenuPos == position ? -1 : position;
        mAdapter.notifyDataSetChanged();
    }

    private boolean isLiked(String data) {
        // A status of 1 means liked; a song with a null path is never reported as liked.
        return data != null && MusicLikeListUtil.checkSongLikeStatus(getActivity(), data) == 1;
    }

    /**
     * One listener for every clickable part of a row; the row position is the view's tag.
     */
    private View.OnClickListener mRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Integer tag is set on every button in getView.
            int position = (Integer) v.getTag();
            int id = v.getId();
            // The arrow only opens or closes the menu, skipping the close-then-act path below.
            if (id == R.id.listitem_view_btn) {
                toggleMenu(position);
                return;
            }
            // A tap closes an open menu; on a song it plays unless it was the row whose menu was open.
            boolean play = mMenuPos != position;
            // Any other tap closes an open menu before acting.
            mMenuPos = -1;
            mAdapter.notifyDataSetChanged();
            if (id == R.id.song_info) {
                if (play) {
                    MusicUtils.playsongonly(getActivity(), getSongIds(), position);
                }
                return;
            }
            // When the tagged position is not in the cursor, nothing happens.
            if (!mCursor.moveToPosition(position)) {
                return;
            }
            long audioId = mCursor.getLong(COL_ID);
            String title = mCursor.getString(COL_TITLE);
            String data = mCursor.getString(COL_DATA);
            String mime = mCursor.getString(COL_MIME);
            long duration = mCursor.getLong(COL_DURATION);
            MusicActivity host = (MusicActivity) getActivity();
            if (id == R.id.context_menu_like_btn) {
                // The state is read before it is written, and the inserted value flips it: 0 if
                // the song was liked, 1 if it was not.
                boolean liked = isLiked(data);
                MusicLikeListUtil.saveLikeStateBeforPressLikebtn(liked, data);
                MusicLikeListUtil.insertLikeStatus(host, audioId, title, mCursor.getString(COL_ARTIST),
                        liked ? 0 : 1, mime, duration, data);
            } else if (id == R.id.context_menu_add_to_btn) {
                host.showAddToPlaylistDialog(audioId);
            } else if (id == R.id.context_menu_share_btn) {
                // The artist goes through artistOf, so an empty or unknown artist is shared under
                // the unknown-artist name.
                share(audioId, title, artistOf(mCursor.getString(COL_ARTIST)));
            } else if (id == R.id.context_menu_ringtone_btn) {
                // Only an MP3 with a known length can also be cut into a ringtone.
                if ("audio/mpeg".equals(mime) && duration > 0) {
                    host.showAsRingtoneType(audioId);
                } else {
                    host.showSelectRingtoneType(audioId);
                }
            } else if (id == R.id.context_menu_delete_btn) {
                // The cursor is still on this row, which delete needs for the in-playlist id.
                delete(audioId, title);
            } else if (id == R.id.context_menu_cut_btn) {
                host.showCutActivity(audioId);
            } else if (id == R.id.context_menu_detail_btn) {
                Bundle args = new Bundle();
                args.putLong(MusicDialogFragment.KEY_TRACK_ID, audioId);
                MusicDialogFragment.newInstance(MusicDialogFragment.TYPE_SONG_DETAIL, args)
                        .show(getFragmentManager(), "select");
            }
        }
    };

    private View.OnLongClickListener mRowLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Set only on song_info, so a long press there acts like the arrow. Returning true
            // consumes the long press, so no click follows it.
            toggleMenu((Integer) v.getTag());
            return true;
        }
    };

    private void delete(long audioId, String title) {
        // A null list id means the song itself is deleted. Otherwise the dialog also offers to
        // remove the song from the list named by the id.
        String listId = getRemovableListId();
        if (listId == null) {
            MusicUtils.toDeleteASong(getActivity(), audioId, title);
            return;
        }
        Bundle args = new Bundle();
        args.putLong(MusicDialogFragment.KEY_TRACK_ID, audioId);
        args.putString(MusicDialogFragment.KEY_TRACK_NAME, title);
        args.putString(MusicDialogFragment.KEY_TRACK_PLAYLIST_ID, listId);
        // The in-playlist row id is added only when the query returned a seventh column. It is
        // read from the row that mRowListener moved the cursor to.
        if (mCursor.getColumnCount() > COL_MEMBER) {
            args.putLong(MusicDialogFragment.KEY_TRACK_ID_IN_PLAYLIST, mCursor.getLong(COL_MEMBER));
        }
        DialogFragment dialog = MusicDialogFragment.newInstance(MusicDialogFragment.TYPE_SONG_DELETE_REMOVE, args);
        dialog.show(getFragmentManager(), "delete");
    }

    private void share(long audioId, String title, String artist) {
        // The message puts "title -- artist" between two string resources; for example, it
        // contains "Alpha -- Ann".
        String text = getString(R.string.share_info) + title + " -- " + artist + getString(R.string.share_from);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mpeg");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The stream is the media store URI of the song, built from MEDIA_URI and its id.
        intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MEDIA_URI, audioId));
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    private String artistOf(String artist) {
        // Null, empty and the media store's unknown marker all show as the unknown-artist string.
        if (TextUtils.isEmpty(artist) || MediaStore.UNKNOWN_STRING.equals(artist)) {
            return getString(R.string.unknown_artist_name);
        }
        return artist;
    }

    private class SongAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The list has no rows until a cursor arrives.
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Rows have no item object; every reader uses the position with mCursor instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, the same value that the tags carry.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view keeps its old state, so every visibility, text and tag below is set
            // again on each call.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.songslist, parent, false);
            }
            // Moves the shared cursor; all reads that follow in this method depend on it.
            mCursor.moveToPosition(position);
            ((TextView) view.findViewById(R.id.line1)).setText(mCursor.getString(COL_TITLE));
            ((TextView) view.findViewById(R.id.line2)).setText(artistOf(mCursor.getString(COL_ARTIST)));
            long duration = mCursor.getLong(COL_DURATION);
            ((TextView) view.findViewById(R.id.duration)).setText(duration > 0
                    ? MusicUtils.makeTimeString(getActivity(), duration / 1000) : "--:--");
            boolean playing = mCursor.getLong(COL_ID) == MusicUtils.getCurrentAudioId();
            view.findViewById(R.id.playing_indicator).setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
            boolean open = position == mMenuPos;
            // GONE collapses the menu so that a closed row takes no space for it.
            view.findViewById(R.id.context_menu).setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) {
                // The like state is read only for the row whose menu shows it.
                boolean liked = isLiked(mCursor.getString(COL_DATA));
                ((ImageView) view.findViewById(R.id.context_menu_like_btn_image)).setImageResource(liked
                        ? R.drawable.ic_music_song_favorite_hl : R.drawable.ic_music_song_favorite_normal);
                ((TextView) view.findViewById(R.id.context_menu_like_btn_text)).setText(liked
                        ? R.string.online_uncollection : R.string.local_favoriate);
            }
            // The tag is set again on each call, so a recycled row reports its new position and
            // not its old one.
            for (int id : ROW_BUTTONS) {
                View button = view.findViewById(id);
                button.setTag(position);
                button.setOnClickListener(mRowListener);
            }
            View info = view.findViewById(R.id.song_info);
            info.setOnLongClickListener(mRowLongListener);
            return view;
        }
    }

    /**
     * Every id here is looked up in each row and used without a null check, so each id must exist
     * in the songslist layout.
     */
    private static final int[] ROW_BUTTONS = new int[] {
            R.id.song_info, R.id.listitem_view_btn, R.id.context_menu_like_btn, R.id.context_menu_add_to_btn,
            R.id.context_menu_share_btn, R.id.context_menu_ringtone_btn, R.id.context_menu_delete_btn,
            R.id.context_menu_cut_btn, R.id.context_menu_detail_btn
    };
}
