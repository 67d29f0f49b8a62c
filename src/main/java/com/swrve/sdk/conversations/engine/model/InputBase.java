/*
 * Base for conversation inputs, holding an error flag that callers set and an optional flag fixed
 * at false.
 */
package com.swrve.sdk.conversations.engine.model;

public class InputBase extends ConversationAtom {
    private boolean error;
    private boolean optional = false;

    public boolean isOptional() {
        return optional;
    }

    public boolean hasError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
