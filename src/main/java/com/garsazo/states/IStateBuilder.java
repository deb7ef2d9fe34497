/*
 * Builds State instances; the state machine calls getState whenever a registered state is
 * instantiated.
 */
package com.garsazo.states;

public abstract interface IStateBuilder {
    public abstract State getState();
}
