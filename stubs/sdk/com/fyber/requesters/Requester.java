// Stand-in for the Fyber SDK's Requester base: request parameters, which only the ad server reads.
package com.fyber.requesters;

public abstract class Requester {
    public Requester addParameter(String key, String value) { return this; }
}
