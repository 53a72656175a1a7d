/*
 * Lists six constants naming the avatar, picture and emotion file kinds.
 */
package com.syrarel.wi.support.file;

public enum FileLocationMethod {
    avatar_small,
    avatar_large,
    picture_thumbnail,
    picture_bmiddle,
    picture_large,
    emotion
}
