/*
 * Models a conversation input made of several questions. Each Item has an ID, a title, choice
 * options and its own error flag, separate from the error flag the whole input inherits. Both
 * classes are Serializable, and their fields are exposed only through getters, plus the error
 * setters.
 */
package com.swrve.sdk.conversations.engine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MultiValueLongInput extends InputBase implements Serializable {
    private String description;
    private ArrayList<Item> values;

    public String getDescription() {
        return description;
    }

    public ArrayList<Item> getValues() {
        return values;
    }

    public static class Item implements Serializable {
        private String question_id;
        private String title;
        private ArrayList<ChoiceInputItem> options;
        private boolean error;

        public String getQuestionId() {
            return question_id;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<ChoiceInputItem> getOptions() {
            return options;
        }

        public boolean hasError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }
    }
}
