/*
 * Fills the owner's track-info fields from the item and the metadata, then refreshes and shows
 * dialog 2 after dropping dialog 3.
 */
package com.mivorio.dev786971.tohami.app912521;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio481275 owner;
	final private AudioItem item;
	
	AudioTrackInfoCallback(Audio481275 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
    	owner.trackInfoTitle = item.title;

    	// Null metadata blanks these fields, so no values from a previous track remain.
    	if (metadata != null) {
	    	owner.trackInfoArtist = metadata.artist;
	    	owner.trackInfoAlbum = metadata.album;
	    	owner.trackInfoYear = metadata.year;
    	} else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
    	}

    	owner.trackInfoDescription = "";
    	owner.trackInfoUrl = item.uri;

		owner.refreshTrackInfo();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
