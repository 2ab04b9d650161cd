/*
 * Checks AddCheckedChatFunction against a ChatSelectionModel. Invoking it with a chat makes that
 * chat the model's selected value and checks its entry, while other listed chats stay unchecked. A
 * chat missing from the list still becomes the selection, and no listed entry is checked.
 */
package kakao.selection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import kakao.chat.item.ChatItem;
import kakao.model.ChatSelectionModel;

@RunWith(RobolectricTestRunner.class)
public class AddCheckedChatFunctionTest {
    @Test
    public void theChatBecomesTheSelectionAndItsEntryIsChecked() {
        ChatItem first = new ChatItem(), second = new ChatItem();
        ChatSelectionModel model = new ChatSelectionModel(Arrays.asList(first, second));

        new AddCheckedChatFunction(model).invoke(second);

        // The selection is compared by identity with assertSame, so the model must hold the very
        // item that was passed in, not an equal copy.
        assertSame(second, model.getSelectedChat().getValue());
        assertTrue(second.getChecked());
        assertFalse(first.getChecked());
    }

    @Test
    public void aChatWithNoEntryInTheListIsStillSelected() {
        ChatItem listed = new ChatItem(), other = new ChatItem();
        ChatSelectionModel model = new ChatSelectionModel(Arrays.asList(listed));

        new AddCheckedChatFunction(model).invoke(other);

        assertSame(other, model.getSelectedChat().getValue());
        assertFalse(listed.getChecked());
    }
}
