/*
 * Holds ARouter postcards with the interceptor callbacks that stopped them, in one
 * last-in-first-out stack per scenario key, inside a lazily created singleton. pushPostcard stores
 * an entry while an interceptor holds a navigation. popAndInvoke for the same key later removes
 * the newest entry and calls onContinue, so ARouter finishes that navigation.
 */
package com.cyvonex.android.router;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 按key保存postcard及其拦截回调，出栈时继续执行该postcard
 *
 * 不同场景分不同的key
 */

public class CallbackStack {

    /**
     * A key's stack is created on its first push and stays in the map after it empties.
     */
    private Map<String, Stack<CallbackEntry>> stacks = new ConcurrentHashMap<>();

    private CallbackStack() {

    }

    private static class InstanceHolder {
        public static CallbackStack instance = new CallbackStack();
    }

    public static CallbackStack getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Synchronized so two first pushes for one key cannot each create a stack and lose one.
     */
    public synchronized void push(String key, CallbackEntry entry) {
        Stack<CallbackEntry> stack = stacks.get(key);
        if (stack == null) {
            stack = new Stack<>();
            stacks.put(key, stack);
        }

        stack.push(entry);
    }

    public void pushPostcard(String key, Postcard postcard, InterceptorCallback callback) {
        CallbackEntry entry = new CallbackEntry(postcard, callback);
        push(key, entry);
    }

    private CallbackEntry pop(String key) {
        Stack<CallbackEntry> stack = stacks.get(key);
        if (stack != null && !stack.isEmpty()) {
            return stack.pop();
        } else
            return null;
    }

    /**
     * Gives false for a missing or empty stack; an entry lacking its postcard or callback is still
     * popped, but then dropped.
     */
    public boolean popAndInvoke(String key) {
        CallbackEntry entry = pop(key);
        if (entry == null || entry.postcard == null || entry.callback == null) {
            return false;
        } else {
            entry.callback.onContinue(entry.postcard);
            return true;
        }
    }

    public static class CallbackEntry {
        public Postcard postcard;
        public InterceptorCallback callback;

        public CallbackEntry() {

        }

        public CallbackEntry(Postcard p, InterceptorCallback c) {
            this.postcard = p;
            this.callback = c;
        }
    }
}
