package com.garsazo.engine;

/**
 * Receives elapsed time since the previous update, as int milliseconds.
 */
public interface IUpdateListener {
    /**
     * Called to update data.
     * @param deltaTime Time elapsed since previous update (ms)
     */
    void update(int deltaTime);
}
