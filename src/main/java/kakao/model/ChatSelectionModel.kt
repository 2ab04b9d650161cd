package kakao.model

import androidx.lifecycle.MutableLiveData
import kakao.chat.ChatEntry
import kakao.chat.item.ChatItem

/** The chat list and the chat selected in it. */
class ChatSelectionModel(val chatEntries: List<ChatEntry>) {
    val selectedChat = MutableLiveData<ChatItem>()
}
