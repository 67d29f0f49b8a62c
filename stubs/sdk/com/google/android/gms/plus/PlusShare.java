// Stand-in for Google Play services' PlusShare: the share screen is an Intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class PlusShare {
    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) { }

        public Builder setType(String mimeType) { mIntent.setType(mimeType); return this; }

        public Builder setText(CharSequence text) { mIntent.putExtra(Intent.EXTRA_TEXT, text); return this; }

        /**
         * The extra names for the URL and the recipient ids belong to this stub, not to the real
         * PlusShare.
         */
        public Builder setContentUrl(Uri uri) { mIntent.putExtra("contentUrl", uri); return this; }

        /** The ids of the user and the recipients. */
        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<>();
            if (user != null) ids.add(user.getId());
            for (Person person : recipients) ids.add(person.getId());
            mIntent.putStringArrayListExtra("recipientIds", ids);
            return this;
        }

        public Intent getIntent() { return mIntent; }
    }
}
