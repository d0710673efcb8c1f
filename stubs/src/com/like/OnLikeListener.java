// Replacement for com.like OnLikeListener: told when a LikeButton is tapped to liked or to not liked.
package com.like;

public interface OnLikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
