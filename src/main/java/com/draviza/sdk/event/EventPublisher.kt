/*
 * Delivers numbered events, on the calling thread, to the @Subscribe(event) methods of the attached
 * receivers whose parameters accept the arguments (count and types; null fits any object type).
 */
package com.draviza.sdk.event

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

class EventPublisher private constructor() {
    private val receivers = CopyOnWriteArrayList<SDKEventReceiver>()

    /** Holds a receiver once, however often it is attached. */
    fun attach(receiver: SDKEventReceiver) {
        receivers.addIfAbsent(receiver)
    }

    fun detach(receiver: SDKEventReceiver) {
        receivers.remove(receiver)
    }

    fun publish(event: Int, vararg args: Any?) {
        for (receiver in receivers) {
            for (method in handlers(receiver.javaClass, event)) {
                // An earlier handler may have detached this receiver.
                if (!receivers.contains(receiver) || !fits(method, args)) continue
                try {
                    method.isAccessible = true
                    method.invoke(receiver, *args)
                } catch (e: InvocationTargetException) {
                    Log.e(TAG, "event $event: ${method.name} failed", e.cause)
                }
            }
        }
    }

    private fun handlers(type: Class<*>, event: Int): List<Method> {
        val found = ArrayList<Method>()
        val seen = HashSet<String>()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (m in c.declaredMethods) {
                if (m.isBridge || m.getAnnotation(Subscribe::class.java)?.event != event) continue
                if (seen.add(m.name + m.parameterTypes.contentToString())) found.add(m)
            }
            c = c.superclass
        }
        return found
    }

    private fun fits(method: Method, args: Array<out Any?>): Boolean {
        val types = method.parameterTypes
        if (types.size != args.size) return false
        return types.indices.all { i ->
            val arg = args[i]
            if (arg == null) !types[i].isPrimitive else types[i].kotlin.javaObjectType.isInstance(arg)
        }
    }

    companion object {
        private const val TAG = "EventPublisher"
        private val INSTANCE = EventPublisher()

        @JvmStatic
        fun instance(): EventPublisher = INSTANCE
    }
}
