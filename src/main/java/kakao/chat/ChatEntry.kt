package kakao.chat

/** An entry of the chat list. */
interface ChatEntry
