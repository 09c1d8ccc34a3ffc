/*
 * Uses the Audio306903 screen's context menu, and once Audio306889's, to check the steps between
 * choosing a sound type and the start of SetRingtoneService. Those steps are the menu entry shown
 * for a phone radio, the write-settings check done through app ops, the storage permission request
 * with its rationale dialog, and the toasts that refuse a request. start, pick and idle come from
 * TrackInfoScreenTest, and ServiceHost supplies the app and runs any started service. The started
 * helper consumes the started-service queue, so each call sees only what was started since the
 * previous one.
 */
package com.telbevik.ellymangatsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.*;
import static android.telephony.TelephonyManager.*;
import static com.telbevik.ellymangatsongs.TrackInfoScreenTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from a screen's context menu (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {
    private static final String EXTRA = "com.telbevik.ellymangatsongs.SetRingtoneService.";
    /**
     * JUnit makes a new test instance per test, so each test gets its own host and services.
     */
    private final ServiceHost host = new ServiceHost();

    @Before
    public void setUp() {
        // By default storage is mounted and writable, so each test undoes only what it checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private void canWriteSettings(boolean granted) {
        // Writing settings is granted through an app-op for this app's uid and package;
        // MODE_ERRORED makes the check fail.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the work posted by the click run before the test goes on.
        idle();
    }

    /** Answers the screen's storage permission request with the grant. */
    private void grant(Activity screen) {
        // Checks that the screen asked for exactly the storage permission, and grants it in the
        // shadow before the callback, so checks made in the callback see it granted.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Folder, track and type of the SetRingtoneService request the screen started, or null. */
    private String started() {
        // Takes the next started service off the queue; null means nothing was started since the
        // last call.
        Intent intent = shadowOf(host.app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        // For example, "Audio306903/tone_c.wav " followed by the type constant, as in the
        // assertions below.
        return intent.getStringExtra(EXTRA + "AUDIO_FOLDER") + "/" + item.uri + " "
                + intent.getIntExtra(EXTRA + "RINGTONE_TYPE", 0);
    }

    @Test
    public void ringtoneIsOfferedOnlyWithAPhoneRadio() throws Exception {
        ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
        Audio306903 screen = start(host);
        // The phone type is set after start, and the two different menus show that it is read each
        // time the menu is built.
        phone.setPhoneType(PHONE_TYPE_GSM);
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                pick(screen, 0, null));
        phone.setPhoneType(PHONE_TYPE_NONE);

        assertEquals(asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                pick(screen, 0, null));
    }

    @Test
    public void writeSettingsRationaleOpensTheSystemScreenAndTheGrantGoesOn() throws Exception {
        // Denied before start, so picking a sound shows the rationale dialog first.
        canWriteSettings(false);
        Audio306903 screen = start(host);
        pick(screen, 0, "Set as notification sound");
        button(BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.telbevik.ellymangatsongs",
                settings.getAction() + " " + settings.getDataString());
        // Nothing starts before the settings screen returns.
        assertNull(started());
        canWriteSettings(true);
        // With the permission now granted, the result resumes the pending notification request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals("Audio306903/tone_c.wav " + RingtoneManager.TYPE_NOTIFICATION, started());
    }

    @Test
    public void declinedOrCancelledWriteSettingsRationaleDropsTheRequest() throws Exception {
        Audio306903 screen = start(host);
        // Both ways of leaving the dialog are checked, declining and cancelling.
        for (boolean cancel : new boolean[]{false, true}) {
            canWriteSettings(false);
            pick(screen, 0, "Set as alarm sound");
            if (cancel) {
                ShadowDialog.getLatestDialog().cancel();
                idle();
            } else {
                button(BUTTON_NEGATIVE);
            }
            canWriteSettings(true);
            // Even with the permission now granted, a late result starts nothing, so the request
            // was dropped.
            screen.onActivityResult(50, Activity.RESULT_OK, null);
            assertNull(started());
        }
        // Neither exit opened the system settings screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void storageRationaleAsksAndTheGrantSetsTheChosenTrack() throws Exception {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With a rationale due, picking shows a dialog, and its positive button leads to the
        // permission request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Audio306903 screen = start(host);
        // Item 1 of this screen is tone_d.wav.
        pick(screen, 1, "Set as alarm sound");
        button(BUTTON_POSITIVE);
        assertNull(started());
        grant(screen);

        assertEquals("Audio306903/tone_d.wav " + RingtoneManager.TYPE_ALARM, started());
    }

    @Test
    public void grantedRequestSetsTheRingtoneThroughTheService() throws Exception {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // A provider registered for the media store lets the service's insert succeed.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaProvider());
        Audio306903 screen = start(host);
        pick(screen, 0, "Set as ringtone");
        grant(screen);
        // Runs the started SetRingtoneService through the host, since nothing else would.
        host.run();

        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals(EXTRA + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamNoPhoneRadioAndMissingStorageAreRefused() throws Exception {
        // Item 2 of Audio306889's list is a live stream, which is refused with a toast.
        pick(start(host, Robolectric.buildActivity(Audio306889.class)), 2, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        Audio306903 screen = start(host);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(screen, 0, "Set as ringtone");
        // The phone radio is removed after the pick but before the grant, and the refusal still
        // comes once the grant arrives.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(PHONE_TYPE_NONE);
        grant(screen);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the toast comes straight after the pick, with no permission
        // step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(started());
    }
}
