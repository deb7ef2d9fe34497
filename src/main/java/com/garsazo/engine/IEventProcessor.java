package com.garsazo.engine;

/**
 * Implement this interface to receive a call back upon a particular event, if
 * the object is added as an event processor
 */
public interface IEventProcessor{
    /**
     * Process an event for a particular object.
     * @param args
     */
    public void processEvent(EventArgs args);
    
}
