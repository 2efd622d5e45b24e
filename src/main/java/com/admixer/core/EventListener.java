/*
 * Callback that receives each event a dispatcher forwards to it.
 */
package com.admixer.core;

interface EventListener {
    void handleSingleEvent(int eventType, int eventCode, int eventCode2, Object eventMessage);
}
