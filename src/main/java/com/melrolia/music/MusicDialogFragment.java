/*
 * Builds every dialog for the player's track menus from one DialogFragment and picks the kind by
 * the type stored in its arguments Bundle. newInstance writes the type into the caller's Bundle.
 * onCreateDialog then dispatches on that type to a builder method, which reads the track id, name,
 * path and playlist keys from the same Bundle. Several choices open a further instance of this
 * fragment with a new type: the context menu leads to add-to-playlist, the ringtone menu leads to
 * the ringtone-type list, and remove-from-list leads to the history deletion confirm. The actual
 * deleting, tagging, ringtone setting and playlist changes are done through MusicUtils or a
 * ContentResolver.
 */
package com.melrolia.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.melrolia.music.provider.MusicProvider;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicDialogFragment extends DialogFragment {

    /**
     * Values stored under KEY_TYPE that select the builder method in onCreateDialog.
     */
    public static final int TYPE_CONTEXT_MENU_MAIN = 0;

    private static final String TAG = "MusicDialogFragment";

    public static final String FLAG_ADD_TO_PLAYLIST = "add_to_playlist";

    public static final int TYPE_ADD_TO_PLAYLIST = 1;

    /**
     * Has no branch of its own in onCreateDialog, so it reaches the ringtone-type list through the
     * final else.
     */
    public static final int TYPE_TINGTONE_TYPE = 2;

    public static final int TYPE_AS_RINGTONE = 3;

    public static final int TYPE_SONG_DETAIL = 4;

    public final static int TYPE_DELETE_PLAYHISTORY = 5;
    
    public final static int TYPE_SONG_INFO_CONFIRM = 6;

    public static final int TYPE_SONG_DELETE_REMOVE = 7;

    /**
     * Most builders read this as a single long, but createAddToPlaylist reads it as a long array,
     * so its form depends on the dialog type.
     */
    public static final String KEY_TRACK_ID = "track_id";

    public static final String KEY_TRACK_PATH = "track_path";

    public static final String KEY_TYPE = "type";

    public static final String KEY_TRACK_NAME = "track_name";

    public static final String KEY_TRACK_ARTIST = "track_artist";

    public static final String KEY_TRACK_ALBUM = "track_album";

    /**
     * Holds the playlist as a string: either a numeric playlist id or one of the markers
     * RECENT_PLAY and MOST_USE, which are compared ignoring case.
     */
    public static final String KEY_TRACK_PLAYLIST_ID = "track_playlistid";

    /**
     * Row id of the track within the playlist's members table; it is used only when removing the
     * track from a numeric playlist.
     */
    public static final String KEY_TRACK_ID_IN_PLAYLIST = "id_in_playlist";

    public static MusicDialogFragment newInstance(int type, Bundle args) {
        MusicDialogFragment f = new MusicDialogFragment();
        // The type goes into the caller's own Bundle, so args must be non-null and a reused Bundle
        // has its old type overwritten.
        args.putInt(KEY_TYPE, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int type = args.getInt(KEY_TYPE);
        Dialog dialog;
        if (type == TYPE_CONTEXT_MENU_MAIN) {
            dialog = createContextMenu(args);
        } else if (type == TYPE_AS_RINGTONE) {
            dialog = createAsRingtoneType(args);
        } else if (type == TYPE_SONG_DETAIL) {
            dialog = show_songdetail_dialog(args);
        } else if (type == TYPE_ADD_TO_PLAYLIST) {
            dialog = createAddToPlaylist(args);
        } else if (type == TYPE_DELETE_PLAYHISTORY) {
            dialog = createClearPlayHistoryDialog(args);
        }else if (type == TYPE_SONG_INFO_CONFIRM) {
            dialog = createCalibrateConfirm(args);
        }else if (type == TYPE_SONG_DELETE_REMOVE) {
            dialog = createDeleteAndRemoveChoiceList(args);
        }
        else {
            // Any other type, including TYPE_TINGTONE_TYPE and unknown values, falls through to
            // the ringtone-type list.
            dialog = createSelectRingtoneType(args);
        }
        return dialog;
    }

    private Dialog createContextMenu(final Bundle args) {
        final String title = args.getString(KEY_TRACK_NAME);
        final long trackId = args.getLong(KEY_TRACK_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] itemStrings = new String[] {
                getString(R.string.play_selection), getString(R.string.add_to_playlist),
                getString(R.string.delete_item) };
        builder.setItems(itemStrings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) {
                    // Assumes the hosting activity is a MediaPlaybackActivity and calls restart on
                    // it to play the selection.
                    MediaPlaybackActivity f = (MediaPlaybackActivity) getActivity();
                    f.restart();
                } else if (position == 1) {
                    dialog.cancel();
                    // The same args bundle is forwarded, so newInstance overwrites its type with
                    // TYPE_ADD_TO_PLAYLIST; the track goes in as the one-element array that the
                    // add dialog reads.
                    args.putLongArray(KEY_TRACK_ID, new long[] { trackId });
                    DialogFragment f = MusicDialogFragment.newInstance(TYPE_ADD_TO_PLAYLIST, args);
                    f.show(MusicDialogFragment.this.getFragmentManager(), FLAG_ADD_TO_PLAYLIST);

                } else {
                    // Any position other than 0 and 1 is the delete entry.
                    MusicUtils.toDeleteASong(MusicDialogFragment.this.getActivity(), trackId, title);
                }
            }
        });
        return builder.create();
    }

    private Dialog createAddToPlaylist(final Bundle args) {
        final long[] trackIds = args.getLongArray(KEY_TRACK_ID);
        MusicLog.d(TAG, "@createAddToPlaylist trackId = " + Arrays.toString(trackIds));

        String[] cols = new String[] {
                MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME
        };
        List<String> mPlayListsName = new ArrayList<String>();
        final List<Long> mPlayListsId = new ArrayList<Long>();
        // Entry 0 is always the new-playlist item, so each list position is one ahead of
        // mPlayListsId; for example, position 3 selects mPlayListsId.get(2).
        mPlayListsName.add(getString(R.string.new_playlist));

        Cursor cur = null;
        try {
            // Playlists with an empty name are left out, and the results come sorted by name.
            String whereclause = MediaStore.Audio.Playlists.NAME + " != ''";
            cur = getActivity().getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, whereclause, null,
                    MediaStore.Audio.Playlists.NAME);
            // A null cursor or an empty result leaves only the new-playlist item in the list.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    Intent intent = new Intent();
                    intent.putExtra("playlist", cur.getLong(0));
                    mPlayListsId.add(cur.getLong(0));
                    mPlayListsName.add(cur.getString(1));
                    cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) {
                // Closed in finally, so the cursor is released even if reading a row throws.
                cur.close();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_to_playlist);
        builder.setItems(mPlayListsName.toArray(new String[0]),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if (position == 0) {
                            MusicUtils.showNewPlaylist(getActivity(), trackIds, false);
                        } else {
                            MusicUtils.addToPlaylist(getActivity(), trackIds,
                                    mPlayListsId.get(position - 1));
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private Dialog createSelectRingtoneType(final Bundle args) {
        final String trackName = args.getString(KEY_TRACK_NAME);
        final long trackId = args.getLong(KEY_TRACK_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] items = new CharSequence[] {
                getString(R.string.set_call_ringtone), getString(R.string.set_alarm_ringtone),
                getString(R.string.set_inform_ringtone)

        };
        CharSequence[] items_exp = new CharSequence[] {
                getString(R.string.set_call_ringtone), getString(R.string.set_inform_ringtone)
        };
        // createAsRingtoneType passes only the track id, so trackName is null there and the
        // generic ringtone title is shown.
        if (trackName == null) {
            builder.setTitle(getString(R.string.ringtone_menu_short));
        } else {
            builder.setTitle(trackName);
        }

        // When isHasFihDeskClock reports false, the alarm entry is left out and position 1 means
        // notification rather than alarm. The three booleans for setAsRingtone pair with call,
        // alarm and notification, in that order.
        if ( !MusicUtils.isHasFihDeskClock(getActivity().getApplicationContext())){
            builder.setItems(items_exp, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int position) {
                    switch (position) {
                        case 0:// call
                            MusicUtils.setAsRingtone(getActivity(), trackId, true, false, false);
                            break;
                        case 1:// inform
                            MusicUtils.setAsRingtone(getActivity(), trackId, false, false, true);
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            });
        }
        else{
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int position) {
                       switch (position) {
                           case 0:// call
                               MusicUtils.setAsRingtone(getActivity(), trackId, true, false, false);
                               break;
                           case 1:// alarm
                               MusicUtils.setAsRingtone(getActivity(), trackId, false, true, false);
                               break;
                           case 2:// inform
                               MusicUtils.setAsRingtone(getActivity(), trackId, false, false, true);
                               break;
                           default:
                               break;
                       }
                       dialog.dismiss();
                }
            });
        }
        return builder.create();
    }

    private Dialog createAsRingtoneType(final Bundle args) {
        final long trackId = args.getLong(KEY_TRACK_ID);
        // Existence is checked once, when the dialog is built, not when an item is clicked.
        final boolean isExist = MusicUtils.isExist(getActivity(), trackId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] items = new CharSequence[] {
                getString(R.string.ringtone_menu_short), getString(R.string.cut_as_ringtone),
        };
        builder.setTitle(R.string.ringtone_menu);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case 0: {
                        // For a missing file a toast is shown; the break leaves only the switch,
                        // so the dialog is still dismissed below.
                        if (!isExist) {
                            Toast.makeText(getActivity(), getString(R.string.musicnotexist),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // A fresh Bundle holding only the track id, so the ringtone-type list
                        // falls back to its generic title.
                        Bundle args = new Bundle();
                        args.putLong(KEY_TRACK_ID, trackId);
                        DialogFragment fragment =
                                MusicDialogFragment.newInstance(TYPE_TINGTONE_TYPE, args);
                        fragment.show(getFragmentManager(), "select");

                    }
                        break;
                    case 1: {
                        if (!isExist) {
                            Toast.makeText(getActivity(), getString(R.string.musicnotexist),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Intent intent = new Intent();
                        // CutActivity receives the track id under the extra named audioid.
                        intent.putExtra("audioid", trackId);
                        intent.setClass(getActivity().getApplicationContext(), CutActivity.class);
                        startActivity(intent);
                    }
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * If MusicSongDetail cannot load the track, only a toast is shown: the fragment stops showing
     * a dialog and null is returned in place of one.
     */
    public Dialog show_songdetail_dialog(Bundle bundle) {
        // This literal key has the same value as KEY_TRACK_ID.
        final long trackId = bundle.getLong("track_id");
        AlertDialog alert;
        MusicSongDetail mDetail = new MusicSongDetail(getActivity().getApplicationContext());
        if (!mDetail.setTrackId(trackId)) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.songdetailerror,
                    Toast.LENGTH_SHORT).show();
            setShowsDialog(false);
            alert = null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true).setNeutralButton(R.string.delete_confirm_button_text,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            alert = builder.create();
            alert.setTitle(R.string.song_detail);
            // The fields are printed as MusicSongDetail holds them. The size gets an M suffix, and
            // every field except the last ends with a newline.
            alert.setMessage(new StringBuilder()
                    .append(getString(R.string.tracks_title))
                    .append(" : ")
                    .append(mDetail.title)
                    .append("\n")
                    .append(getString(R.string.albums_title))
                    .append(" : ")
                    .append(mDetail.album)
                    .append("\n")
                    .append(getString(R.string.artists_title))
                    .append(" : ")
                    .append(mDetail.artist)
                    .append("\n")
                    .append(getString(R.string.id))
                    .append(" : ")
                    .append(mDetail.audioid)
                    .append("\n")
                    .append(getString(R.string.duration))
                    .append(" : ")
                    .append(mDetail.duration)
                    .append("\n")
                    .append(getString(R.string.size))
                    .append(" : ")
                    .append(mDetail.sizeInM + "M\n")
                    .append(getString(R.string.format))
                    .append(" : ")
                    .append(mDetail.format)
                    .append("\n")
                    .append(getString(R.string.date))
                    .append(" : ")
                    .append(mDetail.date)
                    .append("\n")
                    .append(getString(R.string.year))
                    .append(" : ")
                    .append(mDetail.year)
                    .append("\n")
                    .append(getString(R.string.geners))
                    .append(" : ")
                    .append(mDetail.genre)
                    .append("\n")
                    .append(getString(R.string.url))
                    .append(" : ")
                    .append(mDetail.url)
                    .append("\n")
                    .append(getString(R.string.remark))
                    .append(" : ")
                    .append(mDetail.remark).toString());
        }
        return alert;
    }
    private Dialog createClearPlayHistoryDialog(Bundle bundle) {
        // These literals equal KEY_TRACK_ID and KEY_TRACK_NAME; callers put the confirmation text,
        // not a track title, under the name key.
        final long audioid = bundle.getLong("track_id");
        String desc = bundle.getString("track_name");
        AlertDialog.Builder mDeleteDialog = new AlertDialog.Builder(getActivity());
        mDeleteDialog.setMessage(desc)
                .setPositiveButton(R.string.delete_confirm_button_text,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Builds a clause such as audio_id = 42 for track 42, which
                                // deletes every matching MusicProvider row for that track.
                                StringBuilder where = new StringBuilder();
                                where.append("audio_id").append(" = ")
                                        .append(audioid);
                                ContentResolver cr = getActivity().getApplicationContext()
                                        .getContentResolver();
                                cr.delete(MusicProvider.CONTENT_URI, where.toString(), null);
                            }
                        })
                .setNegativeButton(R.string.cancel, null);
        return mDeleteDialog.create();
    }
    
    /**
     * Builds a dialog showing the song's current tag information; confirming
     * writes it back through MusicUtils.modifyMp3Tag.
     */
    public Dialog createCalibrateConfirm(Bundle bundle) {
        final long trackId = bundle.getLong(KEY_TRACK_ID);
        final String path = bundle.getString(KEY_TRACK_PATH);
        final String title = bundle.getString(KEY_TRACK_NAME);
        final String album = bundle.getString(KEY_TRACK_ALBUM);
        final String artist = bundle.getString(KEY_TRACK_ARTIST);
        String albumToDisplay = album; 
        String artistToDisplay = artist;
        // The unknown-name strings are for display only; the OK handler writes the original album
        // and artist, even when they are empty or null.
        if(TextUtils.isEmpty(album)) {
            albumToDisplay = getString(R.string.unknown_album_name);
        }
        if(TextUtils.isEmpty(artist)) {
            artistToDisplay = getString(R.string.unknown_artist_name);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.correct_online);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // getActivity returns null once the fragment is detached; in that case nothing is
                // written and no toast is shown.
                if(getActivity() != null) {
                    MusicUtils.modifyMp3Tag(getActivity().getApplicationContext(), trackId,path, title, album, artist);
                  Toast.makeText(getActivity().getApplicationContext(),R.string.correct_finish ,Toast.LENGTH_SHORT).show();
                }
            
            }
        });
        AlertDialog alert = builder.create();
        alert.setMessage(new StringBuilder()
        .append(getString(R.string.tracks_title))
        .append(" : ")
        .append(title)
        .append("\n")
        .append("\n")
        .append(getString(R.string.artists_title))
        .append(" : ")
        .append(artistToDisplay)
        .append("\n")
        .append("\n")
        .append(getString(R.string.albums_title))
        .append(" : ")
        .append(albumToDisplay).toString());
        
        return alert;
    }

    private Dialog createDeleteAndRemoveChoiceList(final Bundle args) {
        final long trackId = args.getLong(KEY_TRACK_ID);
        final String title = args.getString(KEY_TRACK_NAME);
        final String playlistId = args.getString(KEY_TRACK_PLAYLIST_ID); 
        // As in createAsRingtoneType, existence is captured when the list is built.
        final boolean isExist = MusicUtils.isExist(getActivity(), trackId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] items = new CharSequence[] {
                getString(R.string.delete_item), getString(R.string.remove_from_list)         
        };
        builder.setTitle(R.string.delete_item);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                   switch(position){
                   case 0:
                       if (!isExist) {
                           Toast.makeText(getActivity(),
                                   getString(R.string.musicnotexist),
                                   Toast.LENGTH_SHORT).show();
                           break;
                       }
                       MusicUtils.toDeleteASong(getActivity(), trackId, title);
                       break;
                   case 1:
                       if (!isExist) {
                           Toast.makeText(getActivity(),
                                   getString(R.string.musicnotexist),
                                   Toast.LENGTH_SHORT).show();
                           break;
                       }
                       // With a null playlist id, the remove choice does nothing except dismiss
                       // the dialog.
                       if(playlistId!=null){
                           // Both markers lead to the history confirm dialog, which deletes the
                           // track's rows from MusicProvider rather than from a MediaStore
                           // playlist.
                           if(playlistId.equalsIgnoreCase("RECENT_PLAY")){
                               Bundle bundle = new Bundle();
                               bundle.putLong(KEY_TRACK_ID, trackId);     
                               bundle.putString(KEY_TRACK_NAME, getString(R.string.remove_from_recent_list_confirm));   
                               DialogFragment f =MusicDialogFragment.newInstance(MusicDialogFragment.TYPE_DELETE_PLAYHISTORY, bundle);                           
                               f.show(getFragmentManager(),"deletehistory");
                               // This break exits the switch, so the member deletion is skipped,
                               // but the dialog is still dismissed.
                               break;
                           }
                           else if(playlistId.equalsIgnoreCase("MOST_USE")){
                               Bundle bundle = new Bundle();
                               bundle.putLong(KEY_TRACK_ID, trackId);     
                               bundle.putString(KEY_TRACK_NAME, getString(R.string.remove_from_favorite_list_confirm));   
                               DialogFragment f =MusicDialogFragment.newInstance(MusicDialogFragment.TYPE_DELETE_PLAYHISTORY, bundle);                            
                               f.show(getFragmentManager(),"deletehistory");
                               break;
                           }
                           long id =args.getLong(KEY_TRACK_ID_IN_PLAYLIST);
                           // Any other value is parsed as a numeric MediaStore playlist id. The
                           // member row is addressed by its in-playlist id, not the audio id; for
                           // example, playlist 7 with member id 3 deletes member 3 of that
                           // playlist's members URI.
                           Uri url = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));
                           Uri uri = ContentUris.withAppendedId(url, id);
                           getActivity().getContentResolver().delete(uri, null, null);
                       }
                       break;
                   }
                   // Runs after every case, including the toast and marker branches.
                   dialog.dismiss();
            }
        });
        return builder.create();
    }
}
