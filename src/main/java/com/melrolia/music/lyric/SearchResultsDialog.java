/*
 * Shows the search results for one track as a pick list. Tapping an entry marks it selected and
 * passes the whole result set to the host activity's doDownload. Cancelling passes the same set to
 * doCancelSearchResultsDialog. The audio id and results are saved in the instance-state bundle and
 * restored before the list is built. onMetaChange closes the dialog once a different track is
 * reported.
 */
package com.melrolia.music.lyric;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melrolia.music.MediaPlaybackActivity;
import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

public class SearchResultsDialog extends DialogFragment {

	private static final String TAG = "Music@SearchResultsDialog";
	private static final String KEY_AUDIO_ID = "audio_id";
	private static final String KEY_SEARCH_RESULTS="results";
	private long mAudioId;
	private SearchResults mResults;
	/**
	 * The values are set on fields, not fragment arguments, so a recreated instance gets them only
	 * from the saved-state bundle in onCreateDialog.
	 */
	public static SearchResultsDialog newInstance(long audioId, SearchResults results) {
		SearchResultsDialog dialog = new SearchResultsDialog();
		dialog.setAudioId(audioId);
		dialog.setSearchResults(results);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // A recreated fragment starts with empty fields, so they must be refilled here before
	    // getSearchResults() is read. With a null bundle, the values set by newInstance remain.
	    restoreStateData(savedInstanceState);
	    String[] items = new String[getSearchResults().getResults().size()] ;
	    for (int i=0;i<items.length;i++) {
	    	SearchResult searchResult=getSearchResults().getResults().get(i);
	    	// A positive value is passed to getString as a string resource id, giving entries like
	    	// "title--<source text>". Zero or negative shows only toString().
	    	int from=searchResult.getFrom();
	    	if (from>0)
	    		items[i]=searchResult.toString()+"--"+getString(searchResult.getFrom());
	    	else 
	    		items[i]=searchResult.toString();
	    }

	    AlertDialog dialog = new AlertDialog.Builder(getActivity())
	            .setTitle(R.string.action_bar_search)
	            .setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						// which is the tapped row's position; it matches the index in getResults()
						// because items was filled in that order.
						mResults.setSelected(which);
						((MediaPlaybackActivity)getActivity()).doDownload(mResults);
					}
	            })
	            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    // Cancelling routes through onCancel below, so the activity is told about
	                    // the cancel.
	                    dialog.cancel();
	                }
	            })
	            .create();
	    return dialog;
	}

	private void restoreStateData(Bundle savedData) {
	    if (savedData != null) {
	    	mAudioId = savedData.getLong(KEY_AUDIO_ID);
	    	mResults =savedData.getParcelable(KEY_SEARCH_RESULTS);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putLong(KEY_AUDIO_ID, mAudioId);
	    outState.putParcelable(KEY_SEARCH_RESULTS, mResults);

	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle agr0) {
		((MediaPlaybackActivity)getActivity()).onResultsDialogShow();
		super.onActivityCreated(agr0);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs for the Cancel button or the back key; an item tap dismisses the dialog without
		// cancelling it.
		MusicLog.d(TAG, "+onCancel");
		((MediaPlaybackActivity)getActivity()).doCancelSearchResultsDialog(mResults);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		MusicLog.d(TAG, "+onDismiss");
		super.onDismiss(dialog);
	}
	
	public void onMetaChange(long audioId) {
		// The same id keeps the list open; any other id closes it, since the results belong to the
		// earlier track.
		if (audioId != mAudioId) {
			dismiss();
		}
	}
   public void setSearchResults(SearchResults results) {
	   mResults = results;
   }
	/**
	 * 
	 * @return SearchResults
	 */
	public SearchResults getSearchResults( ) {
		return mResults;
	}
	/**
	 * 
	 * @param audioId current music's id
	 */
	public void setAudioId(long audioId) {
		mAudioId = audioId;
	}

	/**
	 * 
	 * @return audio id
	 */
	public long getAudioId() {
		return mAudioId;
	}
}
