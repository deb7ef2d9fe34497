/*
 * Prints numbered log lines to standard output and keeps a debug text that paintDebug draws over
 * the screen in green, 20 characters per row, on a black band.
 */
package com.garsazo.utils;

import com.garsazo.lcdui.PaintHandler;

import javax.microedition.lcdui.Graphics;

public class Debug {
    /**
     * Counter prefixed to each printed line; incremented after every show call.
     */
    static int indexDebug = 0;
    private static String debug = "";

    public static void show(Class c, String s) {
        System.out.println("[" + indexDebug + "]" + "[" + c.getName() + "]" +
                           s);
        indexDebug++;
    }

    public static void show(String s) {
        System.out.println("[" + indexDebug + "]" + s);
        indexDebug++;
    }
    
    public static void setDebug(String debug){
        Debug.debug = debug;
    }
    
    public static void appendDebug(String debug){
        Debug.debug +=debug;
    }
    
    public static void paintDebug(){
        if(Debug.debug==null || Debug.debug.length() == 0)return;
        
        Graphics g = PaintHandler.g;
        int len = 20;
        g.setClip(0,0,Utils.SCREEN_WIDTH,Utils.SCREEN_HEIGHT);
        g.setColor(0);
        // The band is one 20-pixel row per 20 characters, plus one; 45 characters give 3 rows, 60
        // pixels.
        g.fillRect(0,0,Utils.SCREEN_WIDTH,len*(Debug.debug.length()/len+1));
        g.setColor(0x00ff00);
        int i=0;
        for(i=0;i< Debug.debug.length()/len+1;i++){
            // The last row takes whatever remains, so a length of exactly 60 draws an empty fourth
            // row.
            if(debug.length()<=(i+1)*len)
                g.drawString(Debug.debug.substring(i*len,Debug.debug.length()),2,1+i*len,0);
            else
                g.drawString(Debug.debug.substring(i*len,(i+1)*len),2,1+i*len,0);
        }

    }
}
