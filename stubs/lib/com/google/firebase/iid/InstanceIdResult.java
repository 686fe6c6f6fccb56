/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid only works against Google's servers,
 * which can't be reached here): the push token of this app instance.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
