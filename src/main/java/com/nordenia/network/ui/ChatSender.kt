package com.nordenia.network.ui

// How a chat sender is shown: display name, optional username and avatar.
data class ChatSender(val name: String, val username: String?, val avatar: String?)
