// Replacement for com.like LikeButton: a heart that a tap turns on (red) or off (grey), telling its OnLikeListener.
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The heart is a text glyph with fixed colours, whereas the library's LikeButton draws icon images
 * that XML attributes can set and animates when liked.
 */
public class LikeButton extends TextView {

    private static final int LIKED_COLOR = Color.rgb(0xE5, 0x39, 0x35);
    private static final int UNLIKED_COLOR = Color.rgb(0xBD, 0xBD, 0xBD);

    private boolean liked;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("\u2665");
        setTextSize(24);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setLiked(false);
    }

    /** Changes the look only; the listener hears taps, not this call. */
    public void setLiked(boolean liked) {
        this.liked = liked;
        setTextColor(liked ? LIKED_COLOR : UNLIKED_COLOR);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }

    @Override
    public boolean performClick() {
        setLiked(!liked);
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked(this);
            } else {
                onLikeListener.unLiked(this);
            }
        }
        return super.performClick();
    }
}
