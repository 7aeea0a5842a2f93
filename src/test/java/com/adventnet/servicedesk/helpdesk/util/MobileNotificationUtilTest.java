/*
 * Exercises the MobileNotificationUtil singleton against the test database: the order of the three
 * notifications, the script that ticks the form's boxes, the isMessageSendable gate and saving a
 * submitted form. The test changes the stored settings and then reads back their audit rows, so
 * every assertion depends on the seeded starting state.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class MobileNotificationUtilTest {

	@Test
	public void listsSavesAndGatesMobileNotifications() throws Exception {
		MobileNotificationUtil util = MobileNotificationUtil.getInstance();
		assertEquals("RequestAdd,RequestReply,RequestAssign", util.getMobileNotificationsList().stream().map(i -> i.getNotification()).collect(Collectors.joining(",")));
		assertEquals("parent.document.getElementById('MobNotif_RequestAdd').checked = true;parent.document.getElementById('MobNotif_RequestAdd_force').disabled = false;"
				+ "parent.document.getElementById('MobNotif_RequestReply').checked = true;parent.document.getElementById('MobNotif_RequestReply_force').disabled = false;"
				+ "parent.document.getElementById('MobNotif_RequestReply_force').checked = true;", util.getNotificationSelectionScript());
		// With the seeded settings only RequestReply's force box is ticked, as the script shows:
		// RequestAdd is sendable for false but not for true, RequestReply for true, and
		// RequestAssign not for false.
		assertTrue(util.isMessageSendable("RequestAdd", false));
		assertFalse(util.isMessageSendable("RequestAdd", true));
		assertTrue(util.isMessageSendable("RequestReply", true));
		assertFalse(util.isMessageSendable("RequestAssign", false));

		Map<String, String> form = Map.of("MobNotif_RequestReply", "on", "MobNotif_RequestAssign", "on", "MobNotif_RequestAssign_force", "on");
		// The HttpServletRequest is a dynamic Proxy whose getParameter answers from the form map;
		// absent keys and every other method give null, as an unticked box would.
		util.updateMobileNotifications((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? form.get(args[0]) : null));
		assertFalse(util.isMessageSendable("RequestAdd", false));
		assertFalse(util.isMessageSendable("RequestReply", true));
		assertTrue(util.isMessageSendable("RequestAssign", true));
		// One audit row per changed setting: RequestAdd goes off (true to false), RequestReply's
		// force goes off, and RequestAssign and its force go on. RequestReply itself stays on and
		// leaves no row.
		assertEquals("requestadd true false 1,requestreply_notify_always true false 2,requestassign false true 3,requestassign_notify_always false true 3",
				TestDb.query("SELECT FIELD, OLDVALUE, NEWVALUE, ENTITYID FROM AdminAuditHistory WHERE ENTITY = 'mobile_app_notification_rule' ORDER BY AUDITID"));
	}
}
