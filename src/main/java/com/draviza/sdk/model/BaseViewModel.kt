// Shared by the login screens; saveString carries the last signed-in DRAVIZA account.
package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BaseViewModel : ViewModel() {
    val saveString = MutableLiveData<String>()
}
