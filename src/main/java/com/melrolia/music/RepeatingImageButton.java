package com.melrolia.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The player's previous and next buttons, inflated from audio_player_bigalbum; they act on click.
 */
public class RepeatingImageButton extends ImageButton {

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
