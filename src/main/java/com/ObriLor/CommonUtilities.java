package com.ObriLor;

/**
 * Holds constants only. DISPLAY_MESSAGE_ACTION and EXTRA_MESSAGE must be identical on both the
 * sending and the receiving side of the broadcast.
 */
public final class CommonUtilities 
{
    
    /**
     * Base URL of the server
     */
    static final String SERVER_URL = null;
 
    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
 
    /**
     * Tag used on log messages.
     */
    static final String TAG = "TalteBex";
 
    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.TalteBex.DISPLAY_MESSAGE";
 
    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
 
}
