/* Marks a receiver method as the handler of one numbered SDK event (see EventPublisher). */
package com.draviza.sdk.event

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe(val event: Int)
