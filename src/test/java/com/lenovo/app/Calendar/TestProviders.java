/*
 * Binds stub content providers to the calendar, contacts and media authorities, so screens under
 * test can resolve those URIs; call it before opening any screen.
 */
package com.lenovo.app.Calendar;

import org.robolectric.Robolectric;

/** Registers the stand-ins of stubs/ for other apps' providers, as the start does. */
public final class TestProviders {
    public static void install() {
        Robolectric.setupContentProvider(stubs.CalendarProviderStub.class, "com.android.calendar");
        Robolectric.setupContentProvider(stubs.ContactsProviderStub.class, "com.android.contacts");
        Robolectric.setupContentProvider(stubs.MediaProviderStub.class, "media");
    }
}
