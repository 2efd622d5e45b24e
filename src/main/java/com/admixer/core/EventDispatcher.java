/*
 * Forwards events to one listener held through a weak reference, so the dispatcher never keeps it
 * alive. Each dispatch does nothing when no listener was set, when the field was set back to null,
 * or when the listener has been collected.
 */
package com.admixer.core;

import java.lang.ref.WeakReference;

class EventDispatcher {
 
    protected WeakReference<EventListener> listener;
    
    public void setListener(EventListener listener) {
        this.listener = new WeakReference<EventListener>(listener);
    }
    
    public void dispatchEvent(int eventType, int eventCode, int eventCode2, Object eventMessage) {
        if(listener == null) {
            return;
        }
        
        EventListener listener = this.listener.get();
        if(listener != null) {
            listener.handleSingleEvent(eventType, eventCode, eventCode2, eventMessage);
        }
    }
    
    /**
     * Short form for events with no second code or message; it passes 0 and null.
     */
    public void dispatchEvent(int eventType, int eventCode) {
        if(listener == null) {
            return;
        }

        EventListener listener = this.listener.get();
        if(listener != null) {
            listener.handleSingleEvent(eventType, eventCode, 0, null);
        }
    }
}
