package io.openim.android.ouiconversation.vm

import androidx.lifecycle.ViewModel

/** 红包 ViewModel */
class RedVM : ViewModel()
