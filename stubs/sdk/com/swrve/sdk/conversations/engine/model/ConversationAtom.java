// Stand-in for the Swrve SDK's ConversationAtom, the base of conversation model items.
package com.swrve.sdk.conversations.engine.model;

import java.io.Serializable;

public class ConversationAtom implements Serializable
{
}
