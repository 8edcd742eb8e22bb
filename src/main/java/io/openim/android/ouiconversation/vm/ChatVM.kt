package io.openim.android.ouiconversation.vm

import androidx.lifecycle.ViewModel

/** 会话页 ViewModel */
class ChatVM : ViewModel()
