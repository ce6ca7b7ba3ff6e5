package com.dornevia.jchavez17.smarttrack.Interfaces;

import com.dornevia.jchavez17.smarttrack.SessionManager;

import java.util.HashMap;

/**
 * Implemented by the activity that hosts the units fragment.
 */
public interface Papyrus {

    SessionManager getSession();

    /**
     * Returns whether the message was handled. UnitsActivity always returns false.
     */
    boolean sendMessage(String from, HashMap<String, Object> messageData);
}
