// Stand-in for the vendor's com.fenvevo.merchant.util.Utils, written from this project's callers
// (KeyboardUtils); the card-reader merchant app it belongs to is not in the commit.
package com.fenvevo.merchant.util;

public class Utils {

    /** A Runnable that carries the value it works on. */
    public abstract static class RunnableWithArgument<T> implements Runnable {
        private final T argument;

        public RunnableWithArgument(T argument) {
            this.argument = argument;
        }

        public T getArgument() {
            return argument;
        }
    }
}
