package kakao.chat.item

import kakao.chat.ChatEntry

/** A chat in the chat list; checked marks it as selected. */
class ChatItem : ChatEntry {
    var checked: Boolean = false
}
