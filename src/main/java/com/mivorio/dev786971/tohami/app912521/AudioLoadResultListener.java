/*
 * Forwards each load result to the owner together with its item, and stores the message for codes
 * -3 and -1 only.
 */
package com.mivorio.dev786971.tohami.app912521;

final class AudioLoadResultListener implements PlaylistFetchTask.LoadResultListener {
	final Audio481275 owner;
	final private AudioItem item;

	AudioLoadResultListener(Audio481275 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onLoadResult(LoadResult res) {
		owner.handleLoadResult(item, res);
	}

	@Override
	public void onLoadMessage(String msg, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.loadErrorMessage = msg;
		}
	}
}
