// Stand-in for Google Play services' PersonBuffer: the people a load found.
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {
    private final List<Person> mPeople;

    public PersonBuffer(List<Person> people) { mPeople = people; }

    public int getCount() { return mPeople.size(); }

    public Person get(int position) { return mPeople.get(position); }

    public void close() { }
}
