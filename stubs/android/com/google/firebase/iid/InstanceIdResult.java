// Stand-in for Firebase's InstanceIdResult (not served before AndroidX): what FirebaseInstanceId's task yields.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
