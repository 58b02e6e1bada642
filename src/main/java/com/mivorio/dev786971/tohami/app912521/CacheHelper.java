package com.mivorio.dev786971.tohami.app912521;

/**
 * Nothing creates one: the screen only keeps a field of this type, which it clears when the cache service disconnects.
 */
final class CacheHelper {
}
