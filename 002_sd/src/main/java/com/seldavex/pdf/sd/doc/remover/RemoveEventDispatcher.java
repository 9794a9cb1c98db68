/*
 * Keeps one shared registry of the removal jobs that are waiting or running, keyed by removal
 * type, so that only one job per type exists at a time. Jobs register their info when they are
 * constructed and drop it when they finish, and callers can read the live map to see which types
 * are busy and how far they have got.
 */
package com.seldavex.pdf.sd.doc.remover;

import com.seldavex.common.code.SeldavexException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.seldavex.common.code.SeldavexProducts.COMMON;
import static com.seldavex.pdf.sd.doc.remover.RemoveEventType.DELETE;
import static com.seldavex.pdf.sd.doc.remover.RemoveEventType.REGISTER;

public class RemoveEventDispatcher {

    /**
     * Kept volatile so another thread never sees a half-built instance through the unlocked null
     * check in getInstance.
     */
    private static volatile RemoveEventDispatcher instance;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from each creating one.
     */
    public static RemoveEventDispatcher getInstance() {
        if (instance == null) {
            synchronized (RemoveEventDispatcher.class) {
                if (instance == null) instance = new RemoveEventDispatcher();
            }
        }
        return instance;
    }

    /**
     * Holds at most one info per type, because REGISTER rejects a type that is already present.
     */
    private Map<RemoveType, RemoveInfo> removeInfoMap = new ConcurrentHashMap<>();

    /**
     * REGISTER throws if the type is already present. DELETE drops the entry for the type,
     * whichever info holds it. Synchronized, so two registrations of one type cannot both pass.
     */
    public synchronized void addEventListener(RemoveEventType eventType, RemoveInfo removeInfo) {
        if (REGISTER == eventType) {
            if (removeInfoMap.containsKey(removeInfo.getType())) {
                throw new SeldavexException(COMMON, 200000).message("해당 작업이 진행중이거나 대기중입니다. - %s", removeInfo.getType());
            }
            removeInfoMap.put(removeInfo.getType(), removeInfo);
        } else if (DELETE == eventType) {
            removeInfoMap.remove(removeInfo.getType());
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see entries appear and disappear as jobs
     * start and end.
     */
    public Map<RemoveType, RemoveInfo> getRemoveInfoMap() {
        return removeInfoMap;
    }

}
