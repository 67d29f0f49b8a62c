// Stand-in for Google Play services' Plus.PeopleApi: the visible people a test put in (none by default), the current person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    /** The player's visible people (set by a test). */
    public final List<Person> visible = new ArrayList<>();

    /**
     * This stub ignores the page token and answers at once from a copy of visible, while the real
     * API loads a page from the server.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        final Status status = Status.of(client);
        final PersonBuffer buffer = new PersonBuffer(new ArrayList<>(visible));
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() { return status; }

            public PersonBuffer getPersonBuffer() { return buffer; }
        });
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        Player player = Games.Players.getCurrentPlayer(client);
        return player == null ? null : new Person(player.getPlayerId(), player.getDisplayName(), null);
    }
}
