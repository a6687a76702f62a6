/* The key/value parameters of an SDK call (role, zone, product ...); serializable for intent extras. */
package com.draviza.sdk.model

class SDKParams : HashMap<String, String?>()
