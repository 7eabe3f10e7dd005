/*
 * Holds the messages of one sequence, keyed by a progressive number that enqueue assigns starting
 * at 1. Outcomes are released in order through ifFirstHasOutcomeExtractIt, which advances peek
 * only when the next expected message has an outcome. ifHasOutcomeExtractIt removes any message by
 * its number.
 */
package com.soldanor.ls_client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * A sequence handler: it contains the MessageManager structures to be sent to the server,  
 * one for each PROG (and all for the same sequence). 
 */
class SequenceHandler {
    
    private ConcurrentHashMap<Integer,MessageManager> messages
                                        = new ConcurrentHashMap<Integer,MessageManager>();
    /**
     * Next progressive number to be released in order; it starts at 1 to match the first number
     * that enqueue assigns.
     */
    private Integer peek = 1;
    private Integer prog = 0;
    
    public synchronized int enqueue(MessageManager message) {
        prog++;
        messages.put(prog, message);
        message.enqueued(prog);
        return prog.intValue();
    }
    
    public synchronized Iterator<Map.Entry<Integer,MessageManager>> iterator() {
        return messages.entrySet().iterator();
    }
    

    /**
     * For example, with messages 1 and 2 queued and only 2 having an outcome, this returns null;
     * once 1 has its outcome it returns 1 and peek becomes 2, and the next call returns 2.
     */
    public synchronized MessageManager ifFirstHasOutcomeExtractIt() {
        MessageManager ret = ifHasOutcomeExtractIt(peek);
        
        if (ret == null) {
            return null;
        }
        else {
            peek++;
            return ret;
        }
    }
    
    /**
     * Not synchronized; it relies on the concurrent map for a consistent read.
     */
    public MessageManager getMessage(int prog) {
        return messages.isEmpty() ? null : messages.get(prog);
    }
    
    public synchronized MessageManager ifHasOutcomeExtractIt(int prog) {
        MessageManager ret = null;
        
        MessageManager mess = getMessage(prog);
        if (mess != null && mess.hasOutcome()) {
            this.messages.remove(prog);
            ret = mess;
        }
        
        return ret;
    }
}
