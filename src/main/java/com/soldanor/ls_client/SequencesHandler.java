package com.soldanor.ls_client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * A container of sequences used to separate messages
 * according to their sequence IDs.
 */
class SequencesHandler {
    
    /**
     * No locking here; callers must serialize access.
     */
    private HashMap<String,SequenceHandler> mess = new HashMap<String,SequenceHandler>();
    
    /**
     * Creates the sequence on first use, so it never returns null.
     */
    SequenceHandler getSequence(String sequence) {
        SequenceHandler ret = mess.get(sequence);
        if (ret == null) {
            ret = new SequenceHandler();
            mess.put(sequence, ret);
        }
        return ret;
    }
    
    /*
     * Resets the container and returns the previous sequences.
     */
    Iterator<Map.Entry<String,SequenceHandler>> reset() {
        // The iterator walks the old map, which nothing else references after the swap, so later
        // getSequence calls do not affect it.
        Iterator<Map.Entry<String,SequenceHandler>> iter = mess.entrySet().iterator();
        mess = new HashMap<String,SequenceHandler>();
        return iter;
    }
    
}
