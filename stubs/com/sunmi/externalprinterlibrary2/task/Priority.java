// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.task.Priority, written from this
// project's callers (BaseTask and its tasks; PriorityExecutor runs the lower ordinal first); the
// vendor's external printer library can't be had.
package com.sunmi.externalprinterlibrary2.task;

public enum Priority {
    HIGH, NORMAL, LOW
}
