package com.valterio.djnofinasia.fulloffline;

/**
 * Only the type of Audio627813's cacheHelper field, which is never set to anything but null.
 */
public class AudioCacheHelper {
}
