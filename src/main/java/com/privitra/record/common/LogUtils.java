/*
 * Prints each session-info entry as an indented "key: value" line in HashMap iteration order; a
 * null value makes the toString call throw.
 */
package com.privitra.record.common;

import java.util.HashMap;

public class LogUtils {

    public static void printSessionInfo(HashMap<String, Object> sessionInfo) {
        System.out.println("RDP sessionInfo: ");
        for (String key : sessionInfo.keySet()) {
            String value = sessionInfo.get(key).toString();
            System.out.println("\t"+ key + ": " + value);
        }
        System.out.println("");
    }
    
}
