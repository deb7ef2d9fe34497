package com.garsazo.engine;

/**
 * Lifecycle hooks: pause and resume bracket an interruption, destroy comes at termination.
 */
public interface IInterruptListener{
    /**
     * Called when the application is interrupted. Implement it to pause
     * a game, a thread or an animation.
     */
    public void interruptPause();
    
    /**
     * Called when the application resumes after an interruption.
     */
    public void interruptResume();
    /**
     * Called when the application terminates. Clear dependencies here.
     */
    public void interruptDestroy();
    
}
