/*
 * Holds "Finish", the status that handle implementations can return; onScriptEvent ignores it.
 */
package com.cocos.utils.base;

/** What a BaseEventListener's handle answers. */
public final class EventStatus {
    public static final String Finish = "Finish";
}
