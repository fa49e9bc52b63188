/*
 * Receives a text message when a native ad request is refused, times out or fails.
 */
package com.pribelio.videoreversepro.service.ads;

public interface AdErrorListener {
    void onError(String errorMsg);
}
