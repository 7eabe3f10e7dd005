package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdStatus;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;
import com.soldanor.ls_client.mpn.MpnSubscription;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Mobile push notifications: registration through the GCM stand-in, then the MPN requests
 * through the push stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MpnTest {

  @Test
  public void registersActivatesInquiresModifiesAndDeactivates() throws Exception {
    PushStandIn.ensureRunning();
    final BlockingQueue<String> registration = new LinkedBlockingQueue<>();
    Context context = RuntimeEnvironment.getApplication();
    LSClient.registerForMpn(context, "1234", new MpnRegistrationListener() {
      public void registrationSucceeded(String registrationId, MpnRegistrationIdStatus status) {
        registration.add(status + " " + registrationId);
      }

      public void registrationFailed(Exception e) {
        registration.add("failed " + e);
      }

      public void registrationIdChangeSucceeded(MpnRegistrationIdChangeInfo info) {
      }

      public void registrationIdChangeFailed(Exception e) {
      }
    });
    String registered = registration.poll(10, TimeUnit.SECONDS);
    assertTrue(registered, registered.startsWith("FirstUse 1234:"));

    LSClient client = new LSClient();
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = PushStandIn.URL;
    Events events = new Events();
    client.openConnection(info, events);
    try {
      MpnInfo scores = new MpnInfo(new SimpleTableInfo("ls_mpn", "MERGE", "v", false), "scores",
          Collections.singletonMap("match", "${v}"), null, "60");
      MpnSubscription subscription = client.activateMpn(scores, false);
      assertEquals(subscription, client.activateMpn(scores, true));
      assertEquals(MpnSubscriptionStatus.Active, subscription.checkStatus().getStatus());

      MpnSubscription inquired = client.inquireMpn(subscription.getMpnKey());
      assertEquals("DEFAULT", inquired.getMpnInfo().getTableInfo().getAdapterSet());
      assertEquals("${v}", inquired.getMpnInfo().getData().get("match"));

      MpnInfo changed = new MpnInfo(new SimpleTableInfo("ls_mpn", "MERGE", "v w", false), "scores", null, null, null);
      subscription.modify(changed);
      List<MpnSubscription> all = client.inquireAllMpn();
      assertEquals(1, all.size());
      assertEquals("v w", all.get(0).getMpnInfo().getTableInfo().getSchema());

      subscription.deactivate();
      assertTrue(subscription.isDeactivated());
      try {
        client.inquireMpn(subscription.getMpnKey());
        fail("inquired a deactivated subscription");
      } catch (PushUserException e) {
        assertEquals(45, e.getErrorCode());
      }
      client.activateMpn(scores, false);
      client.deactivateAllMpn();
      assertTrue(client.inquireAllMpn().isEmpty());
    } finally {
      client.closeConnection();
    }
  }
}
