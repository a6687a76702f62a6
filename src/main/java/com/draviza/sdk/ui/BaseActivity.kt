// Base of the SDK's AppCompat screens (terms, find-account, inherit/bind).
package com.draviza.sdk.ui

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
