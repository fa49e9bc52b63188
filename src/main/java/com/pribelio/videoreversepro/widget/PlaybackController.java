package com.pribelio.videoreversepro.widget;

import android.content.Context;
import android.widget.MediaController;

/**
 * The play, pause and seek controls shown over an AudioSeekbar.
 */
public class PlaybackController extends MediaController {
	public PlaybackController(Context context) {
		super(context);
	}
}
