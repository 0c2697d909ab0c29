/*
 * Callback that receives a cache item's new status together with the url of that item.
 */
package com.valterio.djnofinasia.fulloffline;

public interface StatusChangeListener {
    void onStatusChanged(String url, CacheItem.CacheItemStatus status);
}
