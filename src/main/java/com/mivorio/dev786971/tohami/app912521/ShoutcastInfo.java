/*
 * Instances are immutable and are built only by parse or as the shared empty one, since the
 * constructor is private.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * The figures of a SHOUTcast server's 7.html page, whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * The song title comes last and may itself hold commas.
 */
final class ShoutcastInfo {
	/**
	 * The one instance that stands for "no figures"; callers compare against it by identity.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a 7.html page such as
	 * {@code <html><body>3,1,10,100,5,128,Artist - Song, Part 2</body></html>}. The tags are
	 * dropped, the first six fields must be whole numbers, and everything after the sixth comma
	 * is the song title. A null page, fewer than seven fields or a field that is not a number
	 * gives empty().
	 */
	static ShoutcastInfo parse(String html) {
		if (html == null) {
			return EMPTY;
		}

		// Tags are stripped before trimming and splitting. The limit of 7 stops splitting at the
		// sixth comma, so 3,1,10,100,5,128,A, B gives seven fields, the last being "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

		// A body such as 3,1,10 splits into three fields and gives EMPTY.
		if (fields.length < 7) {
			return EMPTY;
		}

		try {
			// Each field is trimmed, so "3 , 1" still parses. A number beyond int range also
			// throws NumberFormatException and gives EMPTY, as does an empty field.
			return new ShoutcastInfo(
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()),
					fields[6].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}
}
