// Stand-in for Firebase JobDispatcher (not served anywhere; it ran jobs through the Play services app):
// what a started JobService is handed for its job.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
