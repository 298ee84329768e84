/*
 * Robolectric test that deleting one message, and then the whole conversation, removes them for
 * the signed-in account while the other member keeps both. Another member posts two texts to this
 * device's account by calling the server directly. The test deletes one text from its long-press
 * menu in the chat and the rest of the conversation from the conversation list. It then checks
 * four places: the chat view, the local store, this account's id list at the server and the other
 * member's own id list. Setup, navigation and server calls go through ChatTest's static helpers,
 * and the before and after hooks reuse ChatTest's routines.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14 the conversation list (and J13 deleting), through the chat helpers of ChatTest. */
@RunWith(RobolectricTestRunner.class)
public class ChatOverviewTest {

    @Before
    public void formerTestsEnd() {
        // Runs before each test so that background loads left by an earlier test in this JVM
        // finish first, rather than posting into screens that are gone.
        ChatTest.settleFormerTests();
    }

    @After
    public void pauseService() {
        // Pauses the service after each test so that its send worker does not keep running into
        // the next test.
        ChatTest.pauseTheService();
    }

    /** J13, J14: deleting a message and then the whole chat removes them for this account; the other member keeps them. */
    @Test
    public void deletedMessageAndChatAreGoneForThisAccountOnly() {
        AppDriver d = new AppDriver();
        // A random six-character suffix keeps the nicknames unique per run, so rows left on the
        // server by earlier runs cannot match.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        AppDriver.Member bert = new AppDriver.Member("Bert" + tag, "53.5520", "9.9940");
        SlidingWrapper shell = d.signIn("Dana" + tag, "PROXIMITY");
        String me = CommonBase.MyProfile.identifier;
        // Both texts are posted before the service starts, so the conversation list first shows
        // them as two unread messages.
        String one = ChatTest.send(bert, me, "first words");
        String two = ChatTest.send(bert, me, "second words");
        ChatTest.startService(d);

        ChatOverview overview = ChatTest.openConversations(d, shell);
        assertEquals("2", ((TextView) ChatTest.conversationRow(d, overview, "Bert" + tag).findViewById(R.id.txv_newmessagecount)).getText().toString());
        Chat chat = ChatTest.openChat(d, shell, overview, "Bert" + tag);
        d.waitFor("both messages", () -> AppDriver.texts(chat.getView()).contains("second words"));

        // One message, from its long-press menu
        ListView rows = ChatTest.list(chat, R.id.lst_messages);
        View first = ChatTest.childWithText(rows, "first words");
        rows.showContextMenuForChild(first);
        // The long-press menu appears as an AlertDialog, and the test relies on its first item
        // deleting the message.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        d.waitFor("the message gone", () -> !AppDriver.texts(chat.getView()).contains("first words"));
        // Deletion is checked apart from the view: the id must also leave this account's message
        // list at the server.
        d.waitFor("the message gone at the server", () -> !ChatTest.myIds().contains(one));

        // The chat, from the conversation list
        ChatTest.openConversations(d, shell);
        View row = ChatTest.conversationRow(d, overview, "Bert" + tag);
        ListView conversations = ChatTest.list(overview, R.id.lst_chats);
        // Calls the list's long-click listener directly, with the row's adapter position, which
        // shows a confirmation dialog fragment tagged fragment_common.
        conversations.getOnItemLongClickListener().onItemLongClick(conversations, row, conversations.getPositionForView(row), 0);
        // Idling lets the dialog fragment's transaction commit before the fragment is looked up by
        // its tag.
        AppDriver.idle();
        CommonDialogFragment ask = (CommonDialogFragment) shell.getSupportFragmentManager().findFragmentByTag("fragment_common");
        ask.getView().findViewById(R.id.flo_button_yes).performClick();
        // The empty-list view turning visible means the only conversation has left the list.
        d.waitFor("the conversation gone", () -> overview.getView().findViewById(R.id.flo_empty).getVisibility() == View.VISIBLE);
        assertFalse(ChatTest.myIds().contains(two));
        // The local store holds no messages for this conversation any more.
        assertTrue(CommonBase.CurrentSync.GetChat(bert.id, 0).isEmpty());
        // The other member's own id list must still hold both ids, because deleting affects only
        // this account.
        String bertsIds = (String) bert.call("MessagesFullIds", false, true, null, null);
        assertTrue(bertsIds.contains(one) && bertsIds.contains(two));
    }
}
