// One account the server knows for this device (v3/accounts), or the "new game" row.
package com.draviza.sdk.model

class FindAccount {
    var roleName: String? = null
    var roleLevel: String? = null
    var signinTime: String = ""
    var authId: String? = null
    var userId: String? = null
    var userUid: String? = null
    var selected: Boolean = false
}
