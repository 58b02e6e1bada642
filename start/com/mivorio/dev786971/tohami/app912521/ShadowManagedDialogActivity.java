/*
 * Replaces ShadowActivity's handling of Activity's managed-dialog calls with Activity's own code.
 * Each of the four overrides forwards through a reflector over ManagedDialogs to the real Activity
 * method.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The system's managed dialogs. Robolectric's ShadowActivity keeps showDialog's dialogs apart
 * from the activity's own records: it prepares a dialog only when it creates it, and the dialogs
 * are neither dismissed with the activity nor saved and restored when it is recreated, as a
 * device does when it is turned. This shadow lets Activity's own code run, as on a device.
 * Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct reflector call reaches Activity's real method instead of re-entering this
        // shadow. The activity's own dialog records then create, prepare, dismiss, save and
        // restore the dialog.
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, activity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
