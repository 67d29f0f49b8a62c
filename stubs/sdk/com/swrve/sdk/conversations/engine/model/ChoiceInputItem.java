// Stand-in for the Swrve SDK's ChoiceInputItem, one option of a conversation question.
package com.swrve.sdk.conversations.engine.model;

import java.io.Serializable;

public class ChoiceInputItem implements Serializable
{
}
