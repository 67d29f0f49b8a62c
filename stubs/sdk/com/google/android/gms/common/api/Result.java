// Stand-in for Google Play services' Result: an answer with its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
