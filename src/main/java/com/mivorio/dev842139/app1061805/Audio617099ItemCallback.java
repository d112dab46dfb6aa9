/*
 * Passes a StreamInfoTask result, together with the item, to the activity's fetchTrackInfo; on
 * some errors it records the html argument in lastFailedStreamUri.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617099ItemCallback implements StreamInfoTask.AudioItemCallback {
	final Audio617099 activity;
	final AudioItem item;

	Audio617099ItemCallback(Audio617099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) { activity.fetchTrackInfo(item, result); }

	@Override
	public final void onError(String html, int errorCode) {
		// Only HTTP and bad-page errors are recorded; other codes leave lastFailedStreamUri
		// unchanged.
		if (errorCode == StreamInfoTask.ERROR_HTTP
				|| errorCode == StreamInfoTask.ERROR_BAD_PAGE)
			activity.lastFailedStreamUri = html;
	}

}
