/*
 * Hands push intents straight to MyFcmService on a device set to German and checks whether a
 * notification is posted and what it shows. Titles and bodies hold tagged texts such as <DE:text>;
 * the German part is shown, a DF part is used when the device language has none, and the TH tags
 * NTO and WC keep a message from being shown here.
 */
package gmin.app.reservations.pht.free.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import gmin.app.reservations.pht.free.CsAppStartActivity;

/** Job 30: a push message, as the messaging service gets it, on a device set to German. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class PushMessageTest {

    private static NotificationManager deliver(String title, String body) {
        // The RECEIVE action with gcm.n.* extras is the form a notification message reaches the
        // messaging service in; the channel id extra names the "news" channel.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.n.title", title).putExtra("gcm.n.body", body).putExtra("gcm.n.android_channel_id", "news");
        // startCommand delivers the intent synchronously, so any notification already exists when
        // deliver returns.
        Robolectric.buildService(MyFcmService.class, push).create().startCommand(0, 1);
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageInTheDeviceLanguagePostsANotificationThatOpensTheApp() {
        NotificationManager nm = deliver("<EN:News><DE:Neuigkeiten>", "<EN:Read on><DE:Weiterlesen>");
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Neuigkeiten", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Weiterlesen", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The content intent is a PendingIntent; its saved intent shows the start activity opens
        // with the body text in the "bd" extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CsAppStartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Weiterlesen", open.getStringExtra("bd"));

        // the rules: NTO hides it, WC needs the web calendar purchase (none), no text for this language nor DF: nothing
        assertEquals(0, shadowOf(deliver("<TH:NTO><DE:a>", "<DE:b>")).size());
        assertEquals(0, shadowOf(deliver("<TH:WC><DE:a>", "<DE:b>")).size());
        // Only French text and no DF part on a German device, so nothing is posted.
        assertEquals(0, shadowOf(deliver("<FR:a>", "<FR:b>")).size());
        // a DF text serves every language
        NotificationManager df = deliver("<FR:a><DF:Hinweis>", "<DF:Text>");
        // With French and DF parts only, the DF title "Hinweis" is shown.
        assertEquals("Hinweis", shadowOf(df).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
