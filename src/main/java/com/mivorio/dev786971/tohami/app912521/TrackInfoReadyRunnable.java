/*
 * Shows track info without metadata: only the title and URI come from the item, and the other
 * fields are set empty. prepareTrackInfoDialog runs before the fields are set, and
 * refreshTrackInfo after.
 */
package com.mivorio.dev786971.tohami.app912521;

final class TrackInfoReadyRunnable implements Runnable {
	final Audio481275 owner;
	final private AudioItem item;

	TrackInfoReadyRunnable(Audio481275 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoDescription = "";
    	owner.trackInfoUrl = item.uri;

		owner.refreshTrackInfo();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
