package com.mivorio.dev786971.tohami.app912521;

/**
 * The outcome of a playlist fetch, handed on unread to Audio481275.handleLoadResult; a null
 * result means that nothing was loaded.
 */
final class LoadResult {
}
