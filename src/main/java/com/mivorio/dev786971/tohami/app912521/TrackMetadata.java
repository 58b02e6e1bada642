/*
 * Plain mutable holder; year is kept as a String, not a number.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * The tags that TrackInfoCallback hands on besides the item's own title.
 */
final class TrackMetadata {
	String artist;
	String album;
	String year;
}
