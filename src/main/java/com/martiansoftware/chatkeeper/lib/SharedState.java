package com.martiansoftware.chatkeeper.lib;

import unnamed.RuntimeContext;

/**
 * State shared by the whole run, made when the class is first read.
 */
public class SharedState {
    public static final RuntimeContext runtimeContext = new RuntimeContext();
}
