package com.garsazo.engine;

import com.garsazo.states.StateMachine;

/**
 * Active timers sit in a static queue sorted ascending by trigger time (start time plus
 * remaining), at most MAX_TIMERS entries.
 */
public class Timer{
    private static final int MAX_TIMERS = 15;
    protected static final Timer[] queueTimers = new Timer[MAX_TIMERS];
    public static int timersCount = 0;
    
    /**
     * get the timers for a given domain
     * @param domain
     */
    public static Timer[] getDomainTimers(int domain){
        // Returns null, not an empty array, when the domain has no active timers.
        int count = 0;
        for(int i=0; i<timersCount; i++){
            if(queueTimers[i].parentDomain == domain)
                count++;
        }
        if(count == 0)
            return null;
        Timer[] domainTimers = new Timer[count];
        int j=0;
        for(int i=0; i<timersCount; i++){
            if(queueTimers[i].parentDomain == domain)
                domainTimers[j++]=queueTimers[i];
        }
        return domainTimers;
    }
    
    
    public Event tickEvent = new Event();    
    public int parentDomain;
    
    private long startTime;
    public int interval;
    public int remaining;
    private boolean active;
    private boolean retrigger;

    /**
     * With interval 0, start() without arguments does nothing until an interval is set.
     */
    public Timer(){
        this.interval = 0;
    }

    public Timer(int interval, boolean retrigger){
        this.setInterval(interval);
        this.setRetriggerable(retrigger);
        this.remaining = this.interval;
    }
    
    
    public void start(int interval, boolean retrigger){
    	this.setInterval(interval);
        this.setRetriggerable(retrigger);
        this.remaining = this.interval;
        
        this.startTime = Controller.getAppCurentTime();
        this.parentDomain = StateMachine.currentStateHandler;
        // Removing first forces a re-sort, since addToQueue skips timers that are already active.
        Timer.removeFromQueue(this);
        Timer.addToQueue(this);
        
    }

    /**
     * Start a timer using the current interval and retrigger parameters
     */
    public void start(){
        if(interval>0)
            start(interval, retrigger);
    }

    public void stop(){
        Timer.removeFromQueue(this);
    }

    public void pause(){
        if(!this.active)
            return;
    	// Keeps only the unused part. E.g. interval 1000 paused after 300 ms leaves 700, and
    	// resume() then triggers 700 ms later.
    	this.remaining -= Controller.getAppCurentTime() - this.startTime;
        Timer.removeFromQueue(this);
    }

    /**
     * Once the timer is running, delays the execution of the timer for a given
     * amount of time.
     * @param delay delay interval in ms
     */
    public void delay(int delay){ 
        if(delay <=0)
            return;
        
    	this.remaining += delay;
        //requeue to keep the queue sorted by trigger time
        if(active){
            // The trigger time changed, so requeue to keep the queue sorted; a paused timer keeps
            // the longer remaining time for resume().
            Timer.removeFromQueue(this);
            Timer.addToQueue(this);
        }
    }

    /**
     * Resume the timer from a previously paused state.
     */
    public void resume(){
        if(this.active)
            return;
        this.startTime = Controller.getAppCurentTime();
        Timer.addToQueue(this);
    }

    /**
     * Add a timer to the queue of timers according to its trigger time in a sorted
     * manner.
    */
    private static void addToQueue(Timer timer){
        if(timer.active)
            return;

        // Throws before marking the timer active, so a rejected timer stays inactive.
        if(timersCount == MAX_TIMERS)
    		   throw new RuntimeException("Maximum number of timers reached.");
        timer.active = true;
        
        int index = 0, i = timersCount-1;
		while(i >= 0){
            // Walks from the end shifting later timers up; a new timer goes before equal ones.
            // E.g. 100, 200, 300 plus a new 200 gives 100, 200 (new), 200, 300.
            if(queueTimers[i].getTriggerTime() < timer.getTriggerTime()){
                index = i + 1;
                break;
            }else
                queueTimers[i+1] = queueTimers[i];
            i--;
        }
        queueTimers[index] = timer;
        timersCount++;
    }

    /**
     * Kills the timer when it's not required anymore. The remaining interval
     * of the timer is discarded.
     */
    public void kill(){
        Timer.removeFromQueue(this);
    }

    public boolean isActive(){
        return this.active;
    }

    public void setRetriggerable(boolean retrigger){
        this.retrigger = retrigger;
    }

    public boolean isRetriggerable(){
        return this.retrigger;
    }

    public void setInterval(int interval){
    	// Non-positive intervals become 1.
    	this.interval = interval <=0 ? 1 : interval;
    }


    public int getInterval(){
        return this.interval;
    }

    public int getElapsed(){
        return (int)(Controller.getAppCurentTime()-this.startTime);
    }

    
    protected long getTriggerTime(){
        return this.startTime+this.remaining;
    }

    private static void removeFromQueue(Timer timer){
        if(!timer.active)
            return;
        timer.active = false;

        int nb = 0;
        for(int i=0;i<timersCount;i++){
            if(queueTimers[i] == timer){
                nb++;
                timersCount--;
            }
            if (nb > 0 && i + nb < MAX_TIMERS){
            	queueTimers[i] = queueTimers[i+nb];
            }
            
        }
        // Clears the slots vacated at the tail.
        for(int i = timersCount;i<timersCount+nb;i++)
            queueTimers[i] = null;
    }
}
