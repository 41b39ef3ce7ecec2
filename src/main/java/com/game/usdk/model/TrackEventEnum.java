package com.game.usdk.model;

/**
 * The events that the SDK reports.
 */
public enum TrackEventEnum {
    SDK_INVOKE_PERMISSION
}
