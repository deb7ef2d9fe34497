package com.garsazo.media;

/**
  * Simple wrapper for the sound data
  */
public class Sound {

    /**
      * sound data
      */
    protected byte[] data;

    /**
      * Sound type
      */
    protected byte type;

     /**
      * Sound contructor
      */
    public Sound(byte[] soundData, byte soundType) {
        // Keeps a reference to the caller's array; no copy is made.
        data = soundData;
        type = soundType;
    }

}
