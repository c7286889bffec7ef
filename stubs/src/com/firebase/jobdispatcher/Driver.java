// Stand-in for Firebase JobDispatcher's Driver: what hands jobs to a scheduler.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);
}
