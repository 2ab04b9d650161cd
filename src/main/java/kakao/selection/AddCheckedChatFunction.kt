package kakao.selection

import kakao.chat.ChatEntry
import kakao.chat.item.ChatItem
import kakao.model.ChatSelectionModel

class AddCheckedChatFunction(private val receiver: ChatSelectionModel)
    : Function1<ChatItem, Unit> {
    override fun invoke(chat: ChatItem) {
        // Selection is assigned first, so it stays set even when no list entry matches below.
        receiver.selectedChat.value = chat
        // mark the matching entry in the model list as checked
        (receiver.chatEntries.firstOrNull { it == chat } as ChatItem?)?.checked = true
    }

}
