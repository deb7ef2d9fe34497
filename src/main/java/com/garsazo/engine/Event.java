package com.garsazo.engine;

import com.garsazo.sapi.Control;
import com.garsazo.states.StateMachine;

/**
 * Holds this event's processor list plus a static ring buffer of raised EventArgs shared by all
 * events. The buffer holds at most MAX_EVENTS_NUMBER entries; raise() throws once it is full.
 */
public class Event {
    private static final int MAX_EVENTS_NUMBER = 20;
    private static final int MAX_PROCESSORS_NUMBER = 15;
    /**
     * Live entries start at eventsIndex and run for eventsCount slots, wrapping modulo
     * MAX_EVENTS_NUMBER. E.g. head 18 with count 4 uses slots 18, 19, 0, 1.
     */
    private static EventArgs[] queueEventsArgs = new EventArgs[MAX_EVENTS_NUMBER];
    private static int eventsCount;

    private static int eventsIndex;
    /** Events of the batch left to process, the one being executed still included. */
    private static int eventsProcessedCount;
    
    
    
    /**
     * Discard all queued occurrences of the given event.
     */
    public static void discardEvent(Event event) {
        int nb = -1, realIndex;
        int itemsFound = 0;
        int len = eventsCount;
        // len is fixed before the loop while eventsCount shrinks with each removal; positions past
        // the new count are the vacated tail and get nulled.
        while (++nb < len) {
            realIndex = (eventsIndex + nb) % MAX_EVENTS_NUMBER;
            if(nb >= eventsCount){
                queueEventsArgs[realIndex] = null;
                continue;
            }
            if (queueEventsArgs[realIndex].event == event) {
                queueEventsArgs[realIndex].dispose();
                queueEventsArgs[realIndex] = null;
                itemsFound++;
                eventsCount--;
                // nb < eventsProcessedCount - 1 means the removed entry was still waiting in the
                // running batch, so the batch shrinks and processRaisedEvents does not step onto
                // events raised after the batch began.
                if(eventsProcessedCount>0 && eventsIndex+nb<eventsIndex+eventsProcessedCount-1){
                    eventsProcessedCount--;
                }
                // Revisit this position, which the shift below refills from further along the
                // queue.
                nb--;
            }
            // Once anything has been removed, each slot is refilled from itemsFound positions
            // ahead so the survivors stay contiguous from the head.
            if (itemsFound > 0) {
                queueEventsArgs[realIndex] = queueEventsArgs[(realIndex + itemsFound) % MAX_EVENTS_NUMBER];
            }
        }
            
        
    }
    /**
     * process all raised events at a particular time only.
     */
    public static void processRaisedEvents(){
        // Only the events queued now form the batch; events raised while it runs wait for the next
        // call.
        eventsProcessedCount = eventsCount;
        while(eventsProcessedCount>0){
            processNextEvent();
            eventsProcessedCount--;
        }
    }

    /**
     * Precondition: the queue is not empty; the head slot is dereferenced without a null check.
     */
    private static void processNextEvent(){
        EventArgs e = queueEventsArgs[eventsIndex];
        queueEventsArgs[eventsIndex] = null;
        eventsIndex = (eventsIndex+1)%MAX_EVENTS_NUMBER;
        if(e.parentDomain !=StateMachine.currentStateHandler){
            // requeue the event at the end until its domain becomes current
            int realIndex = (eventsIndex+eventsCount-1)%MAX_EVENTS_NUMBER;
            // The count stays unchanged: the head has already advanced, so head + count - 1 is the
            // first free slot. A requeued event is not retried within the same batch.
            queueEventsArgs[realIndex] = e;
        }else{
            // Decremented before execute so processors can raise new events into the freed slot.
            eventsCount--;
            e.execute();
            e.dispose();
        }
    }
    /**
     * clear all events. No event processing will occur.
     */
    public static void clearEvents(){
        // Disposes every slot, not just the live range, and resets the batch counter so a running
        // batch stops.
        int i = 0;
        while(i<MAX_EVENTS_NUMBER){
            if(queueEventsArgs[i] != null)
                queueEventsArgs[i].dispose();
            queueEventsArgs[i] = null;
            i++;
        }
        eventsCount =0;
        eventsIndex = 0;
        eventsProcessedCount = 0;
    }

    /**
     * Discard all queued events raised within the given domain.
     */
    public static void discardDomainEvents(int domain) {
        int nb = -1, realIndex;
        int itemsFound = 0;
        int len = eventsCount;
        while (++nb < len) {
            realIndex = (eventsIndex + nb) % MAX_EVENTS_NUMBER;
            if(nb >= eventsCount){
                queueEventsArgs[realIndex] = null;
                continue;
            }
            if (queueEventsArgs[realIndex].parentDomain == domain) {
                queueEventsArgs[realIndex].dispose();
                queueEventsArgs[realIndex] = null;
                itemsFound++;
                eventsCount--;
                if(eventsProcessedCount>0 && eventsIndex+nb<eventsIndex+eventsProcessedCount-1){
                    eventsProcessedCount--;
                }
                nb--;
            }
            if (itemsFound > 0) {
                queueEventsArgs[realIndex] = queueEventsArgs[(realIndex + itemsFound) % MAX_EVENTS_NUMBER];
            }
        }
    }

    public int type = 0;

    /**
     * Parallel arrays: procsStateHandlers[i] belongs to procs[i]. Both are filled from index 0 up
     * to procsCount, at most MAX_PROCESSORS_NUMBER entries.
     */
    protected IEventProcessor[] procs = new IEventProcessor[MAX_PROCESSORS_NUMBER];
    protected int[] procsStateHandlers = new int[MAX_PROCESSORS_NUMBER];
    protected int procsCount = 0;
    
    /**
     * When true, a processor runs only if its state handler equals the domain the event was raised
     * in.
     */
    public boolean restrictedToCurrentState = false; 
    
    public EventArgs args = new EventArgs(this);

    public void raise() {
        EventArgs e = args.getClone();
        // The queued copy keeps the state handler current at raise time; processNextEvent delivers
        // it only while that handler is current.
        e.parentDomain = StateMachine.currentStateHandler;
        if(eventsCount == MAX_EVENTS_NUMBER)
            throw new RuntimeException("The maximum number of events has been reached. Stack is full...");
        int realIndex = (eventsIndex+eventsCount++)%MAX_EVENTS_NUMBER;
        queueEventsArgs[realIndex]=e;
    }
    
    public void execute(){
        args.execute();
    }

    public void addProcessor(IEventProcessor proc) {
        addProcessor(proc, StateMachine.currentStateHandler);
    }

    /**
     * A processor already present is not added twice; only its state handler is replaced and its
     * position is kept.
     */
    public void addProcessor(IEventProcessor proc, int stateHandler) {
        for (int i = 0; i < procsCount; i++) {
            if (procs[i] == proc) {
                procsStateHandlers[i] = stateHandler;
                return;
            }
        }
        // For pointer events a Control goes in front of the first listed processor that is one of
        // its ancestors; otherwise it is appended.
        if(type == TYPE_POINTER_PRESSED_EVENT 
                || type == TYPE_POINTER_RELEASED_EVENT
                || type == TYPE_POINTER_DRAGGED_EVENT){
            //a child control is placed before its ancestor so that it receives
            //pointer events first
            if(proc instanceof com.garsazo.sapi.Control){
                com.garsazo.sapi.Control ctrl = (com.garsazo.sapi.Control)proc;
                int parentIdx = -1;
                for(int i=0;i<procsCount;i++){
                    if(parentIdx<0 && procs[i] instanceof com.garsazo.sapi.Control){
                        //search if this child is a descendant of the parent
                        com.garsazo.sapi.Control parent = ctrl.parent;
                        while(parent!=null){
                            if(parent == procs[i]){
                                parentIdx = i;//we found it. The newer processor is the child/grand.. of the previous.
                                break;
                            }
                            parent = parent.parent;
                        }
                        if(parentIdx >=0)
                        break;
                    }
                }
                if(parentIdx >=0){
                    //shift all trailing processors
                    for(int i=procsCount-1;i>=parentIdx;i--){
                        procs[i+1] = procs[i];
                        procsStateHandlers[i+1] = procsStateHandlers[i];
                    }
                    //put this processor before the parent
                    procsStateHandlers[parentIdx] = stateHandler;
                    procs[parentIdx] = proc;
                    procsCount++;
                    return;
                }
            }
        }
        
        
        procsStateHandlers[procsCount] = stateHandler;
        procs[procsCount++] = proc;
    }

    
    /**
     * Compacts in place: each survivor moves left by the number of matches seen so far, and the
     * freed tail of procs is nulled.
     */
    public void removeProcessor(IEventProcessor proc) {
        int nb = 0;
        int len = procsCount;
        for (int i = 0; i < len; i++) {
            if (procs[i].equals(proc)) {
                nb++;
                procsCount--;
            }
            if(i>=procsCount)
                procs[i] = null;
            else if (nb > 0) {
                procs[i] = procs[i + nb];
                procsStateHandlers[i] = procsStateHandlers[i + nb];
            }            
        }
    }
    
    /**
     * Removes every processor registered for stateHandler; after a match i steps back so the entry
     * shifted into that slot is tested too.
     */
    public void removeProcessorsWithStateHandler(int stateHandler){
        int nb = 0;
        for(int i=0;i<procsCount;i++){
            //shift left if there are forgotten "nullified" items
            if(nb>0){
                procs[i] = procs[i+nb];
                procs[i+nb] = null;
                procsStateHandlers[i] = procsStateHandlers[i+nb];
                procsStateHandlers[i+nb] = -1;
            }
            if(procsStateHandlers[i] == stateHandler){
                nb ++;
                procsCount--;
                i--;
            }
        }
        //if procs length is no dynamic, we need to remove null after exit (i=procsCount will become null)
        if(procsCount<procs.length && procs[procsCount] != null)
        {
            procs[procsCount] = null;
            procsStateHandlers[procsCount] = -1;
        }
    }
    
    /**
     * Only procs is cleared; stale procsStateHandlers values are overwritten by the next add.
     */
    public void clearProcessors(){
        for(int i=0;i<procsCount;i++){
            procs[i] = null;
        }
        procsCount = 0;
    }
    /**
     * Empty event used as a default value for user events
     */
    public static final int TYPE_USER_EVENT = 0;

    // SYSTEME EVENT TYPES (pre-defined events)
    /**
     * Fired by Timer at a specified time interval.
     */
    public static final int TYPE_TIMER_EVENT = 1;
    /**
     * Fired by View when it enters or leaves a stateHandler.
     */
    public static final int TYPE_CHANGE_STATE_EVENT = 2;
    /**
     * Fired by a layer when the region occupied by the layer is moved or resized.
     */
    public static final int TYPE_RECT_CHANGED_EVENT = 3;
    
    public static final int TYPE_KEY_PRESSED_EVENT = 4;
    
    public static final int TYPE_KEY_REPEATED_EVENT = 5;
    
    public static final int TYPE_KEY_RELEASED_EVENT = 6;
    
    public static final int TYPE_POINTER_PRESSED_EVENT = 7;
    
    public static final int TYPE_POINTER_DRAGGED_EVENT = 8;
    
    public static final int TYPE_POINTER_RELEASED_EVENT = 9;
    
}
